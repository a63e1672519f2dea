/*
 * Command-line entry for the waiting peer: args[0] is the rendezvous server address, an optional
 * args[1] sets its port, and the rendezvous number is fixed at "123" to match PunchingReActor.
 */
package elvevia.holepunching.actor;

import java.io.IOException;

import org.json.JSONException;

import elvevia.holepunching.Punching;
import elvevia.holepunching.rendezvousserver.ConnectionException;

public class PunchingActor {

	public static void main(String[] args) throws ConnectionException, JSONException, InterruptedException, IOException {

		Punching punching = new Punching();
		if (args!=null && args.length > 0) {
			String ip = args[0];
			Integer port = null;
			if (args.length > 1) port = new Integer(args[1]);
			punching.startActor("123", ip, port);
		} else throw new IllegalArgumentException("rendezvousserver-ip is mandatory !!!");
	}
}
