package net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * <p>The RelayServerSocket class implements the server side of a plain
 * TCP relay connection, behaving like java.net.ServerSocket
 * except that connections are accepted through a relay unless the
 * requested address is local.</p>
 * 
 * <p>An extra constructor has been provided that allows you to specify a
 * specific RelayContext object to be used to allocate the relay.</p>
 *
 */
public class RelayServerSocket extends ServerSocket
{
	/** Relay context that was specified when the socket was created */
	protected RelayContext context;


	/** Host name to which socket was bound */
	protected String hostName;


	/** Address to which the socket was bound */
	protected InetAddress address;

	
	/** Local port that relay is listening for connections on */
	protected int localPort;

	
	/** If true, we're emulating local relay as a server socket */
	protected boolean localMode = false;


	/** Local address to which we're bound */
	InetAddress boundAddress;


	/**
	 * Creates a RelayServerSocket using the default relay context.
	 *
	 * @param localServerName   local host name on which relay is required
	 * @param localDomain   port on which relay is required
	 */
	public RelayServerSocket(String localServerName, int localDomain) throws RelayException, UnknownHostException, IOException
	{
		this(RelayContext.defaultContext, localServerName, localDomain);
	}


	/**
	 * Creates a RelayServerSocket using the specified relay context. This
	 * routine creates a new context that is a fork of the specified parent.
	 *
	 * @param parent   relay context to be used by new socket
	 * @param localServerName   local host name on which relay is required
	 * @param localDomain   port on which relay is required
	 *
	 * @exception RelayException    if null context supplied
	 */
	public RelayServerSocket(RelayContext parent, String localServerName, int localDomain) throws RelayException, UnknownHostException, IOException
	{
		// Binds a real ServerSocket on an ephemeral port first; local mode accepts on it, and
		// close() always closes it.
		super(0);
		if (parent == null)
			throw new RelayException(65536);

		// Create duplicate context
		context = parent.fork();

		// See whether we can do this locally, without using a relay
		if (context.isLocalHost(localServerName)) {
			boundAddress = InetAddress.getByName(localServerName);
			// When the name is local, the forked context is released at once, so close() has
			// nothing to release.
			context.release();
			context = null;
			bindLocal();

		} else {

			try {
				// Generate binding to specified host name/port
				applyBinding(context.bind(localServerName, localDomain));
			} catch (Throwable ex) {
				close();
				throw ex;
			}
		}
	}


	/**
	 * Creates a RelayServerSocket using the default relay context.
	 *
	 * @param localServerAddress    local address on which relay is required
	 * @param localDomain   port on which relay is required
	 */
	public RelayServerSocket(InetAddress localServerAddress, int localDomain) throws RelayException, IOException
	{
		this(RelayContext.defaultContext, localServerAddress, localDomain);
	}


	/**
	 * Creates a RelayServerSocket using the specified relay context. This
	 * routine creates a new context that is a fork of the specified parent.
	 *
	 * @param parent   relay context to be used by new socket
	 * @param localServerAddress    local address on which relay is required
	 * @param localDomain   port on which relay is required
	 *
	 * @exception RelayException    if null context supplied
	 */
	public RelayServerSocket(RelayContext parent, InetAddress localServerAddress, int localDomain) throws RelayException, IOException
	{
		super(0);
		if (parent == null)
			throw new RelayException(65536);
	
		// Create duplicate context
		context = parent.fork();
		// In local mode this constructor keeps the forked context; accept or close drops it.
		if (context.isLocalAddress(localServerAddress)) {
			boundAddress = localServerAddress;
			bindLocal();

		} else {

			// Generate binding to specified host address/port
			applyBinding(context.bind(localServerAddress, localDomain));
		}
	}


	/**
	 * Blocks until the relay accepts a connection from an external host.
	 *
	 * @return socket allocated for the new external connection, or null if
	 *         relay has been closed
	 * @exception IOException    if an i/o error occurs
	 */
	@Override
	public Socket accept() throws IOException
	{
		Socket accepted;

		// Accept a connection locally if required to do so
		if (localMode) {

			// Only connections from boundAddress are returned; others are closed and the wait
			// continues.
			while (true) {
				accepted = super.accept();
				if (accepted.getInetAddress().equals(boundAddress))
					break;
				accepted.close();
			}
		
		} else {

			// Abort if relay has been closed
			if (context == null)
				return null;

			// Wait for binding to accept a connection
			RelayBinding binding = context.nextBinding();
			// A binding without an address is connected by host name.
			accepted = binding.address == null
					 ? new RelaySocket(binding.hostName, binding.port, context)
					 : new RelaySocket(binding.address, binding.port, context);
	
			// Restore previous infinite timeout
			context.socket.setSoTimeout(0);
		}

		// Drop the context once a connection has been accepted
		if (localMode && context != null)
			context.release();
		context = null;
		// With context now cleared, the next relay-mode accept returns null, so a relay socket
		// hands out one connection. Local mode keeps accepting.
		return accepted;
	}


	/**
	 * Closes the relay making it inaccessible to external connections.
	 *
	 * @exception IOException    if an i/o error occurs
	 */
	@Override
	public void close() throws IOException
	{
		// The relay context is released at most once, because it is cleared after release.
		super.close();
		if (context != null)
			context.release();
		context = null;
	}


	/**
	 * Returns the local domain name to which the socket relays connections.
	 *
	 * @return host name to which the socket relays connections
	 */
	public String getHostName()
	{
		return hostName;
	}


	/**
	 * Returns the local domain IP address to which the socket relays
	 * connections.
	 *
	 * @return IP address to which relay connects
	 */
	@Override
	public InetAddress getInetAddress()
	{
		// The name is resolved once and cached; the result is null when it cannot be resolved.
		if (address == null) {
			try {
				address = InetAddress.getByName(hostName);
			} catch (UnknownHostException ex) {
				return null;
			}
		}
		return address;
	}


	/**
	 * Returns the local port to which external connections are relayed.
	 *
	 * @return local port number
	 */
	@Override
	public int getLocalPort()
	{
		// In relay mode this is the relay's port, not the port of the ServerSocket.
		return localPort;
	}


	/**
	 * Sets the number of milliseconds after which attempts to
	 * accept() an incoming connection will give up.
	 */
	@Override
	public void setSoTimeout(int millis) throws SocketException
	{
		// Outside local mode the timeout also goes to the relay context's socket, which accept
		// resets to 0.
		super.setSoTimeout(millis);
		if (! localMode && context != null)
			context.socket.setSoTimeout(millis);
	}


	private void applyBinding(RelayBinding binding) throws RelayException
	{
		// Here, for convenience, we simulate local ServerSocket
		localPort = binding.port;

		// Derive local IP address to which we have been bound
		if (binding.hostName.equals("0.0.0.0")) {
			address = context.localAddress;
			hostName = address.getHostName();
		} else {
			hostName = binding.hostName;
			address = binding.address;
		}
	}


	private void bindLocal()
	{
		// Here, for convenience, we simulate local ServerSocket
		localMode = true;
		// Local mode reports the real ServerSocket's port and address.
		localPort = super.getLocalPort();
		address = super.getInetAddress();
		hostName = address.getHostName();
	}
}
