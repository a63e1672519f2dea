/*
 * Command-line entry for the connecting peer: takes the same arguments as PunchingActor and calls
 * startReActor with the same number "123"; a non-numeric port makes new Integer throw
 * NumberFormatException.
 */
package elvevia.holepunching.reactor;

import java.io.IOException;

import org.json.JSONException;

import elvevia.holepunching.Punching;
import elvevia.holepunching.rendezvousserver.ConnectionException;

public class PunchingReActor {

	public static void main(String[] args) throws ConnectionException, JSONException, IOException {
		
		Punching punching = new Punching();
		if (args!=null && args.length > 0) {
			String ip = args[0];
			Integer port = null;
			if (args.length > 1) port = new Integer(args[1]);
			punching.startReActor("123", ip, port);
		} else throw new IllegalArgumentException("rendezvousserver-ip is mandatory !!!");
	}
}
