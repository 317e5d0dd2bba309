/*
 * Sends dynamic DNS update requests over raw HTTP or TLS sockets, but only when the public IP
 * appears to have changed. update copies the target host, port, hostname and credentials into
 * fields and resets status, then updateDns fetches the IP from check pages, builds the GET request
 * and headers, and asks isIpUnchanged, which compares against a one-line history file and a DNS
 * lookup of the hostname. sendUpdate runs only when that check says changed, and sets status to
 * error on failure. On failure the history file is overwritten, so the next call does not skip the
 * update.
 */
package app.dyndns;

import app.crypto.Base64Codec;

import app.logging.LogConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * DynDnsClient is responsible for updating DDNS services with the current IP.
 * 
 */
public class DynDnsClient implements DdnsUpdater {

	private static Logger logger = LogConfig.getLogger(DynDnsClient.class);

	/**
	 * Defaults apply until update overwrites host, port, hostname and credentials; wildcard and mx
	 * are never changed and go into every request's query string.
	 */
	private String host = "members.dyndns.org";

	/**
	 * Port 443 selects TLS in sendUpdate; any other value opens a plain socket.
	 */
	private int port = 443;

	private String credentials = "test:test";

	private String hostname = "test.dyndns.org";

	private String wildcard = "ON";

	private String mx = "NOCHG";

	private String currentIp;

	private int status = Ddns3322Client.STATUS_UNSET;

	private String userAgent = "JavaDynClientv1.0 ";

	/**
	 * Comma-separated list from the dyndns.checkip system property, read once when the instance is
	 * created; fetchWebIp tries the entries in order.
	 */
	private String[] checkUrls = System.getProperty("dyndns.checkip",
								 "http://checkip.dyndns.com,http://dynamic.zoneedit.com/checkip.html").split(",");

	/**
	 * Static and set on the first TLS update, then reused by every later update in any instance.
	 */
	public static SSLSocketFactory sslSocketFactory = null;
    private static DynDnsClient instance = null;

    /**
     * Relative path, so it resolves against the working directory; the first line holds the last
     * known IP, the placeholder, or a server response written after a failure.
     */
    private static final String HISTORY_FILE = "dyndnshistory.dat";
    /**
     * Return the current instance
     */
    public static DynDnsClient getInstance() {
        if (instance == null)
            instance = new DynDnsClient();
        return instance;
    }


	/**
	 * Send Dynamic DNS Update
	 * @param request the request line
	 * @param hostHeader the Host header
	 * @param authHeader the Authorization header
	 * @param agentHeader the User-Agent header
	 */
	private void sendUpdate(String request, String hostHeader, String authHeader, String agentHeader) {
		Socket socket = null;
		PrintWriter pw = null;
		BufferedReader br = null;
		try {
			if (port == 443) {
				// Taken from the JVM default factory only once, then kept for later updates.
				if (sslSocketFactory == null)
					sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.
							getDefault();
				socket = (SSLSocket) sslSocketFactory.createSocket(host, port);
				((SSLSocket) socket).startHandshake();
			}
			else
				socket = new Socket(host, port);

			pw = new PrintWriter(new BufferedWriter(
					 new OutputStreamWriter(socket.getOutputStream())));
			br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// Each println ends the line with the platform line separator; the empty println ends
			// the header block, and flush is needed because the writer is buffered.
			pw.println(request);
			pw.println(hostHeader);
			pw.println(authHeader);
			pw.println(agentHeader);

			pw.println();
			pw.flush();
			String line;
			StringBuffer sb = new StringBuffer();
			// Reads until the server closes the connection, which an HTTP/1.0 request leads it to
			// do; line breaks are rebuilt as CRLF.
			while ( (line = br.readLine()) != null)
				sb.append(line + "\r\n");
			if (logger.isDebugEnabled())
				logger.debug(sb.toString());
			// Success means the substring "good" or "nochg" appears anywhere in the status line,
			// headers or body.
			if (sb.indexOf("good") < 0 && sb.indexOf("nochg") < 0) {
                status = Ddns3322Client.STATUS_ERROR;
                // Overwriting the history with the raw response makes the next isIpUnchanged see a
                // different value, so the update is retried instead of skipped.
                saveHistory(sb.toString());
                // Log the reason of the failure
                if (sb.indexOf("badauth") >= 0) {
				    logger.error("DDNS user name or password error!Please check.");
                } else if (sb.indexOf("!donator") >= 0)
                    logger.error("the user is not a dyndns.com credited user");
                else if (sb.indexOf("notfqdn") >= 0)
                    logger.error("The hostname specified is not a fully-qualified domain name (not in the form hostname.dyndns.org or domain.com).");
                else if (sb.indexOf("nohost") >= 0)
                    logger.error("The hostname specified does not exist in this user account (or is not in the service specified in the system parameter)");
                else if (sb.indexOf("numhost") >= 0)
                    logger.error("Too many hosts (more than 20) specified in an update. Also returned if trying to update a round robin (which is not allowed)");
                else if (sb.indexOf("abuse") >= 0)
                    logger.error("The hostname specified is blocked for update abuse.");
                else if (sb.indexOf("badagent") >= 0)
                    logger.error("The user agent was not sent or HTTP method is not permitted (we recommend use of GET request method). ");
                else if (sb.indexOf("dnserr") >= 0)
                    logger.error("Dyndns.com DNS error encounteredr");
                else if (sb.indexOf("911") >= 0)
                    logger.error("There is a problem or scheduled maintenance on our side.");
            }

		} catch (Exception exception) {
            // The placeholder makes the next comparison with a real IP differ, which forces a new
            // update.
            saveHistory("127.0.0.1");
            status = Ddns3322Client.STATUS_ERROR;
            logger.error(exception, exception);
        } finally {
            // Cleanup
			if (br != null)
				try { br.close(); } catch (IOException e) { }
			if (pw != null)
				pw.close();
			if (socket != null)
				try { socket.close(); } catch (IOException e) { }
        }
	}

