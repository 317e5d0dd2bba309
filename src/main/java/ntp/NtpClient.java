package ntp;

import app.logging.LogConfig;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.log4j.Logger;

/**
 * Asks an NTP server for the time (commons-net's NTP client).
 */
public class NtpClient {
	private static Logger log = LogConfig.getLogger(NtpClient.class);

	/**
	 * The server's transmit time in milliseconds since 1970, or -1 when the host does not answer
	 * within five seconds or cannot be resolved.
	 */
	public static long getTime(String host) {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(5000);
		try {
			TimeInfo info = client.getTime(InetAddress.getByName(host));
			return info.getMessage().getTransmitTimeStamp().getTime();
		} catch (Exception e) {
			log.warn("NTP query to " + host + " failed: " + e);
			return -1L;
		} finally {
			client.close();
		}
	}
}
