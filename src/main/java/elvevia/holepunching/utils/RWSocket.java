package elvevia.holepunching.utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class RWSocket {
	
   private static Logger logger = Logger.getLogger(RWSocket.class);
	
	Socket socket;
	ObjectOutputStream writer;
	ObjectInputStream reader;

	InetSocketAddress addressToConnect;

	/**
	 * wraps the given socket and sets SOReuseAddress to true. writer and
	 * reader are created on first use
	 * 
	 * @param socket
	 *            for the connection
	 * @throws SocketException
	 *             unable to setReuseAddress
	 */
	public RWSocket(Socket socket) throws SocketException {
		this.socket = socket;
		// Lets a later bind reuse a local port still held in TIME_WAIT, which repeated binds to
		// the same port depend on.
		this.socket.setReuseAddress(true);
	}

	/**
	 * gets the socket instance, stream writer and stream reader
	 * 
	 * @param socket
	 *            for the connection
	 * @param writer
	 *            stream writer for the socket
	 * @param reader
	 *            stream reader for the socket
	 * @throws SocketException
	 *             unable to setReuseAddress
	 */
	public RWSocket(Socket socket, ObjectOutputStream writer,
			ObjectInputStream reader) throws SocketException {
		this.socket = socket;
		this.socket.setReuseAddress(true);
		// The given streams must already wrap this socket, because they are used as they are and
		// never recreated.
		this.writer = writer;
		this.reader = reader;
	}

	/**
	 * creates a new socket instance and sets SOReuseAddress to true. everything
	 * else is done as if the object is created using new operator
	 * 
	 * @throws SocketException
	 */

	public RWSocket() throws SocketException {
		socket = new Socket();
		socket.setReuseAddress(true);
	}

	/**
	 * returns the current socket used for the instance
	 * 
	 * @return Socket
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * @param bindpoint
	 * @throws IOException
	 * @see Socket#bind(SocketAddress)
	 */
	public void bind(SocketAddress bindpoint) throws IOException {
		socket.bind(bindpoint);
	}

	/**
	 * @param endpoint
	 * @throws IOException
	 * @see Socket#connect(SocketAddress)
	 */
	public void connect(SocketAddress endpoint) throws IOException {
		socket.connect(endpoint);
	}

	/**
	 * @param endpoint
	 * @param timeout
	 * @throws IOException
	 * @see Socket#connect(SocketAddress, int)
	 */
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}

	/**
	 * Connects the socket to <code>addressToConnect</code> set through
	 * {@link #setAddressToConnect(InetSocketAddress)}. all other connect
	 * methods of the Socket are available to their original signatures
	 * 
	 * @param timeout
	 * @throws IOException
	 */

	public void connect(int timeout) throws IOException {
		// addressToConnect must be set beforehand; it is null until setAddressToConnect is called.
		socket.connect(addressToConnect, timeout);
	}

	/**
	 * address used by {@link #connect(int)}
	 * 
	 * @return
	 */
	public InetSocketAddress getAddressToConnect() {
		return addressToConnect;
	}

	/**
	 * address used by {@link #connect(int)}
	 * 
	 * @param addressToConnect
	 */
	public void setAddressToConnect(InetSocketAddress addressToConnect) {
		this.addressToConnect = addressToConnect;
	}
	
	/**
	 * 
	 * reads a message from stream. returns null if any exception accurs
	 * 
	 * @return <code>String</code> message or null in case of Exception
	 */

	public String read() {
		return read(0);
	}

	/**
	 * reads a message from stream.
	 * 
	 * @param timeOut
	 *            sets socketTimeout value to given value. and resets it to
	 *            previous value after operation done
	 * @return <code>String</code> message or null in case of Exception
	 * @see Socket#setSoTimeout(int)
	 */
	public String read(int timeOut) {
		String data = null;

		try {
			int soTObefore = socket.getSoTimeout();

			// A timeout of 0 means wait forever, so read() blocks until a message or an error.
			socket.setSoTimeout(timeOut);

			try {
				data = (String) getReader().readObject();

				socket.setSoTimeout(soTObefore);

			} catch (SocketTimeoutException te) {

				// A timeout is an expected outcome: the old timeout is restored and null is
				// returned without logging.
				socket.setSoTimeout(soTObefore);

			} catch (Exception e) {
				logger.error(e);
				socket.setSoTimeout(soTObefore);
			}

		} catch (Exception e) {
		}

		return data;
	}

	/**
	 * writes the given message to stream
	 * 
	 * @param data
	 *            message to be written
	 * @return true if everything was successful else false
	 */
	public synchronized boolean write(String data) {
		try {
			getWriter().writeObject(data);
			return true;
		} catch (Exception e) {
			logger.error(e);
		}
		return false;
	}

	/**
	 * returns object output stream to be used for the connection. creates one
	 * if not exist
	 * 
	 * @return
	 */

	public ObjectOutputStream getWriter() {
		if (writer != null) {
			return writer;
		}
		try {
			// If creating the stream fails, writer stays null, and write then returns false
			// through the NullPointerException caught there.
			writer = new ObjectOutputStream(socket.getOutputStream());
		} catch (Exception e) {
			logger.error(e);
		}
		return writer;
	}

	/**
	 * gets the reader of the socket. creates one if not exist
	 * 
	 * @return
	 * @throws SocketTimeoutException
	 * @throws Exception
	 */
	public ObjectInputStream getReader() throws Exception {
		if (reader != null) {
			return reader;
		}
		try {
			// The ObjectInputStream constructor blocks until the peer's stream header arrives, so
			// the first read can wait here even before readObject.
			reader = new ObjectInputStream(socket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Only the class name String is accepted; any other class named in the stream
					// fails here before it is loaded, so readObject can only yield a String,
					// arrays, enums or null. A message naming another class makes read return
					// null.
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"only String messages are accepted");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					// Dynamic proxies bypass resolveClass, so they are refused separately.
					throw new InvalidClassException("proxy",
							"only String messages are accepted");
				}
			};
		} catch (SocketTimeoutException ste) {
			throw ste;
		} catch (Exception e) {
			logger.error(e);
		}
		return reader;
	}
}
