package elvevia.holepunching.rendezvousserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import elvevia.holepunching.utils.RWSocket;

public class RendezvousServer
{

	private static Logger logger = Logger.getLogger(RendezvousServer.class);

	public static final int PORT = 1234;

	private int waitForOtherClient = 10000; // 10sec

	/**
	 * Maps a rendezvous number to the client waiting under it; at most one waiter per number, and
	 * every access is meant to hold its lock.
	 */
	private HashMap<String, ClientRunnable> clientsWaiting = new HashMap<String, RendezvousServer.ClientRunnable>();

	private ExecutorService executer = Executors.newCachedThreadPool();

	private boolean isWaiting(String uniqueNumber)
	{
		synchronized (clientsWaiting)
		{
			return clientsWaiting.containsKey(uniqueNumber);
		}
	}

	public void start(Integer port, Integer waitForOther) throws IOException
	{
		logger.debug("starting rendezvous-server ...");

		if (waitForOther != null)
		{
			waitForOtherClient = waitForOther;
		}

		ServerSocket server = new ServerSocket();
		// Lets the port be bound again right after a restart, even while old connections are still
		// in TIME_WAIT.
		server.setReuseAddress(true); // programm can be restarted after an
										// exception and without down-time of
										// the socket
		server.bind(new InetSocketAddress(port != null ? port : PORT));

		// Runs until the process stops; a failed accept is logged and the loop goes on.
		while (true)
		{
			try
			{
				logger.debug("waiting for client ...");
				Socket client = server.accept();

				logger.debug("starting new client ...");
				// One pooled thread per connection, because a client can block for several seconds
				// waiting for its partner.
				executer.execute(new ClientRunnable(new RWSocket(client)));
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
	}

	/*
	 * Handles one client: it either waits for a rendezvous or connects to a waiting client; once both are
	 * there, the rendezvous-info is sent to both of them.
	 */
	class ClientRunnable implements Runnable
	{

		private String uniqueNumber;
		private RWSocket socket;
		private String localIpsString;
		private int localPort;

		public ClientRunnable(RWSocket socket)
		{
			this.socket = socket;
		}

		@Override
		public void run()
		{
			ClientRunnable clientStillWaiting = null;
			try
			{
				logger.debug("client started and waiting for request ...");
				// The same timeout limits how long a new connection may stay silent before sending
				// its request.
				String requestString = socket.read(waitForOtherClient);

				if (StringUtils.isEmpty(requestString))
				{
					logger.error("rendezvous started, but getting no request until timeout ...");
					return;
				}
				logger.debug("getting request ... " + requestString);

				JSONObject request = new JSONObject(requestString);
				String command = request.getString(RendezvousServerCommands.COMMANDNAME_S);

				if (RendezvousServerCommands.WAITFORRENDEZVOUS.COMMAND_S.equals(command))
				{
					uniqueNumber = request.getString(RendezvousServerCommands.WAITFORRENDEZVOUS.PARAMS.RENDEZVOUSUNIQUENR_S);
					// Kept as JSON text and parsed again when the response is built.
					localIpsString = request.getJSONArray(RendezvousServerCommands.WAITFORRENDEZVOUS.PARAMS.LOCAL_IP_ADDRESSES_LS).toString();
					localPort = request.getInt(RendezvousServerCommands.WAITFORRENDEZVOUS.PARAMS.LOCAL_PORT_I);

					synchronized (clientsWaiting)
					{
						// A new waiter replaces any earlier waiter with the same number; the old
						// one is never sent an answer, its connection is closed.
						if (clientsWaiting.containsKey(uniqueNumber))
						{
							logger.info("there is still an waiting-client with this rendezvous-number ... will be removed");
							clientsWaiting.remove(uniqueNumber).socket.getSocket().close();
						}
					}
				}
				else if (RendezvousServerCommands.CONNETTOWAITINGCLIENT.COMMAND_S.equals(command))
				{
					uniqueNumber = request.getString(RendezvousServerCommands.CONNETTOWAITINGCLIENT.PARAMS.RENDEZVOUSUNIQUENR_S);
					localIpsString = request.getJSONArray(RendezvousServerCommands.CONNETTOWAITINGCLIENT.PARAMS.LOCAL_IP_ADDRESSES_LS).toString();
					localPort = request.getInt(RendezvousServerCommands.CONNETTOWAITINGCLIENT.PARAMS.LOCAL_PORT_I);

					// give the waiting client time to register
					if (!isWaiting(uniqueNumber))
					{
						// wait 5 sec and test again
						synchronized (this)
						{
							// Nothing notifies this object, so each wait sleeps the full 5
							// seconds; together the connecting client waits up to 10 seconds for a
							// waiter to register.
							wait(5000);
						}
						if (!isWaiting(uniqueNumber))
						{
							// wait another 5 sec and test again
							synchronized (this)
							{
								wait(5000);
							}
							// then fail
							if (!isWaiting(uniqueNumber))
							{
								logger.error("there is no waiting-client with this rendezvous-number, reject the connecting-client ...");
								return;
							}
						}
					}
				}
				else
				{
					logger.error("command is not valid: " + command);
					return;
				}

				synchronized (clientsWaiting)
				{
					// Whoever arrives second takes the first client out of the map, so a pair is
					// matched exactly once; a connecting client whose waiter was taken by another
					// connecting client in the meantime is not registered and gets no answer.
					if (clientsWaiting.containsKey(uniqueNumber))
					{
						clientStillWaiting = clientsWaiting.remove(uniqueNumber);
					}
					else if (RendezvousServerCommands.WAITFORRENDEZVOUS.COMMAND_S.equals(command))
					{
						// Only a waiting client gets here; its socket stays open until its wait
						// for the other client ends.
						clientsWaiting.put(uniqueNumber, this);
					}
				}

				if (clientStillWaiting != null)
				{
					// The actor is always the client that was waiting, and the reactor is the one
					// that arrived second.
					JSONObject responseRendevousInfo = new JSONObject();
					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.ACTOR_LOCAL_ADDRESSES_LS, new JSONArray(
							clientStillWaiting.localIpsString));
					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.ACTOR_LOCAL_PORT_I, clientStillWaiting.localPort);
					// The remote address and port are those seen by the server, that is, the
					// client's public endpoint after any NAT.
					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.ACTOR_REMOTE_ADDRESS_S, clientStillWaiting.socket
							.getSocket().getInetAddress().getHostAddress());
					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.ACTOR_REMOTE_PORT_I,
							clientStillWaiting.socket.getSocket().getPort());

					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.REACTOR_LOCAL_ADDRESSES_LS, new JSONArray(
							localIpsString));
					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.REACTOR_LOCAL_PORT_I, localPort);
					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.REACTOR_REMOTE_ADDRESS_S, socket.getSocket()
							.getInetAddress().getHostAddress());
					responseRendevousInfo.put(RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE.REACTOR_REMOTE_PORT_I, socket.getSocket().getPort());

					// send rendezvous-info to both

					socket.write(responseRendevousInfo.toString());
					clientStillWaiting.socket.write(responseRendevousInfo.toString());
				}
				else if (RendezvousServerCommands.WAITFORRENDEZVOUS.COMMAND_S.equals(command))
				{
					// The waiter's partner must come within waitForOtherClient; a waiter still in
					// the map then gives up and is removed.
					synchronized (this)
					{
						wait(waitForOtherClient);
					}
					synchronized (clientsWaiting)
					{
						clientsWaiting.remove(uniqueNumber, this);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(e);
				// uniqueNumber may still be null if parsing failed first; HashMap accepts null as
				// a key. Only this client's own entry is removed, never a waiter under its number.
				synchronized (clientsWaiting)
				{
					clientsWaiting.remove(uniqueNumber, this);
				}
			}
			finally
			{
				try
				{
					socket.getSocket().close();
				}
				catch (IOException e)
				{
					logger.error(e);
				}
			}
		}
	}

	/**
	 * args[0]= port; args[1]= time for waiting for other-client
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException
	{
		RendezvousServer rendevousServer = new RendezvousServer();
		Integer portInt = null;
		Integer waitForClient = null;
		if (args != null && args.length > 0)
		{
			// A non-numeric argument throws NumberFormatException before the server starts.
			portInt = Integer.valueOf(args[0]);

			if (args.length >= 2)
			{
				waitForClient = Integer.valueOf(args[1]);
			}
		}
		rendevousServer.start(portInt, waitForClient);
	}
}
