/*
 * Checks that RWSocket.read rejects a serialized object that is not a String without deserializing
 * it. A plain ServerSocket peer writes a Message with ObjectOutputStream. Message's readObject
 * hook sets the static flag, so an unchanged flag proves the object was never deserialized.
 */
package elvevia.holepunching.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

public class RWSocketTest {

	/**
	 * The flag is static because the instance created during deserialization has no other way to
	 * report back.
	 */
	static boolean deserialized = false;

	static class Message implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Java serialization calls this hook only when it actually deserializes a Message.
		 */
		private void readObject(ObjectInputStream in) {
			deserialized = true;
		}
	}

	@Test
	public void readRefusesAMessageThatIsNotAString() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RWSocket client = new RWSocket();
			client.connect(new InetSocketAddress(server.getInetAddress(), server.getLocalPort()));
			try (Socket peer = server.accept()) {
				ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
				out.writeObject(new Message());
				// Flushing sends the stream header and object before the client starts its
				// two-second read.
				out.flush();
				assertNull(client.read(2000));
				assertFalse(deserialized);
			}
		}
	}
}
