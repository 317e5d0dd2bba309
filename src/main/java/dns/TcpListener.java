package dns;

import app.logging.LogConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import app.dns.ZoneManager;

import org.apache.log4j.Logger;

/**
 * This class listens for TCP packets from a defined port.<br>
 *
 * After getting the port and target UVdnsIP, call processRequest to get a query from client<br>
 *
 */
public class TcpListener extends AbstractListener {
	private ServerSocket serverSocket;
	private static Logger logger = LogConfig.getLogger(TcpListener.class);

	public TcpListener(ZoneManager config) {
		super(config);
		try
		{
			// Binds at construction; a bind failure is only logged as a warning.
			this.serverSocket = new ServerSocket(config.getPort());
		}
		catch (IOException e)
		{
		    logger.warn(e);
		}
	}

	@Override
	public void processRequest()
	{
	   Socket clientSocket = null;
		if (this.serverSocket == null)
		{
		    // The port could not be bound: nothing to accept, so the listener stops.
		    shutdown();
		    return;
		}
		try
		{
		    // Blocks until a client connects.
		    clientSocket = this.serverSocket.accept();
		}
		catch (IOException e)
		{
	        logger.warn(e);
	        return;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Received TCP packet");
		}

		// Each connection gets its own thread rather than the shared pool, so a slow client does
		// not hold up the next accept.
		TcpClientHandler requestHandler = new TcpClientHandler(clientSocket, this.config);
		requestHandler.start();
	}
}
