package app.dyndns;

import app.crypto.Base64Codec;

import app.logging.LogConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * Ddns3322Client updates a host name at the www.3322.org DDNS service.
 *
 */
public class Ddns3322Client implements DdnsUpdater {

    private static Logger logger = LogConfig.getLogger(Ddns3322Client.class);
    public final static int STATUS_UNSET = -999;
    public final static int STATUS_ERROR = -1;
    public final static int STATUS_OK = 0;

    private int attempts = 0;

    private int status = STATUS_UNSET;
    private String response = "";

    private static Ddns3322Client instance = null;

    /**
     * Return the current instance
     */
    public static Ddns3322Client getInstance() {
        if (instance == null)
            instance = new Ddns3322Client();
        return instance;
    }

    private Ddns3322Client() {
	}

    /**
     * Update to server
     *
     * @return status to be checked for success (0) or some failure mode
     */
    public int update(String host, int port, String hostname,  String user, String password) throws IOException {
        Socket sock = new Socket();
        try {
        sock.connect(new InetSocketAddress(InetAddress.getByName(host), port), 10000);
        String credentials = user +':'+ password;
        // get encoded user name/password for Authentication
        String userPassword = Base64Codec.getInstance().encodeBytes(credentials.getBytes());

        OutputStream outstr = sock.getOutputStream();
        String prot = "GET /dyndns/update?system=dyndns&hostname=" + hostname + " HTTP/1.0\r\n"
                + "Host: www.3322.org\r\n"
                + "Authorization: Basic " + userPassword + "\r\n"
                + "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n";
        byte[] buf;
        try {
            buf = prot.getBytes("ASCII7");
        } catch (UnsupportedEncodingException uee) {
            buf = prot.getBytes();
        }
        outstr.write(buf);
        outstr.flush();

        buf = new byte[2048];

        InputStream inputStream = sock.getInputStream();
        int len = 0;
        try {
            int read = 0;
            // stop once the buffer is full, a zero length read would never end
            while (len < buf.length && (read = inputStream.read(buf, len, buf.length - len)) != -1)
                len += read;
        } catch (IOException e) {
            // a read error ends the response
        }
        try {
            response = new String(buf, 0, len, "ASCII7");
        } catch (UnsupportedEncodingException uee) {
            response = new String(buf, 0, len);
        }

        if (response.toLowerCase().indexOf("unauthorized") > 0) {
            status = STATUS_ERROR;
			logger.error("DDNS user name or password error!Please check.");
            return status;
        }
        // process response
        if (response.toLowerCase().indexOf("good") == -1 &&
                response.toLowerCase().indexOf("nochg") == -1) {
            throw new IOException("Unable to update your ddns " + hostname + ".  Server returns body\"" + getResponseBody() + "\"");
        }
        status = STATUS_OK;
        return status;
        } finally {
            sock.close();
        }
    }

    /**
     * Returns the second space separated token of the response body after a
     * successful update, or the whole body if it has not two tokens.
     *
     * @return message
     */
    public String getIp() {
        if (status != STATUS_OK)
            return "Not successed!";

        String bodyString = getResponseBody();
        String[] answer = bodyString.split(" ");
        if (answer.length != 2) {
            logger.error("The server return unknown ip");
            return bodyString;
        }
        return answer[1];
    }

    public String getResponseBody() {
        int i = response.indexOf("\r\n\r\n");
        if (i > 0) {
            String body = response.substring(i + 4).trim();
            return body;
        }
        return "";
    }

    public static void main(String[] args) {
    }


}
