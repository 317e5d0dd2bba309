/*
 * Emulates a datagram socket over TCP: each packet travels as a 4-byte length followed by its
 * bytes, on a connection kept per remote address and port. Port 0 selects client mode, where the
 * first send to an unknown peer opens a connection through SslSocketProvider. Any other port
 * selects server mode, where a background accept thread adds each incoming connection. All
 * connections sit in one synchronized list shared by sending, accepting and receiving, and
 * receiving reads frames from them in round-robin order. close() stops the loops and closes every
 * connection and the server socket.
 */
package app.net2;

import com.elviro.common.PlatformUtils;
import com.elviro.common.ThreadUtils;
import com.elviro.vpn.common.ConfigProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import app.logging.LogConfig;
import app.pool.TaskExecutor;
import app.pool.TaskExecutors;

public class UdpSimulatorSocket implements PacketTransport {

	private InetSocketAddress serverAddress;

	private TaskExecutor threadPool = null;

	/**
	 * Volatile because the accept thread and the receive loop read it while close() clears it from
	 * another thread.
	 */
	private volatile boolean running = true;

	private boolean active = true;

	private boolean serving = true;

	private boolean useSsl = false;
	private boolean nativeSsl = false;

	private boolean clientMode = true;

	/**
	 * These static settings are shared by all instances, so each constructor call overwrites them
	 * with its own configured values.
	 */
	private static int waitSleep = 10;

	private static boolean waitTcpSendOk = false;

	private static int tcpReceiveBufferSize = 8 * 1024;

	private static int tcpSendBufferSize = 8 * 1024;

	/**
	 * Synchronized list; lookups and round-robin picks still lock it explicitly, because a
	 * size-then-get sequence must not see a concurrent removal in between.
	 */
	private List<SocketResource> socketResources = Collections.synchronizedList(new ArrayList<SocketResource>());

	private static Logger log = LogConfig
			.getLogger(UdpSimulatorSocket.class);

	private int nextIndex = 0;

	ServerSocket serverSocket = null;

	public UdpSimulatorSocket() throws SocketException, Exception {
		this(0, null, false, false);
	}

	public UdpSimulatorSocket(int port) throws SocketException, Exception {
		this(port, null, false, false);
	}

	
	public UdpSimulatorSocket(int port, InetAddress localAddr, boolean enableSsl,
			boolean useNativeSsl) throws SocketException, Exception {

		if (PlatformUtils.isWindows()) {
			waitSleep = ConfigProperties.getInt("waitSleep", 10);
		}
		if (PlatformUtils.isLinux()) {
			waitSleep = ConfigProperties.getInt("waitSleep", 6);
		}

		if (PlatformUtils.isMac()) {
			waitSleep = ConfigProperties.getInt("waitSleep", 6);
		}

		tcpSendBufferSize = ConfigProperties.getInt("tcpSendBufferSize", 8 * 1024);
		tcpReceiveBufferSize = ConfigProperties.getInt(
				"tcpReceiveBufferSize", 8 * 1024);

		waitTcpSendOk = ConfigProperties.getBoolean("waitTcpSendOK", false);

		useSsl = enableSsl;

		this.nativeSsl = useNativeSsl;

		serverAddress = new InetSocketAddress(localAddr, port);

		threadPool = TaskExecutors.create("UDPSimulator Thread Pool");

		// Port 0 means client mode with no listening socket; any other port opens the server
		// socket at once and starts accepting. Only the port is passed on, so the server socket
		// gets a backlog of 50 on all local addresses.
		if (port == 0) {
			clientMode = true;
		} else {
			clientMode = false;
		}

		if (!clientMode) {
			openServerSocket();
			startAcceptThread();
		}
	}

	/**
	 * Linear scan that matches the remote port and address of each connection; returns the first
	 * match, or null.
	 */
	public SocketResource findSocketResource(InetAddress addr , int port) {
		synchronized (socketResources) {
			int num = socketResources.size();
			for (int i = 0; i < num; i++) {
				SocketResource res = socketResources.get(i);
				Socket tmpSocket = res.getSocket();

				if (tmpSocket.getPort() == port
						&& tmpSocket.getInetAddress().equals(addr)) {
					return res;
				}
			}
			return null;
		}
	}

