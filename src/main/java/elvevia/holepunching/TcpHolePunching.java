/*
 * Carries out one side of a TCP hole punch on the local address of an existing rendezvous
 * connection. start records that address, closes the connection and runs either Connecting, which
 * connects from the same local address to the peer, or Listening, which accepts on that address
 * after one outbound attempt. Both run on the calling thread and report through the outer fields
 * tcpHoleSuccess and successSocket, which start returns or callers read directly.
 */
package elvevia.holepunching;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

import elvevia.holepunching.utils.RWSocket;

public class TcpHolePunching {

	private static final Logger logger = Logger.getLogger(TcpHolePunching.class);
	private static String OS = System.getProperty("os.name").toLowerCase();

	static {
		logger.debug("OS: "+OS);
	}

	boolean initiator;
	RWSocket socketToRendezvous;
	RWSocket successSocket;
	private InetSocketAddress localAddress, connectToAddress = null, connectorAddress = null;
	/**
	 * Set by Connecting or Listening when a connection is made; stays false if every try fails.
	 */
	boolean tcpHoleSuccess = false;


	public RWSocket start(RWSocket socketToRendevous, boolean connecting, String ip, Integer port, String connectorIp, Integer connectorPort)  throws IOException {


		logger.debug("starting tcp-hole-punching ..");
		this.socketToRendezvous = socketToRendevous;
		// Taken before the close below, because a closed Socket reports the loopback address as
		// its local address.
		this.localAddress = new InetSocketAddress (socketToRendevous.getSocket().getLocalAddress().getHostAddress(), socketToRendevous.getSocket().getLocalPort());

		if (connecting) {
			this.connectToAddress = new InetSocketAddress (ip, port);
			logger.debug("connecting to ip:"+ip+" port: "+port);
		}
		if (connectorIp != null)
			this.connectorAddress = new InetSocketAddress(connectorIp, connectorPort);

		if (connecting) {
			logger.debug("start connecting ...");
			// Closing releases the local port so the new socket can bind to it; a close failure is
			// only logged.
			try {socketToRendevous.getSocket().close();} catch (Exception e)   {logger.debug("Close connection to Rendevous...");}
			synchronized (this) { try { this.wait(3000); } catch (InterruptedException e) {}}
			new Connecting(this.localAddress, this.connectToAddress).start();
		} else {
			logger.debug("start listening ...");
			try {socketToRendevous.getSocket().close();} catch (Exception e)   {logger.debug("Close connection to Rendevous...");}
			// A temporary socket on the same local address makes one short connect to the
			// connector before Listening binds it.
			RWSocket connect = new RWSocket();
			connect.bind(this.localAddress);
			if (this.connectorAddress!= null) {
				try {connect.connect(this.connectorAddress, 1000); } catch (Exception e) { // outbound attempt from the local port; a failure is ignored
                }
			}
			// Closed so the ServerSocket in Listening can bind the same address.
			try {connect.getSocket().close();} catch (Exception e)   {}
			new Listening(this.localAddress).start();
		}
		logger.debug("finished ...");
		if (successSocket != null && successSocket.getSocket().isConnected()) return successSocket;
		else return null;
	}


	class Connecting {

		RWSocket socketForConnect;
		int maxTries = 3;
		public Connecting(InetSocketAddress localAddress, InetSocketAddress connectToAddress) throws IOException {
			this.socketForConnect = new RWSocket();
			this.socketForConnect.bind(localAddress);
			this.socketForConnect.setAddressToConnect(connectToAddress);
		}

		public void start() {
			// With maxTries 3 there are at most three connects of up to 1500 ms, each failure
			// followed by a 1500 ms pause, so a failing run lasts about 4.5 to 9 seconds.
			while (!tcpHoleSuccess && maxTries > 0) {
				maxTries--;
				if (!tcpHoleSuccess) {
					try {

						logger.debug("trying to connect:" + socketForConnect.getAddressToConnect().getAddress().getHostAddress() + " " + socketForConnect.getAddressToConnect().getPort());
						// Any exception counts as a failed try and is dropped; the same RWSocket
						// is used for the next try.
						socketForConnect.connect(1500);
						tcpHoleSuccess = true;
						successSocket = socketForConnect;
						logger.debug("Connecting success(connect):" + socketForConnect.getAddressToConnect().getAddress().getHostAddress() + " " + socketForConnect.getAddressToConnect().getPort());

					} catch (Exception e) {

					}
				}
				if (!tcpHoleSuccess) {
					// Waits on the Connecting object, which nothing shown notifies, so this is a
					// plain pause.
					synchronized (this) { try { this.wait(1500); } catch (InterruptedException e) { e.printStackTrace();}}
				}
			}
			if (!tcpHoleSuccess && maxTries == 0) logger.debug("max connection tries reached ...");
		}
	}


	class Listening {

		ServerSocket serverSocket;
		boolean maxWaitReached = false;
		public Listening(InetSocketAddress localAddress) throws IOException {
			this.serverSocket = new ServerSocket();
			// Set before bind, where it takes effect, so the port just released by the closed
			// sockets can be bound again.
			this.serverSocket.setReuseAddress(true);
			this.serverSocket.bind(localAddress);
		}

		public ServerSocket getListeningSocket() {
			return this.serverSocket;
		}

		public void start() {
			
			try {
				while (!tcpHoleSuccess && !maxWaitReached) {

					try {

						System.out.println("listenning for incomming requests from " +  this.serverSocket.getLocalPort());
						// A timeout sets maxWaitReached, so the loop gives one 15000 ms window;
						// the first accepted connection also ends it.
						this.serverSocket.setSoTimeout(15000);
						Socket accepted = this.serverSocket.accept();
						successSocket = new RWSocket(accepted);
						tcpHoleSuccess = true;
						System.out.println("Listening - connected success(accepted):" + accepted.getInetAddress().getHostAddress() + " " + accepted.getPort());

					} catch (SocketTimeoutException toe) {
						maxWaitReached = true;
					}
				}
			} catch (Exception e) {
				logger.error(e);
			}
			// Only the listening socket closes; the accepted one stays open in successSocket.
			try {this.serverSocket.close();} catch (Exception e)   {}
			if (!tcpHoleSuccess && maxWaitReached) logger.debug("max listening time reached ...");
		}

	}

}
