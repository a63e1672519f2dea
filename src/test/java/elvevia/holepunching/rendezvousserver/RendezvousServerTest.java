/*
 * Tests RendezvousServer over loopback TCP with RWSocket clients that each send one JSON request.
 * startServer is shared with PunchingTest. send opens a client and writes a request, and the tests
 * then read the server's answer. readAfterLastMessage checks that the server closed the connection
 * afterwards. The cases cover pairing a waiter with a connecting client, a second waiter replacing
 * the first, requests the server leaves unanswered, and parsing an info string that lacks keys.
 */
package elvevia.holepunching.rendezvousserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import elvevia.holepunching.utils.RWSocket;

public class RendezvousServerTest {

	/**
	 * starts a RendezvousServer on a free loopback port in a daemon thread and returns the port
	 * once it accepts connections; waitForOther null keeps the server's default
	 */
	public static int startServer(Integer waitForOther) throws Exception {
		// The port is found by binding port 0 and releasing it, so the server can bind the same
		// number next.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				new RendezvousServer().start(port, waitForOther);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		// Probes up to 50 times, 100 ms apart, which is about five seconds. The probe sends
		// nothing and try closes it at once.
		for (int i = 0; i < 50; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return port;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("rendezvous-server did not start");
	}

	/** reads the raw stream after the last message: -1 once the server has closed the connection */
	private static int readAfterLastMessage(RWSocket client) throws Exception {
		// The 5000 ms timeout makes an open connection fail the test with a timeout instead of
		// hanging it.
		client.getSocket().setSoTimeout(5000);
		return client.getSocket().getInputStream().read();
	}

	private static RWSocket send(int port, String command) throws Exception {
		RWSocket client = new RWSocket();
		client.connect(new InetSocketAddress("127.0.0.1", port), 1000);
		JSONObject request = new JSONObject();
		request.put("command", command);
		// Every request carries the same rendezvousuniquenr, so all clients in a test refer to one
		// rendezvous.
		request.put("rendezvousuniquenr", "7");
		request.put("localipaddresses", new JSONArray().put("127.0.0.1"));
		// Sends the socket's real local port, so on loopback the reported local and remote ports
		// both equal it.
		request.put("localport", client.getSocket().getLocalPort());
		client.write(request.toString());
		return client;
	}

	@Test
	public void pairsTwoClientsAndSendsBothTheSameInfo() throws Exception {
		int port = startServer(1000);
		RWSocket actor = send(port, "waitforrendezvous");
		// Lets the waitforrendezvous request arrive before connecttowaitingclient.
		Thread.sleep(300);
		RWSocket reactor = send(port, "connecttowaitingclient");

		String reactorInfo = reactor.read(5000);
		assertNotNull(reactorInfo);
		// Both sides must receive the identical info string.
		assertEquals(reactorInfo, actor.read(5000));

		RendezvousInfo info = RendezvousInfo.getByString(reactorInfo);
		assertEquals(actor.getSocket().getLocalPort(), info.getActorRemotePort());
		assertEquals(actor.getSocket().getLocalPort(), info.getActorLocalPort());
		assertEquals(reactor.getSocket().getLocalPort(), info.getReactorRemotePort());
		assertEquals(reactor.getSocket().getLocalPort(), info.getReactorLocalPort());
		LinkedList<RendezvousInfo.Strategy> strategies = info.getStrategy();
		assertEquals(1, strategies.size());
		assertEquals(RendezvousInfo.StrategyTypeEnum.CONNECTED_REMOTE, strategies.get(0).getStrategyType());
		assertEquals(info.getActorRemoteIp(), strategies.get(0).getIp());

		// -1 from the raw stream shows the server closed each connection after sending the info.
		assertEquals(-1, readAfterLastMessage(reactor));
		assertEquals(-1, readAfterLastMessage(actor));
	}

	@Test
	public void answersOnlyTheLatestWaiterAndNoUnknownCommand() throws Exception {
		int port = startServer(1000);
		RWSocket replaced = send(port, "waitforrendezvous");
		Thread.sleep(300);
		// This second waiter replaces the first one.
		RWSocket waiter = send(port, "waitforrendezvous");
		RWSocket unknown = send(port, "unknown");
		RWSocket badPort = new RWSocket();
		badPort.connect(new InetSocketAddress("127.0.0.1", port), 1000);
		// The localport "x" is not a number, so this connecttowaitingclient must not pair.
		badPort.write(new JSONObject().put("command", "connecttowaitingclient").put("rendezvousuniquenr", "7")
				.put("localipaddresses", new JSONArray()).put("localport", "x").toString());
		Thread.sleep(300);
		RWSocket reactor = send(port, "connecttowaitingclient");

		assertNotNull(reactor.read(5000));
		assertNotNull(waiter.read(5000));
		// A null from read(1000) means no message arrived within a second.
		assertNull(replaced.read(1000));
		assertNull(unknown.read(1000));

		RWSocket alone = send(port, "waitforrendezvous");
		// With no partner, the server ends the lone waiter's connection, so read sees -1 within
		// the 5000 ms timeout.
		assertEquals(-1, readAfterLastMessage(alone));
	}

	@Test
	public void infoWithoutAKeyIsRejected() {
		assertThrows(JSONException.class, () -> RendezvousInfo.getByString("{\"actorremoteaddress\":\"127.0.0.1\"}"));
	}
}