    /**
     * Fetch the web ip; return null if failure to get an ip address
     */
    public String getIp() {
        // Passes verbose true, so each failing check page logs a warning.
        return fetchWebIp(true);
    }



    /**
	 * Fetch the current IP on webpage; return null if no IP could be
	 * found.
	 * @param verbose true if warnings are to be printed
	 * @return current IP address
	 */
	public String fetchWebIp(boolean verbose) {
		for (int i = 0; i < checkUrls.length; i++) {
			BufferedReader bufferedReader = null;
			try {
				URL url = new URL(checkUrls[i]);
				bufferedReader = new BufferedReader
						 (new InputStreamReader(url.openStream()));
				StringBuffer sb = new StringBuffer(2048);
				String str;
				while ( (str = bufferedReader.readLine()) != null)
					sb.append(str);
				bufferedReader.close();
				if (logger.isDebugEnabled())
					logger.debug(sb.toString());
				Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)");
				Matcher m = pattern.matcher(sb.toString());
				if (m.find())
					return m.group(1);
				else
				    if(verbose) logger.warn("No webip match found");
			} catch (Exception exception) {
	  		   if(verbose) logger.warn(exception);
			} finally {
				if (bufferedReader != null)
					try { bufferedReader.close(); } catch (IOException e) { }
			}
		}
		// Reached only when no page gave a match; the placeholder makes the next run treat any
		// real IP as changed.
		saveHistory("127.0.0.1");
		return null;
    }

	// Print out the error and exit
	private static void exitWithError(String s) {
		System.err.println(s);
		System.exit(1);
	}

    /**
     * Overwrite the history file with the given entry
     * @param entry the text to save
     */
    public void saveHistory(String entry) {
        try {
            File history = new File(HISTORY_FILE);
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(history)));
            pw.println(entry);
            pw.close();
        } catch (Exception e){
            logger.warn(e);
        }
    }

	// Read the old IP from the file. If it has changed,
	// update the old IP.
	boolean isIpUnchanged(String curIp) {
		// A null IP always counts as changed, so updateDns still sends a request, without myip.
		if (curIp == null) {
            saveHistory("127.0.0.1");
			return false;
		}
		try {
			File historyFile = new File(HISTORY_FILE);
			if (historyFile.exists()) {
					BufferedReader bf = new BufferedReader(new FileReader(historyFile));
					String oldIp = bf.readLine();
					bf.close();
					if (oldIp == null) {
						saveHistory(curIp);
						return false;
					} else {
						// Matching the stored IP is not enough: the hostname must also resolve to
						// curIp. If it resolves elsewhere, control falls through to return false,
						// so an update is sent and the file is left as it is.
						if (oldIp.equalsIgnoreCase(curIp)) {
                                                   InetAddress ia = InetAddress.getByName(hostname);
							if (ia.getHostAddress().equals(curIp))
								return true;
						} else {
							// The new IP is stored before the update runs; if the update then
							// fails, sendUpdate overwrites it again.
							PrintWriter pw = new PrintWriter(
									new BufferedWriter(new FileWriter(historyFile)));
							pw.println(curIp);
							pw.close();
							return false;
						}
					}
				} else {
					saveHistory(curIp);
					return false;
				}
		} catch (Exception exception) {
            // Any failure here, including the DNS lookup, ends at return false, so an update is
            // sent.
            logger.warn(exception, exception);
		}
		return false;
	}

	/**
	 * Command is sent to server; update the DNS with the server
	 */
	private void updateDns() {

		currentIp = getIp();
        String request;
		// Without an IP the myip parameter is left out of the query.
		if (currentIp == null)
			request = "GET /nic/update?system=dyndns&hostname=" + hostname + "&wildcard=" +
					 wildcard + "&mx=" + mx + "&backmx=NO&offline=NO HTTP/1.0";
		else
			request = "GET /nic/update?system=dyndns&hostname=" + hostname + "&myip=" + currentIp +
				 "&wildcard=" + wildcard + "&mx=" + mx + "&backmx=NO&offline=NO HTTP/1.0";
		String hostHeader = "Host: " + host;
		// Credentials are user:password, Base64 encoded for HTTP Basic authentication.
		String authHeader = "Authorization: Basic " + Base64Codec.getInstance().encodeString(credentials);
		String agentHeader = "User-Agent: " + userAgent;
		if (!isIpUnchanged(currentIp))
			sendUpdate(request, hostHeader, authHeader, agentHeader);
		else {
			if (logger.isDebugEnabled())
				logger.debug("No Changes needed");
		}
	}

    /**
     * Connect to DDNS service to update
     *
     * @throws java.io.IOException
     */
    public int update(String ddns, int ddnsServicePort, String hostname, String userName, String password) throws IOException {
	    // These fields are overwritten on every call. Status is reset to OK and only sendUpdate
	    // sets it to error, so a skipped update returns OK.
	    host = ddns;
        port = ddnsServicePort;
        this.hostname = hostname;
        credentials = userName + ":" + password;
        status = Ddns3322Client.STATUS_OK;
        updateDns();
        return status;
    }

	/**
	 * Sends a sample update over plain HTTP on port 80 with the test account.
	 */
	public static void main(String[] args) {
           DynDnsClient client = new DynDnsClient();
	    try {
			client.update("members.dyndns.org",80,"test.dyndns.org","test","test");
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

}
