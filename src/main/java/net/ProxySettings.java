package net;

import org.apache.log4j.Logger;

import socks.CProxy;
import socks.Socks4Proxy;
import socks.Socks5Proxy;
import socks.UserPasswordAuthentication;
import app.logging.LogConfig;

/**
 * Reads this code's proxy form <code>host(port:version:user/password)</code> into a jsocks proxy
 * and makes it the default proxy of jsocks' sockets (Socks5DatagramSocket, SocksSocket).
 */
public class ProxySettings {
	private static Logger log = LogConfig.getLogger(ProxySettings.class);

	public static void setProxy(CProxy proxy) {
		CProxy.setDefaultProxy(proxy);
	}

	/**
	 * Port, version (4 or 5, default 5) and user/password are optional. Returns null when the
	 * text cannot be read or the host cannot be resolved.
	 */
	public static CProxy parseProxy(String spec) {
		try {
			int open = spec.indexOf('(');
			String host = (open < 0 ? spec : spec.substring(0, open)).trim();
			String[] parts = new String[0];
			if (open >= 0) {
				int close = spec.lastIndexOf(')');
				parts = spec.substring(open + 1, close < open ? spec.length() : close).split(":", 3);
			}
			int port = parts.length > 0 && parts[0].trim().length() > 0 ? Integer.parseInt(parts[0].trim()) : 1080;
			int version = parts.length > 1 && parts[1].trim().length() > 0 ? Integer.parseInt(parts[1].trim()) : 5;
			String user = null;
			String password = "";
			if (parts.length > 2 && parts[2].length() > 0) {
				int slash = parts[2].indexOf('/');
				user = slash < 0 ? parts[2] : parts[2].substring(0, slash);
				password = slash < 0 ? "" : parts[2].substring(slash + 1);
			}
			if (version == 4) {
				return new Socks4Proxy(host, port, user == null ? "" : user);
			}
			Socks5Proxy proxy = new Socks5Proxy(host, port);
			if (user != null && user.length() > 0) {
				proxy.setAuthenticationMethod(UserPasswordAuthentication.METHOD_ID,
						new UserPasswordAuthentication(user, password));
			}
			return proxy;
		} catch (Exception e) {
			log.error("Can't read the proxy " + spec + ": " + e);
			return null;
		}
	}
}