	/**
	 * In client mode a missing connection is opened by connectTo, which appends it, so the
	 * recursive call then finds it; if connecting fails, the exception propagates instead of
	 * recursing again. Server mode cannot dial out, so an unknown peer yields null.
	 */
	private final SocketResource resolveResource(DatagramPacket packagetopreocess) throws Exception {
		SocketResource socketRes = findSocketResource(packagetopreocess.getAddress(),packagetopreocess.getPort());
		if (socketRes != null) {
			return socketRes;
		}
		if (clientMode) {
			if (log.isDebugEnabled()) {
				log.debug("init socket resource for connection:"
						+ packagetopreocess.getAddress() +"/"+ packagetopreocess.getPort());
			}
			connectTo(new InetSocketAddress(packagetopreocess.getAddress(),packagetopreocess.getPort()));
			return resolveResource(packagetopreocess);
		}

		if (log.isDebugEnabled()) {
			log.debug("no socket resource for on server:"
					+ packagetopreocess.getAddress()  +"/"+ packagetopreocess.getPort());
		}
		return null;
	}

	/**
	 * Returns connections in turn. When the cursor has run past the end, for example nextIndex 3
	 * with three connections, it wraps to 0, returns the first connection and leaves nextIndex at
	 * 1.
	 */
	public SocketResource nextSocketResource() {
		synchronized (socketResources) {
			int num = socketResources.size();
			if (num == 0) {
				return null;
			}

			if (nextIndex >= num) {
				nextIndex = 0;
			}
			SocketResource res = socketResources.get(nextIndex);
			nextIndex++;
			return res;
		}
	}

