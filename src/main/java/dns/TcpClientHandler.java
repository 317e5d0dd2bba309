package dns;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.dns.ByteUtils;
import app.dns.DnsMessage;
import app.dns.TraceLogger;
import app.dns.ZoneAnswerResolver;
import app.dns.ZoneManager;

/**
 * This class is to respond a DNS query received over TCP. <br>
 *
 * For example,nslookup www.baidu.com target UVdnsIP<br>
 *
 */
public class TcpClientHandler extends Thread
{

    private Socket clientSocket;
    private static TraceLogger log = new TraceLogger();
    private final ZoneManager serverConfig;

    public TcpClientHandler(Socket socket, ZoneManager serverConfig) {
        log.traceEntryArgs(new Object[]{socket, serverConfig});
    	this.clientSocket = socket;
    	this.serverConfig = serverConfig;
    }

    @Override
    public void run()
    {
        log.traceEntry();
    	InputStream fromClient = null;
        OutputStream toClient = null;
        try
        {
        	// Each handler serves exactly one query per connection: it reads one framed message,
        	// answers it and closes.
        	fromClient = clientSocket.getInputStream();
        	toClient = clientSocket.getOutputStream();

        	/* Let's first read the length of the message we are expecting. This is a 2 byte
        	 * prefix. Once we know how long the message is, we will read the rest of it.
        	 */
        	DataInputStream messageIn = new DataInputStream(fromClient);
        	byte[] headerAndLength = new byte[2];
        	// DNS over TCP frames each message with a two-byte length. readFully blocks until both
        	// bytes arrive; an early close throws EOFException, which the catch below logs.
        	messageIn.readFully(headerAndLength, 0, 2);

        	// Two bytes bound a message to 65535 bytes.
        	int messageLength = ByteUtils.bytesToInt(headerAndLength[0], headerAndLength[1]);
        	byte[] dnsQuery = new byte[messageLength];
            messageIn.readFully(dnsQuery);

	        DnsMessage query = new DnsMessage(dnsQuery);
	        byte[] result = new ZoneAnswerResolver(query, false).buildResponse(query, serverConfig, new StringBuffer());

	        // A null result sends nothing; the connection is just closed.
	        if(result != null)
	        {
	        	int responseLength = result.length;
	        	/* We need to prepend an additional 2 byte header-length value to our dns query response. */
	        	headerAndLength[0] = ByteUtils.getByte(responseLength, 2);
	        	headerAndLength[1] = ByteUtils.getByte(responseLength, 1);
	        	toClient.write(ByteUtils.concat(headerAndLength, result));
	        }

	        fromClient.close();
	        toClient.close();
	        clientSocket.close();
        }
        catch (Throwable thr)
        {
        	log.traceThrow(thr);
        }
        finally
        {
        	// Runs after both success and failure. Closing an already closed java.net.Socket has
        	// no effect, so the second close here is harmless.
        	try
        	{
        		clientSocket.close();
        	}
        	catch (IOException e)
        	{
        		log.traceThrow(e);
        	}
        }
    }
}
