/*
 * Runs one peer of a TCP hole punch through a rendezvous server. reConnect opens a fresh
 * connection from an ephemeral local port, and the start method sends that port and address as
 * JSON. It reads a reply that RendezvousInfo parses into the peer's remote address. The same
 * socket then goes to TcpHolePunching, which closes it and reuses its local port: startActor
 * listens for the peer and startReActor connects to it. The socketToRendezvousServer field is the
 * only state the methods share.
 */
package elvevia.holepunching;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvevia.holepunching.rendezvousserver.ConnectionException;
import elvevia.holepunching.rendezvousserver.RendezvousInfo;
import elvevia.holepunching.rendezvousserver.RendezvousServer;
import elvevia.holepunching.utils.RWSocket;

public class Punching {

	private static final Logger logger = Logger.getLogger(Punching.class);

	/**
	 * Replaced by every reConnect call; its local port is the one the hole punch later binds
	 * again.
	 */
	private RWSocket socketToRendezvousServer;


	/**
	 * Waiting side: registers under the given number with command waitforrendezvous, blocks for
	 * the reply, then listens for the other peer and on success writes hallo.
	 */
	public void startActor(String uniqueRendevousNr, String rendezvousserverIp, Integer rendezvousPort) throws ConnectionException, JSONException, InterruptedException, IOException {

		reConnect(rendezvousserverIp, rendezvousPort);

		// Read after connect, since bind(null) in reConnect chooses the port; both values go into
		// the request below.
		String localip = this.socketToRendezvousServer.getSocket().getLocalAddress().getHostAddress();
		int localport = this.socketToRendezvousServer.getSocket().getLocalPort();

		logger.info("----------------local-----------------");
		logger.info(localip);
		logger.info(localport);
		logger.info("----------------local-----------------");

		List<String> localIps = new ArrayList<String>();
		localIps.add(localip);

		JSONObject requestData = new JSONObject();
		requestData.put("command", "waitforrendezvous");
		requestData.put("rendezvousuniquenr", uniqueRendevousNr);
		requestData.put("localipaddresses", new JSONArray(localIps));
		requestData.put("localport", localport);

		this.socketToRendezvousServer.write(requestData.toString());
		// This read has no timeout argument, unlike the reactor's 7000 ms read, so the actor waits
		// for the other side until the server answers or closes the connection.
		String rendevousInfoString = this.socketToRendezvousServer.read();

		if (rendevousInfoString == null) {
			logger.error("could not receive rendezvous-info ...");
			return;
		}
		// instructions
		logger.info(rendevousInfoString);
		RendezvousInfo info = RendezvousInfo.getByString(rendevousInfoString);

		// connecting=false with the reactor's remote address: TcpHolePunching makes one outbound
		// attempt to it and then listens on the same local port.
		TcpHolePunching punching = new TcpHolePunching();
		String connectorIp = info.getReactorRemoteIp();
		int connectorPort = info.getReactorRemotePort();
		punching.start(this.socketToRendezvousServer, false, null, null, connectorIp, connectorPort );
		logger.info("punching success: "+punching.tcpHoleSuccess);
		if (punching.tcpHoleSuccess) {
			// Nothing shown notifies this object, so the wait is a pause of up to 5000 ms; wait
			// needs the monitor, hence the synchronized block.
			synchronized (this) {
				wait(5000);
			}
			logger.info("writing hallo !!!");
			punching.successSocket.write("hallo");
			synchronized (this) {
				wait(5000);
			}
		}
	}


	/**
	 * Connecting side: asks the server with command connecttowaitingclient for the peer waiting
	 * under the same number.
	 */
	public void startReActor(String uniqueRendevousNr, String rendezvousserverIp, Integer rendezvousPort) throws ConnectionException, JSONException, IOException {

		reConnect(rendezvousserverIp, rendezvousPort);

		String localip = this.socketToRendezvousServer.getSocket().getLocalAddress().getHostAddress();
		int localport = this.socketToRendezvousServer.getSocket().getLocalPort();

		logger.info("----------------local-----------------");
		logger.info(localip);
		logger.info(localport);
		logger.info("----------------local-----------------");

		List<String> localIps = new ArrayList<String>();
		localIps.add(localip);

		logger.debug("connecting to rendevous ...");

		JSONObject requestData = new JSONObject();
		requestData.put("command", "connecttowaitingclient");
		requestData.put("rendezvousuniquenr", uniqueRendevousNr);
		requestData.put("localipaddresses", new JSONArray(localIps));
		requestData.put("localport", localport);

		this.socketToRendezvousServer.write(requestData.toString());
		// Waits at most 7000 ms for the reply; a null result ends the method below without
		// punching.
		String rendevousInfoString = this.socketToRendezvousServer.read(7000);

		if (rendevousInfoString == null) {
			logger.error("could not receive rendezvous-info ...");
			return;
		}

		logger.info(rendevousInfoString);
		RendezvousInfo info = RendezvousInfo.getByString(rendevousInfoString);

		TcpHolePunching punching = new TcpHolePunching();
		String ip = info.getActorRemoteIp(); // simultan open ip
		int port = info.getActorRemotePort(); // simultan open port

		// connecting=true: TcpHolePunching closes this socket, waits 3000 ms and connects to the
		// actor from the same local port.
		punching.start(this.socketToRendezvousServer, true, ip, port, null, null);
		logger.info("punching success: "+punching.tcpHoleSuccess);

		if (punching.tcpHoleSuccess) {

			synchronized (this) {
				// Interruption is only printed here, so this method does not declare
				// InterruptedException as startActor does.
				try { wait(2000); } catch (InterruptedException e) {e.printStackTrace();}
				logger.info("try receiving hallo !!!");
				// Logs whatever arrives within 15000 ms, after this side's own 2000 ms pause.
				logger.info(punching.successSocket.read(15000));
			}
		}


	}


	private void reConnect(String rendezvousserverIp, Integer port) throws ConnectionException {

		if (rendezvousserverIp == null) throw new IllegalArgumentException("rendezvousserverIp is mandatory !!!");
		if (port == null) port = RendezvousServer.PORT;

		// Any previous connection is closed first and close errors are ignored, so the start
		// methods can be called again on the same instance.
		if (this.socketToRendezvousServer!=null && this.socketToRendezvousServer.getSocket()!=null) {
			try {this.socketToRendezvousServer.getSocket().close();} catch (Exception e1) {}
		}
		try {

			InetAddress addressToRendevousServer = InetAddress.getByName(rendezvousserverIp);
			this.socketToRendezvousServer = new RWSocket(new Socket());
			// Binding before connect fixes an ephemeral local port that the callers read and
			// report.
			this.socketToRendezvousServer.getSocket().bind(null);
			// Connect waits at most 10000 ms; a timeout reaches the first catch, other I/O errors
			// the second, and both are rethrown as ConnectionException.
			this.socketToRendezvousServer.connect(new InetSocketAddress(addressToRendevousServer, port), 10000);

		} catch (SocketTimeoutException te) {
			logger.error("could not connect to rendevous-server (timeout) ...");
			throw new ConnectionException(te);
		} catch (IOException ioe) {
			logger.error("could not connect to rendevous-server ...");
			throw new ConnectionException(ioe);
		}
	}
}
