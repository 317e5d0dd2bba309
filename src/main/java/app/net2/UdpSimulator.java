/*
 * Carries datagrams over TCP connections while offering DatagramPacket-style send and receive.
 * send puts packets on an outgoing queue. SendTask drains that queue, finds or opens a connection
 * for each destination and writes the packet as a length-prefixed frame; it flushes the buffered
 * output while the queue is idle. Each connection has a ReceiveTask that turns incoming frames
 * into packets on an incoming queue, and receive copies those into the caller's packet. With port
 * 0 the instance is a client that connects on demand; otherwise it listens, and AcceptThread
 * registers each connection it accepts. Destinations whose sends time out go into
 * pendingAddresses, which ReconnectTask retries every five seconds; close clears the running flag
 * checked by every task loop and by receive.
 */
package app.net2;

import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.ConfigProperties;

import app.logging.LogConfig;
import app.pool.TaskExecutor;
import app.pool.TaskExecutors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class UdpSimulator implements PacketTransport {

	private InetSocketAddress localAddress;

	/**
	 * Runs SendTask, ReconnectTask and one ReceiveTask per connection; close shuts it down.
	 */
	private TaskExecutor threadPool = null;

	/**
	 * Filled by the receive tasks and drained by receive; when offer returns nonzero the incoming
	 * frame is logged and dropped, but the connection is kept.
	 */
	private PacketQueue incomingQueue = new PacketQueue(1000, "Incoming Packet(UDP Simulator) receive queue");

	/**
	 * Filled by send and drained only by SendTask; when offer returns nonzero, send clears every
	 * queued packet.
	 */
	private PacketQueue outgoingQueue = new PacketQueue(1000, "Outgoing Packet(UDP Simulator) send queue");

	/**
	 * Read by several pool threads; only close assigns it, and only to false, so a stopped
	 * instance cannot be restarted.
	 */
	private volatile boolean running = true;

	/**
	 * Passed to SslSocketProvider for both client and server sockets.
	 */
	private boolean secure = false;

	/**
	 * Never reassigned here, so every SocketResource uses buffered streams and written frames wait
	 * for a flush from SendTask.
	 */
	private boolean buffered = true;

	private boolean clientMode = true;

	/**
	 * Static, so every constructor overwrites it for all instances; it is the number of
	 * consecutive empty polls SendTask tolerates before it flushes round-robin and waits.
	 */
	private static int waitSleepCount = 10;

	/**
	 * When true, send spins in 1 ms sleeps while more than four packets are queued.
	 */
	private static boolean waitTcpSend = false;

	/**
	 * Static like the send size, so both buffer sizes come from the most recently constructed
	 * instance and apply to every socket opened afterwards.
	 */
	private static int tcpReceiveBufferSize = 8192;

	private static int tcpSendBufferSize = 8192;

	// Copy-on-write: toString (logged when a listener stops) walks it while receive threads remove closed sockets.
	private List<SocketResource> sockets = new CopyOnWriteArrayList<SocketResource>();

	private static Logger logger = LogConfig.getLogger(UdpSimulator.class);

	/**
	 * Round-robin cursor for nextSocket, which only SendTask calls here.
	 */
	private int nextIndex = 0;

	/**
	 * The connection last written by SendTask, flushed on the following empty polls before the
	 * idle threshold is reached.
	 */
	private SocketResource lastSocket = null;

	/**
	 * Stays null in client mode; in server mode it is set before AcceptThread starts.
	 */
	ServerSocket serverSocket = null;

	// remote addresses whose connection failed; ReconnectTask retries them
	private Map<String, InetSocketAddress> pendingAddresses = new ConcurrentHashMap<String, InetSocketAddress>();

	/**
	 * One line per connection, separated by CRLF.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(500);
		for (SocketResource tcpServer : this.sockets) {
			builder.append(tcpServer);
			builder.append("\r\n");
		}
		return builder.toString();
	}

	/**
	 * Port 0 selects client mode.
	 */
	public UdpSimulator() throws SocketException, Exception {
		this(0, null, false, false);
	}

	/**
	 * A nonzero port makes the instance listen on that port.
	 */
	public UdpSimulator(int port) throws SocketException, Exception {
		this(port, null, false, false);
	}

	/**
	 * Reads the static tuning values from configuration, creates the pool and, in server mode,
	 * binds before accepting; the sender and reconnect tasks start in both modes. A null
	 * bindAddress yields the wildcard address.
	 */
	public UdpSimulator(int port, InetAddress bindAddress, boolean secure, boolean connectionless) throws SocketException, Exception {
		// The three branches read the same key; on any other platform waitSleepCount keeps its
		// previous value, which starts at 10.
		if (PlatformUtils.isWindows()) {
			waitSleepCount = ConfigProperties.getInt("waitSleep", 2);
		}
		if (PlatformUtils.isLinux()) {
			waitSleepCount = ConfigProperties.getInt("waitSleep", 2);
		}
		if (PlatformUtils.isMac()) {
			waitSleepCount = ConfigProperties.getInt("waitSleep", 2);
		}
		tcpSendBufferSize = ConfigProperties.getInt("tcpSendBufferSize", 8192);
		tcpReceiveBufferSize = ConfigProperties.getInt("tcpReceiveBufferSize", 8192);
		waitTcpSend = ConfigProperties.getBoolean("waitTcpSendOK", false);

		this.secure = secure;
		this.localAddress = new InetSocketAddress(bindAddress, port);
		this.threadPool = TaskExecutors.create("UDPSimulator Thread Pool");
		// port 0 means client side: connections are opened on demand
		if (port == 0) {
			this.clientMode = true;
		} else {
			this.clientMode = false;
		}
		// The server socket is opened before the accept thread starts, so that thread finds it
		// set.
		if (!this.clientMode) {
			openServerSocket();
			startAcceptThread();
		}

		threadPool.execute(new SendTask());
		threadPool.execute(new ReconnectTask());
	}

	/**
	 * In server mode this scans for the connection whose remote port and address match. In client
	 * mode it returns the first connection whatever the address, because a client is meant to hold
	 * one connection. It returns null when the list is empty.
	 */
	public SocketResource findSocket(InetAddress address, int port) {
		int listSize = this.sockets.size();
		for (int i = 0; i < listSize; i++) {
			SocketResource server = this.sockets.get(i);
			Socket s = server.getSocket();
			if (!clientMode) {
				if (s.getPort() == port && s.getInetAddress().equals(address)) {
					return server;
				}
			} else {
				if (listSize > 1) {
					logger.warn("client socket has more than one target.impossible!!!");
				}
				return server;
			}
		}
		return null;
	}

	/**
	 * The key is the address string, a slash and the port; removeFromBlacklist and isBlacklisted
	 * build the same format, so all three must change together. A duplicate add keeps the first
	 * entry.
	 */
	public void addToBlacklist(DatagramPacket packet) {
		String key = packet.getAddress() + "/" + packet.getPort();
		if (!this.pendingAddresses.containsKey(key)) {
			this.pendingAddresses.put(key, new InetSocketAddress(packet.getAddress(), packet.getPort()));
		}
	}

	/**
	 * Called by connect once a socket exists, so a successful reconnect lifts the entry.
	 */
	public void removeFromBlacklist(InetSocketAddress isa) {
		String key = isa.getAddress() + "/" + isa.getPort();
		this.pendingAddresses.remove(key);
	}

	public boolean isBlacklisted(DatagramPacket packet) {
		String key = packet.getAddress() + "/" + packet.getPort();
		boolean isps = this.pendingAddresses.containsKey(key);
		if (logger.isDebugEnabled() && isps) {
			logger.debug("because network reason,the connection is in blacklist:" + key);
		}
		return isps;
	}

	/**
	 * Returns null for a blacklisted destination or for a server with no matching connection, and
	 * SendTask then drops the packet. In client mode it connects and recurses; after a successful
	 * connect the list is non-empty, so findSocket returns a connection and the recursion ends. A
	 * failed connect throws to SendTask.
	 */
	private final SocketResource getSocketResource(DatagramPacket pac) throws Exception {
		if (isBlacklisted(pac)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Connection is bad:" + pac.getAddress() + "/" + pac.getPort());
			}
			return null;
		}
		SocketResource ss = findSocket(pac.getAddress(), pac.getPort());
		if (ss != null) {
			return ss;
		}
		if (clientMode) {
			if (logger.isDebugEnabled()) {
				logger.debug("init socket resource for connection:" + pac.getAddress() + "/" + pac.getPort());
			}
			connect(new InetSocketAddress(pac.getAddress(), pac.getPort()));
			return getSocketResource(pac);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("no socket resource for on server:" + pac.getAddress() + "/" + pac.getPort());
			}
			return null;
		}
	}

	/**
	 * With three connections the cursor yields 0, 1, 2, 0 and so on; if the list shrinks below the
	 * cursor, it wraps to 0.
	 */
	public SocketResource nextSocket() {
		int socketCount = this.sockets.size();

		if (socketCount == 0) {
			return null;
		}
		if (this.nextIndex >= socketCount) {
			this.nextIndex = 0;
		}
		SocketResource ss = this.sockets.get(this.nextIndex);

		this.nextIndex += 1;

		return ss;
	}

	/**
	 * Any failure before removeFromBlacklist leaves the address pending. The ReceiveTask is queued
	 * before the connection is listed, so frames can arrive before SendTask can find the
	 * connection.
	 */
	private void connect(InetSocketAddress address) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Ready to make connection to :" + address.getAddress() + "/" + address.getPort());
		}
		Socket socket = SslSocketProvider.getInstance().createClientSocket(address.getAddress(), address.getPort(), this.secure);
		socket.setSendBufferSize(tcpSendBufferSize);
		socket.setReceiveBufferSize(tcpReceiveBufferSize);
		if (logger.isDebugEnabled()) {
			logger.debug("ReceiveBufferSize:" + socket.getReceiveBufferSize());
			logger.debug("SendBufferSize:" + socket.getSendBufferSize());
			logger.debug("socket local port:" + socket.getLocalPort());
		}
		removeFromBlacklist(address);
		socket.setTcpNoDelay(true);
		SocketResource socketServer = new SocketResource(socket);
		this.threadPool.execute(new ReceiveTask(socketServer));
		addSocket(socketServer);
	}

	/**
	 * Binds only the port of localAddress.
	 */
	private synchronized void openServerSocket() throws Exception {
		this.serverSocket = SslSocketProvider.getInstance().createServerSocket(this.localAddress.getPort(), this.secure);
	}

	/**
	 * Uses its own thread rather than the pool; in client mode that thread returns at once.
	 */
	public void startAcceptThread() {
		new AcceptThread().start();
	}

	private void addSocket(SocketResource ts) throws IOException {
		this.sockets.add(ts);
		if (clientMode) {
			if (logger.isDebugEnabled()) {
				logger.debug("sockets size:" + this.sockets.size());
				for (SocketResource tcp : sockets) {
					logger.debug(tcp);
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("add client socket:" + ts.getSocket().getInetAddress() + "/" + ts.getSocket().getPort());
			}
		}
	}

	/**
	 * Works on an array snapshot, so removing sockets does not disturb the iteration.
	 */
	private void closeAllSockets() {
		SocketResource[] ssArrary = this.sockets.toArray(new SocketResource[this.sockets.size()]);
		for (int i = 0; i < ssArrary.length; i++) {
			removeSocket(ssArrary[i]);
		}
	}

	/**
	 * Closing the socket unblocks that connection's ReceiveTask, which then calls this method
	 * again; the second call finds the socket closed and the list removal does nothing.
	 */
	private void removeSocket(SocketResource ts) {
		if (ts == null) {
			return;
		}
		Socket socket = ts.getSocket();
		if (!socket.isClosed()) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.error(e, e);
			}
		}
		this.sockets.remove(ts);
		if (logger.isDebugEnabled()) {
			logger.debug("ready to remove client socket:" + ts.getSocket().getRemoteSocketAddress() + "," + ts.getSocket().getLocalSocketAddress());
		}
	}

	/**
	 * An interrupt is swallowed and the caller simply continues.
	 */
	private final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * In client mode there is no listening socket, so this returns 0.
	 */
	public int getLocalPort() {
		if (this.clientMode) {
			return 0;
		}

		return this.serverSocket.getLocalPort();
	}

	/**
	 * running is cleared first so that the tasks' error handlers, which fail as sockets close,
	 * skip their warnings. Closing the sockets ends blocked reads, and closing the server socket
	 * ends the blocked accept.
	 */
	public void close() {
		if (logger.isDebugEnabled()) {
			logger.debug("close udpsimulator:" + this);
		}
		this.running = false;
		closeAllSockets();
		if (this.serverSocket != null) {
			try {
				if (!this.serverSocket.isClosed())
					this.serverSocket.close();
			} catch (IOException e) {
				logger.error(e, e);
			}
		}
		this.threadPool.shutdown();
	}

	/**
	 * Synchronized so that only one caller drains the queue at a time. setData points pac at the
	 * queued packet's own array, so no bytes are copied and the payload starts at offset 50. A
	 * rejected buffer is rethrown with a generic message.
	 */
	public synchronized void receive(DatagramPacket pac) throws IOException {
		while (this.running) {
			Object obj = this.incomingQueue.poll();

			if (obj == null) {
				this.incomingQueue.waitBriefly();
			} else {
				DatagramPacket receivePacket = (DatagramPacket) obj;
				pac.setAddress(receivePacket.getAddress());
				pac.setPort(receivePacket.getPort());

				try {
					pac.setData(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());
					return;
				} catch (IllegalArgumentException e) {
					logger.warn("received illegal package from " + receivePacket.getAddress() + "/" + receivePacket.getPort());
					throw new IllegalArgumentException("received illegal package");
				}
			}

		}

		if (!this.running)
			throw new IOException("The UDPSimulator is stopped!");
	}

	/**
	 * A null packet is ignored.
	 */
	public void send(DatagramPacket pac) throws IOException {
		if (pac == null) {
			return;
		}
		while (waitTcpSend && this.outgoingQueue.size() > 4) {
			if (logger.isDebugEnabled()) {
				logger.debug("wait for send package,current outgoing package queue size:" + this.outgoingQueue.size() + " package size:" + pac.getLength());
			}
			sleep(1);
		}
		// Nonzero means the packet was not accepted, and every pending outgoing packet is then
		// discarded.
		int count = this.outgoingQueue.offer(pac);
		if (count != 0) {
			logger.error("System busy caused by UDP simulator!");
			this.outgoingQueue.clear();
		} else {
			this.outgoingQueue.wakeWaiter();
		}
	}

	public boolean isClientMode() {
		return this.clientMode;
	}

	/**
	 * Changes how findSocket and getSocketResource behave, but does not open or close the server
	 * socket.
	 */
	public void setClientMode(boolean clientMode) {
		this.clientMode = clientMode;
	}

	/**
	 * In client mode findSocket ignores the address, so this closes the single connection.
	 */
	public void closeConnection(InetAddress remoteAddr, int remotePort) throws IOException {
		SocketResource ss = findSocket(remoteAddr, remotePort);
		if (ss != null) {
			removeSocket(ss);
		}
	}

	/**
	 * No timeout is kept; receive waits until a packet arrives or the instance stops.
	 */
	public void setSoTimeout(int timeout) throws SocketException {
	}

	public int getSoTimeout() {
		return 0;
	}

	/**
	 * The only thread that writes to or flushes connection output streams, so those streams are
	 * never shared between threads.
	 */
	private class SendTask implements Runnable {
		/**
		 * Counts consecutive empty polls.
		 */
		int idleCount = 0;

		DatagramPacket currentPacket = null;

		/**
		 * Limits the "send task sleep" debug line to one per second.
		 */
		long lastLogTime = System.currentTimeMillis();

		public void run() {
			try {
				SocketResource ss;
				while (running) {
					Object o = outgoingQueue.poll();
					if (o == null) {
						// nothing queued: flush pending output, and after several idle rounds wait for work
						ss = lastSocket;
						try {
							// With waitSleep set to 2, the first and second empty polls flush
							// lastSocket. The third pushes idleCount to 3, which is above the
							// threshold, so one connection is flushed round-robin (or the thread
							// sleeps 10 ms when there are none), the thread waits on the queue and
							// the count resets.
							idleCount += 1;
							if (idleCount > waitSleepCount) {
								ss = nextSocket();
								if (ss != null) {
									ss.flushIfDirty();
								} else
									sleep(10);
								outgoingQueue.waitBriefly();
								if (logger.isDebugEnabled() && System.currentTimeMillis() - lastLogTime > 1000L) {
									logger.debug("send task sleep");
									lastLogTime = System.currentTimeMillis();
								}
								idleCount = 0;
							} else if (ss != null) {
								ss.flushIfDirty();
							}
						} catch (Exception e) {
							// A failed flush drops that connection and clears lastSocket if it was
							// that one.
							if (running)
								logger.warn(e);
							if (ss == lastSocket)
								lastSocket = null;
							removeSocket(ss);
						}
					} else {
						// Reset so the catch can tell whether a connection was found before the
						// failure.
						ss = null;
						currentPacket = (DatagramPacket) o;
						try {
							if (logger.isDebugEnabled()) {
								logger.debug("ready to send data to:" + currentPacket.getAddress() + "/" + currentPacket.getPort());
							}
							ss = getSocketResource(currentPacket);
							if (ss == null) {
								if (logger.isDebugEnabled()) {
									logger.debug("socket resource associated with this package is null");
								}
							} else {
								// each packet is framed as a 4-byte length followed by its payload
								int payloadLength = currentPacket.getLength();
								int offset = currentPacket.getOffset();
								DataOutputStream output = ss.getOutput();
								// writeInt is big-endian, so a 100-byte payload puts 104 bytes
								// into the buffered stream; they reach the socket only on a later
								// flush, which is why markDirty and lastSocket are set.
								output.writeInt(payloadLength);

								output.write(currentPacket.getData(), offset, payloadLength);
								ss.markDirty();
								lastSocket = ss;
							}
						} catch (Exception e) {
							if ((e instanceof NullPointerException)) {
								logger.warn(e + "   " + currentPacket.getAddress() + "/" + currentPacket.getPort(), e);
							}else{
								logger.warn(e + "   " + currentPacket.getAddress() + "/" + currentPacket.getPort());
							}
							if ((e instanceof SocketTimeoutException))
								addToBlacklist(currentPacket);
							if (ss == null)
								continue;
							removeSocket(ss);
						}
					}
				}
			} catch (Throwable e) {
				// Any throwable that escapes the loop ends the sender thread after it is logged.
				logger.error(e, e);
			} finally {
				if (logger.isDebugEnabled())
					logger.debug("send task thread finished");
			}
		}
	}

	/**
	 * One per connection: it reads frames until any error, then removes its connection and exits.
	 */
	private class ReceiveTask implements Runnable {
		Socket socket;

		UdpSimulator.SocketResource resource;

		DataInputStream input = null;

		/**
		 * usePool is never set to true here, so every frame gets a fresh packet; the pool would be
		 * a ring of 1000 reused packets.
		 */
		int poolSize = 1000;

		DatagramPacket[] packetPool = (DatagramPacket[]) null;

		int poolIndex = 0;

		boolean usePool = false;

		public ReceiveTask(UdpSimulator.SocketResource resource) throws IOException {
			this.resource = resource;
			this.socket = this.resource.getSocket();
			this.input = this.resource.getInput();
		}

		@Deprecated
		private final void readFully(InputStream input, byte[] b, int offset, int len) throws IOException {
			int n = 0;
			for (int count = 0; count < 3000; count++) {
				int count1 = input.read(b, offset + n, len - n);
				if (count1 <= 0) {
					sleep(1);
				} else {
					n += count1;
					if (n < len)
						sleep(1);
					else if (n == len) {
						return;
					}
				}
			}
			String pres = new String(b, offset, n);

			throw new IncompleteReadException("Can't read full message String. Expected Size:" + len + "/Read length:" + n + "\n" + "The String :/" + pres + "/");
		}

		private final void initPacketPool() {
			this.packetPool = new DatagramPacket[this.poolSize];
			for (int i = 0; i < this.poolSize; i++) {
				byte[] data = new byte[1600];
				// Each buffer is 1600 bytes with a 50-byte gap before the data, leaving 1550
				// usable bytes; the address is the remote end, so receive reports the peer.
				this.packetPool[i] = new DatagramPacket(data, 50, 1550, this.socket.getInetAddress(), this.socket.getPort());
			}
		}

		public void run() {
			byte[] pkgSizeBuf = new byte[4];

			if (this.usePool) {
				initPacketPool();
			}
			while (UdpSimulator.this.running) {
				DatagramPacket pac = null;
				try {
					if (this.usePool) {
						pac = this.packetPool[this.poolIndex];
						if (pac.getOffset() != 50) {
							UdpSimulator.logger.warn("The package object invalid");
						}
						// A previous frame shrank the length, so it is reset to the full 1550
						// capacity.
						pac.setLength(1550);
						this.poolIndex += 1;
						if (this.poolIndex >= this.poolSize)
							this.poolIndex = 0;
					} else {
						byte[] data = new byte[1600];
						// Same layout as the pooled packets: 1550 usable bytes starting at offset
						// 50, addressed from this connection's peer.
						pac = new DatagramPacket(data, 50, 1550, this.socket.getInetAddress(), this.socket.getPort());
					}
					int offset = 0;
					int packageLength = 0;

					if (UdpSimulator.logger.isDebugEnabled()) {
						UdpSimulator.logger.debug("ready to read length from :" + this.socket.getRemoteSocketAddress());
					}
					// Blocks until four bytes arrive; if the peer closes, an EOFException ends
					// this task below.
					packageLength = this.input.readInt();
					if (UdpSimulator.logger.isDebugEnabled()) {
						UdpSimulator.logger.debug("packageLength:" + packageLength);
					}
					// A zero, negative or oversized length closes the connection, because the
					// stream cannot be brought back into step; for example, a length of 2000 is
					// above 1550 and throws.
					if (packageLength == 0) {
						throw new IOException("zero length");
					}
					if (packageLength > pac.getLength()) {
						throw new IOException("UDPSimulator receive buffer is Out of bound!\nMay be receive some stupid socket connection data:" + packageLength);
					}
					if (packageLength < 0) {
						throw new IOException("UDPSimulator receive buffer is Out of bound!\nMay be receive some stupid socket connection data:" + packageLength);
					}
					// DataInputStream.readFully blocks until all bytes arrive or throws at end of
					// stream.
					this.input.readFully(pac.getData(), pac.getOffset(), packageLength);

					if (UdpSimulator.logger.isDebugEnabled()) {
						UdpSimulator.logger.debug("receive length:" + packageLength);
					}

					// Trims the packet to the actual payload, so receive sees only those bytes.
					pac.setLength(packageLength);

					int qoffer = UdpSimulator.this.incomingQueue.offer(pac);
					if (qoffer != 0) {
						UdpSimulator.logger.error("System busy caused by UDP simulator!");

						UdpSimulator.logger.error("Message queue overFlow，failed to insert data into the receive queue");
					} else {
						UdpSimulator.this.incomingQueue.wakeWaiter();
					}
				} catch (IncompleteReadException e) {
					if (UdpSimulator.logger.isDebugEnabled()) {
						UdpSimulator.logger.debug(e, e);
					}
					UdpSimulator.this.removeSocket(this.resource);

					break;
				} catch (Throwable e) {
					// Warnings are skipped once stopped; a peer closing the connection (EOF) is
					// logged only at debug level.
					if (UdpSimulator.this.running) {
						if ((e instanceof EOFException)) {
							if (UdpSimulator.logger.isDebugEnabled())
								UdpSimulator.logger.warn(e, e);
						} else {
							UdpSimulator.logger.warn(e.getMessage() + (this.socket != null ? " from " + this.socket.getRemoteSocketAddress() : ""));
						}
					}

					UdpSimulator.this.removeSocket(this.resource);

					break;
				}
			}
			// Wakes a blocked receive so it re-checks running or polls again.
			UdpSimulator.this.incomingQueue.wakeWaiter();
		}
	}

	/**
	 * Runs in both modes. It iterates a copy of the pending addresses, and a successful connect
	 * removes each one through removeFromBlacklist, while failures stay for the next round.
	 */
	private class ReconnectTask implements Runnable {
		public void run()

		{
			while (UdpSimulator.this.running) {
				InetSocketAddress address = null;
				try {
					List<InetSocketAddress> values = new ArrayList<InetSocketAddress>(UdpSimulator.this.pendingAddresses.values());
					for (int i = 0; i < values.size(); i++) {
						address = values.get(i);
						if (logger.isDebugEnabled()) {
							logger.debug("initialize socket:" + address);
						}
						try {
							UdpSimulator.this.connect(address);
						} catch (Exception e) {
							if (e instanceof IOException) {
								UdpSimulator.logger.warn("Initialize Socket connection failed." + address.getAddress() + "/" + address.getPort());
							} else
								UdpSimulator.logger.error(e, e);
						}
					}
					// Waits five seconds after every round, even when nothing is pending.
					UdpSimulator.this.sleep(5000);
				} catch (Throwable e) {
					if ((address != null) && ((e instanceof IOException))) {
						UdpSimulator.logger.warn("Initialize Socket connection failed." + address.getAddress() + "/" + address.getPort());
					} else
						UdpSimulator.logger.error(e, e);
				}
			}
		}
	}

	/**
	 * Accepted sockets get the same buffer and TCP_NODELAY settings as client sockets. Unlike
	 * connect, the connection is listed before its ReceiveTask is queued. After close, accept
	 * fails on the closed socket and the loop ends quietly because running is false.
	 */
	private class AcceptThread extends Thread {
		@Override
		public void run() {
			if (clientMode) {
				return;
			}
			while (UdpSimulator.this.running) {
				try {
					if (serverSocket == null) {
						try {
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (UdpSimulator.logger.isDebugEnabled())
							UdpSimulator.logger.debug("wait for initialize server socket");
					}
					Socket socket = serverSocket.accept();
					socket.setSendBufferSize(tcpSendBufferSize);
					socket.setReceiveBufferSize(tcpReceiveBufferSize);
					if (logger.isDebugEnabled()) {
						UdpSimulator.logger.debug("ReceiveBufferSize :" + socket.getReceiveBufferSize());
						UdpSimulator.logger.debug("SendBufferSize :" + socket.getSendBufferSize());
					}
					socket.setTcpNoDelay(true);
					UdpSimulator.SocketResource socketServer = new UdpSimulator.SocketResource(socket);
					addSocket(socketServer);
					if (logger.isDebugEnabled()) {
						UdpSimulator.logger.debug("Get client connection:" + socket.getInetAddress() + "/" + socket.getPort());
					}
					threadPool.execute(new UdpSimulator.ReceiveTask(socketServer));
				} catch (Throwable e) {
					if (running)
						UdpSimulator.logger.error(e, e);
				}
			}
		}
	}

	/**
	 * One connection with data streams created once in the constructor; flushPending is set after
	 * each write and cleared by a flush.
	 */
	private class SocketResource {
		boolean flushPending = false;
		Socket socket = null;
		DataInputStream input = null;
		DataOutputStream output = null;

		public SocketResource(Socket socket) throws IOException {
			this.socket = socket;
			if (UdpSimulator.this.buffered) {
				this.output = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
				this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
			} else {
				this.output = new DataOutputStream(this.socket.getOutputStream());
				this.input = new DataInputStream(this.socket.getInputStream());
			}
		}

		public DataInputStream getInput() {
			return this.input;
		}

		public DataOutputStream getOutput() {
			return this.output;
		}

		public Socket getSocket() {
			return this.socket;
		}

		public void setSocket(Socket socket) {
			this.socket = socket;
		}

		public void markDirty() {
			this.flushPending = true;
		}

		/**
		 * Flushes only when something was written since the last flush; if flush throws, the flag
		 * stays set.
		 */
		public void flushIfDirty() throws IOException {
			if (this.flushPending) {
				this.output.flush();
				this.flushPending = false;
			}
		}

		@Override
		public String toString() {
			if (this.socket != null) {
				return "remote:" + this.socket.getRemoteSocketAddress() + " local:" + this.socket.getLocalSocketAddress();
			}
			return "The socket is null";
		}
	}
}