	private void connectTo(InetSocketAddress sockAddr) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("Ready to make connection to :" + sockAddr.getAddress()
					+ "/" + sockAddr.getPort());
		}

		Socket socket = SslSocketProvider.getInstance().createClientSocket(
				sockAddr.getAddress(), sockAddr.getPort(), this.useSsl);
		socket.setSendBufferSize(tcpSendBufferSize);
		socket.setReceiveBufferSize(tcpReceiveBufferSize);

		if (log.isDebugEnabled()) {
			log.debug("ReceiveBufferSize:" + socket.getReceiveBufferSize());
			log.debug("SendBufferSize:" + socket.getSendBufferSize());
		}

		socket.setTcpNoDelay(true);

		// join the connection to socket list.
		addSocketResource(new SocketResource(socket));

	}

	private synchronized void openServerSocket() throws Exception {
		serverSocket = SslSocketProvider.getInstance()
				.createServerSocket(
						serverAddress.getPort(), this.useSsl);
	}

	public void startAcceptThread() {
		AcceptThread acceptThread = new AcceptThread();
		acceptThread.start();
	}

	private class AcceptThread extends Thread {
		@Override
		public void run() {
			if (clientMode) {
				return;
			}
			while (running) {

				try {
					if (serverSocket == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (log.isDebugEnabled()) {
							log.debug("wait for initialize server socket");
						}
					}

					Socket socket = serverSocket.accept();

					socket.setSendBufferSize(tcpSendBufferSize);
					socket.setReceiveBufferSize(tcpReceiveBufferSize);

					if (log.isDebugEnabled()) {
						log.debug("ReceiveBufferSize :"
								+ socket.getReceiveBufferSize());
						log.debug("SendBufferSize :"
								+ socket.getSendBufferSize());
					}
					socket.setTcpNoDelay(true);

					SocketResource res = new SocketResource(socket);
					addSocketResource(res);
					if (log.isDebugEnabled()) {
						log.debug("Get client connection:"
								+ socket.getInetAddress() + "/"
								+ socket.getPort());
					}

				} catch (Throwable e) {
					// close() closes the server socket, which makes accept throw; with running
					// false the loop ends, while other errors are logged and accepting continues.
					if (!running) {
						break;
					}
					log.error(e,e);
				}
			}
		}
	}
	
	
	/**
	 * Binds a connection to data streams created once, so every frame for that peer goes through
	 * the same output and input stream.
	 */
	private class SocketResource {
		
		public SocketResource(Socket socketTmp) throws IOException {
			this.socket = socketTmp;
			this.outputStream = new DataOutputStream(socketTmp.getOutputStream());
			this.inputStream = new DataInputStream(socketTmp.getInputStream());
		}

		Socket socket = null;

		DataInputStream inputStream = null;
		
		DataOutputStream outputStream = null;
		
		public DataInputStream getInputStream() {
			return inputStream;
		}

		public DataOutputStream getOutputStream() {
			return outputStream;
		}

		public Socket getSocket() {
			return socket;
		}

		public void setSocket(Socket socket) {
			this.socket = socket;
		}
	}
	
	private void addSocketResource(SocketResource res) throws IOException {
		socketResources.add(res);		
		if (!clientMode && log.isDebugEnabled()) {
			log.debug("add client socket:" + res.getSocket().getInetAddress() + "/" + res.getSocket().getPort());
		}
	}

	private void closeAllResources() {
		// The list is copied first because closeResource removes entries, which would disturb
		// iteration over the live list.
		SocketResource[] res = new SocketResource[socketResources.size()];
		socketResources.toArray(res);
		for (int i = 0; i < res.length; i++) {
			this.closeResource(res[i]);
		}
	}

	/**
	 * Closes the socket unless it is already closed, then drops the entry; calling this twice for
	 * one entry is harmless, because removing an absent entry does nothing.
	 */
	private void closeResource(SocketResource res) {
		if (res == null) {
			return;
		}
		Socket socket = res.getSocket();
		
		if (!socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				log.error(e,e);
			}
		}
		socketResources.remove(res);
		if (log.isDebugEnabled()) {
			log
					.debug("ready to remove client socket:"
							+ res.getSocket().getInetAddress() + "/"
							+ res.getSocket().getPort());
		}
		if (clientMode) {

		}
		else{

		}
	}

	private final void sleepMillis(int num) {
		try {
			Thread.sleep(num);
		} catch (InterruptedException e1) {

		}
	}

	/**
	 * Accepts Object but casts it to DatagramPacket outside the try, so any other type ends in a
	 * ClassCastException to the caller.
	 */
	public void sendPacket(Object obj) {
		
		if (obj == null) {
			return;
		}
		
		SocketResource res = null;

		DatagramPacket pkg = (DatagramPacket) obj;

		try {
			if (log.isDebugEnabled()) {
				log.debug("ready to send data");
			}

			res = this.resolveResource(pkg);
			
			if (res == null) {
				log.warn("socket resource associated with this package is null");
				return;
			}
			Socket socket = res.getSocket();

			int send_len = pkg.getLength();
			int send_offset = pkg.getOffset();

			DataOutputStream out = res.getOutputStream();

			// each frame is a 4-byte length followed by the payload
			out.writeInt(send_len);
			// A 100-byte packet at offset 50 writes the int 100, then data[50..149], 104 bytes in
			// all; flush pushes the frame out at once.
			out.write(pkg.getData(), send_offset, send_len);

			out.flush();

		
		} catch (Exception e) {
			// Any failure closes that connection, so in client mode the next send to the same peer
			// opens a new one.
			log.warn(e.toString()+ "   " +  pkg.getAddress() + "/" + pkg.getPort()); 
			if (res != null) {
				this.closeResource(res);
			}
		}
	}

	public DatagramPacket readPacket() {
		while (true) {
			
			// Only one connection is tried per call: the loop ends after the first attempt with a
			// packet or null. readInt blocks until that peer sends, so frames waiting on other
			// connections are not seen in the meantime.
			SocketResource res = nextSocketResource();
			if(res == null){
				return null;
			}
			Socket socket = res.getSocket();
			
			DataInputStream in = res.getInputStream();
			
			DatagramPacket pkg = null;
			try {
				try {
					// The payload is read into a 1600-byte array starting at index 50, with room
					// for 1550 bytes.
					byte[] buf = new byte[1500 + 100];
					pkg = new DatagramPacket(buf, 50, 1500 + 50, socket
							.getInetAddress(), socket.getPort());
					
					int packageLength = 0;
						
					int offset = 0;

					packageLength = in.readInt();
					if (log.isDebugEnabled()) {
						log.debug("packageLength:" + packageLength);
					}

					// A length of 0, below 0 or above 1550 closes the connection, because after a
					// bad length the following bytes can no longer be read as frames.
					if (packageLength == 0) {
						throw new IOException("zero length");
					}

					if (packageLength > pkg.getLength()) {
						throw new IOException(
								"UDPSimulator receive buffer is Out of bound!\nMay be receive some stupid socket connection data:"
										+ packageLength);
					}

					if (packageLength < 0) {
						throw new IOException(
								"UDPSimulator receive buffer is Out of bound!\nMay be receive some stupid socket connection data:"
										+ packageLength);
					}

					
					in.readFully(pkg.getData(), pkg.getOffset(),
							packageLength);
					
					if (log.isDebugEnabled()) {
						log.debug("receive length:" + packageLength);
					}

					pkg.setLength(packageLength);
						
					return pkg;

				} catch (IncompleteReadException e) {
					if (log.isDebugEnabled()) {
						log.debug(e,e);
					}
					closeResource(res);
				} catch (final Throwable e) {
					// EOF, the normal end of a peer's stream, is never logged, and nothing is
					// logged after shutdown; the connection is closed in every case.
					if (running && !(e instanceof EOFException)) {
						log.warn(e.getMessage()
								+ (socket == null ? "" : " from "
										+ socket.getRemoteSocketAddress()));
					}
					closeResource(res);
				}
			} catch (Throwable e) {
				
			}
			break;
			
		}// end while true

		return null;
	}

	public int getLocalPort() {
		if (clientMode) {
			return 0;
		} else {
			return this.serverSocket.getLocalPort();
		}
	}

	public void close() {
		// running is cleared first so that the accept thread and the receive loop see shutdown
		// before their sockets close under them.
		running = false;
		active = false;
		serving = false;
		closeAllResources();
		if (serverSocket != null) {
			try {
				if (!serverSocket.isClosed()) {
					serverSocket.close();
				}
			} catch (IOException e) {
				log.error(e,e);
			}
		}
	}

	/**
	 * Polls every 1 ms until some connection yields a frame, or throws once the transport is closed.
	 */
	public synchronized void receive(DatagramPacket packet) throws IOException {
		// A null from readPacket, meaning no connection or a failed frame, leads to another try
		// after 1 ms, so receive blocks until a frame arrives or close() clears running.
		DatagramPacket rev = null;
		while (running) {
			rev = readPacket();
			
			if(rev != null){
				break;
			}
			ThreadUtils.sleep(1L);
		}
		if (rev == null) {
			throw new SocketException("Socket is closed");
		}
		
		packet.setAddress(rev.getAddress());
		packet.setPort(rev.getPort());
		// The caller's packet takes over rev's array rather than a copy, with offset 50 and the
		// frame length.
		packet.setData(rev.getData(),rev.getOffset(), rev.getLength());
	}

	/**
	 * send the user level packet to the destination .
	 * 
	 * @param packet
	 * @throws IOException
	 */
	@Override
	public void send(DatagramPacket packet) throws IOException {
		if (packet == null) {
			return;
		}
		sendPacket(packet);
		return;
	}

	public void setTimeout(int timeout) throws SocketException {

	}

	public boolean isClientMode() {
		return clientMode;
	}

	/**
	 * Changing the mode later neither starts nor stops the accept thread; it only changes how
	 * sends resolve peers and what getLocalPort reports.
	 */
	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	/**
	 * Closes the connection to that peer if one exists; in client mode the next send to it opens a
	 * new one.
	 */
	public void closeConnection(InetAddress inetAddress, int port)
			throws IOException {
		SocketResource res = findSocketResource(inetAddress, port);
		if(res != null){
			closeResource(res);
		}
	}

	public int getHeaderLength() {
		return 0;
	}

}
