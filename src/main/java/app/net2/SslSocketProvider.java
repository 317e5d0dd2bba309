/*
 * Builds plain, proxied and TLS sockets from one shared, lazily initialised SSL context.
 * getInstance hands out the single provider, and initialize reads key store, trust store,
 * passwords and protocol from JVM system properties to make the client and server socket
 * factories. The create methods call initialize before any secure socket, so callers need not do
 * it first. Client sockets always start as a TCP connection from createProxiedSocket, direct or
 * through an HTTP or SOCKS proxy, and are wrapped in TLS only when asked.
 */
package app.net2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

import app.logging.LogConfig;
import com.elviro.vpn.common.SslConfig;
import proxy.ProxyConnector;
import proxy.SocksConnector;

public class SslSocketProvider {

	/**
	 * Guards initialize() against rebuilding the context; only reset() clears it.
	 */
	private boolean initialized = false;

	private String serverKeyStorePath = "serverkeystore";

	private String trustStorePath = "clienttruststore";

	private String sslProtocol = "SSL";

	private char[] keyStorePassword = null;

	private char[] trustStorePassword = null;

	private SSLServerSocketFactory serverSocketFactory = null;

	private SSLSocketFactory clientSocketFactory = null;

	private static Logger log = LogConfig
			.getLogger(SslSocketProvider.class);

	/**
	 * Applied to each secure server socket; when true, the TLS handshake fails for clients that
	 * present no certificate.
	 */
	private boolean needClientAuth = true;

	private String nativeLibrary = null;

	private boolean useNativeSsl = false;

	private String sslProvider = "";

	/**
	 * Created on the first getInstance call; the synchronized accessor keeps two threads from
	 * making two instances.
	 */
	private static SslSocketProvider instance = null;

	public static synchronized SslSocketProvider getInstance() {
		if (instance == null) {
			instance = new SslSocketProvider();
		}
		return instance;
	}

	private SslSocketProvider() {
	}

	/**
	 * Forces a rebuild from the current system properties. Failures are only logged: the previous
	 * factories stay in place and initialized stays false, so the next secure socket call retries.
	 */
	public void reset() {
		initialized = false;
		try {
			initialize();
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * Idempotent: once it has succeeded, later calls return at once. A failure is logged as fatal
	 * and rethrown, leaving initialized false.
	 */
	public void initialize() throws Exception {
		if (initialized) {
			return;
		}
		try {
			initialize((Properties) null);
		} catch (Exception e) {
			log.fatal("Init socket director failed!", e);
			throw e;
		}
		if (useNativeSsl) {
			if (log.isDebugEnabled()) {
				log.debug("read to load native lib :birdssoftsslsocket");
			}
			java.lang.System.loadLibrary("birdssoftsslsocket");
		}
		initialized = true;
	}

	/**
	 * Each system property read below must be set before this call; a missing
	 * javassl.needClientAuth or password property throws NullPointerException at its equals or
	 * toCharArray call.
	 */
	public void initialize(Properties localProperties) throws Exception {
		
		SslConfig.initJavaSsl();
		
		trustStorePath = System.getProperty("javax.net.ssl.trustStore");
		
		serverKeyStorePath = System.getProperty("javax.net.ssl.keyStore");
		
		needClientAuth = System.getProperty("javassl.needClientAuth").equals("true");
		
		// Set to false here, so the JKS branch below runs and initialize() skips loading the
		// native library.
		useNativeSsl = false;
		
		keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
		trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		sslProtocol = System.getProperty("javassl.sslName");
		
		if (!useNativeSsl) {
			// Both files are checked up front so that a missing file fails with its absolute path
			// in the message instead of a bare FileNotFoundException.
			File f = new File(trustStorePath);
			if (!f.exists()) {
				String message = "Cann't load trust store file \""
						+ f.getAbsolutePath()
						+ "\".Please make sure the file is in the directory!";
				log.error(message);
				throw new Exception(message);
			}

			File f2 = new File(serverKeyStorePath);
			if (!f2.exists()) {
				String message = "Cann't load key store file \""
						+ f2.getAbsolutePath()
						+ "\".Please make sure the file is in the directory!";
				log.error(message);
				throw new Exception(message);
			}

			// Both stores are read in JKS format; try-with-resources closes each stream even when
			// the password is wrong and load throws.
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream ksIn = new FileInputStream(serverKeyStorePath)) {
				ks.load(ksIn, keyStorePassword);
			}

			KeyStore ts = KeyStore.getInstance("JKS");
			try (FileInputStream tsIn = new FileInputStream(trustStorePath)) {
				ts.load(tsIn, trustStorePassword);
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance("SunX509");

			kmf.init(ks, keyStorePassword);

			tmf.init(ts);

			SSLContext sslContext = SSLContext.getInstance(sslProtocol);

			// A null SecureRandom lets the context use its default random source; the protocol
			// name comes from javassl.sslName.
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

			// Client and server factories share this one context, so both present the same key and
			// trust the same certificates.
			clientSocketFactory = sslContext.getSocketFactory();

			serverSocketFactory = sslContext.getServerSocketFactory();

		}
		
		initialized = true;
	}
	
	public SSLSocketFactory getSocketFactory() {
			return clientSocketFactory;
	}

	public ServerSocket createServerSocket(int port, boolean useSecure) throws Exception {
		return createServerSocket(port, 0, useSecure);
	}

	public ServerSocket createServerSocket(int port, int backlog, boolean useSecure)
			throws Exception {

		return createServerSocket(port, backlog, null, useSecure);
	}

	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr, boolean useSecure)
			throws Exception {
		ServerSocket ss = null;
		// A zero or negative backlog becomes 50; the two shorter overloads pass 0 and a null
		// address, so they get a backlog of 50 bound to all local addresses.
		if (backlog < 1) {
			backlog = 50;
		}
		if (useSecure) {

			initialize();

			if (!useNativeSsl) {
				if (bindAddr == null) {
					ss = serverSocketFactory
							.createServerSocket(port, backlog);
				} else {
					ss = serverSocketFactory
							.createServerSocket(port, backlog, bindAddr);
				}

				((SSLServerSocket) ss).setNeedClientAuth(needClientAuth);
			} else {
				if (sslProvider.equalsIgnoreCase("openssl")) {

				} else {
					throw new Exception(
							"Cann't support the ssl native provider:"
									+ sslProvider);
				}
			}

		} else {
			if (bindAddr == null) {
				ss = new ServerSocket(port, backlog);
			} else {
				ss = new ServerSocket(port, backlog, bindAddr);
			}

		}

		return ss;
	}

	public Socket createClientSocket(InetAddress addr, int port, boolean useSecure)
			throws UnknownHostException, Exception {

		// Passes the numeric address text, so no host name lookup is needed for the target.
		return createClientSocket(addr.getHostAddress(), port, useSecure);

	}

	public Socket createClientSocket(String addr, int port, boolean useSecure)
			throws UnknownHostException, Exception {
		Socket socket = null;
		if (useSecure) {
			initialize();
			if (!useNativeSsl) {
				
				// TLS is layered on an already connected socket so that the proxy tunnel, if any,
				// carries the encrypted stream; autoClose true makes closing the TLS socket close
				// the underlying one as well.
				Socket sk1 = createProxiedSocket(addr,port);
				
				socket = clientSocketFactory.createSocket(sk1, addr, port, true);
				
				// Read as a comma-separated list: "TLSv1.2" enables only that protocol. The same
				// property names the SSLContext protocol in initialize; the plain context name
				// "TLS" (the default) is no protocol version and leaves the context's protocols.
				String useSslProtocols = System.getProperty("javassl.sslName", "");
						
				if(!useSslProtocols.equals("") && !useSslProtocols.equals("TLS")) {
					((SSLSocket) socket).setEnabledProtocols(useSslProtocols.split(","));
				}
				
				
			} else {
				if (sslProvider.equalsIgnoreCase("openssl")) {
					
				} else {
					throw new Exception(
							"Cann't support the ssl native provider:"
									+ sslProvider);
				}
			}
		} else {
			socket = createProxiedSocket(addr, port);
		}
		// Nagle's algorithm is turned off for secure and plain sockets alike, so small packets go
		// out at once.
		socket.setTcpNoDelay(true);
		return socket;
	}


	/**
	 * Chooses a direct or proxied connection from the birdProxyType system property via
	 * ProxyTypes.parseType, so an unset or unknown value connects directly. Proxy host, port,
	 * user, password and domain come from further birdProxy properties with built-in defaults, and
	 * both connectors are asked for NTLM authentication. FTP is rejected with an IOException, and
	 * a non-numeric birdProxyPort throws NumberFormatException.
	 */
	public Socket createProxiedSocket(String etarget, int port) throws Exception {
		
		Socket csocket = null;
		
		String targetAddr = etarget;
		
		String birdProxyType = System.getProperty("birdProxyType", "DIRECT");
		
		if(ProxyTypes.parseType(birdProxyType) == ProxyTypes.TYPE_DIRECT) {
			csocket = new Socket(targetAddr, port);
		}else {
			String birdProxyHost = System.getProperty("birdProxyHost", "192.168.1.27");
			String birdProxyPort = System.getProperty("birdProxyPort","3128");
			String birdProxyUserName = System.getProperty("birdProxyUserName","default");
			String birdProxyPassword = System.getProperty("birdProxyPassword","123");
			String birdProxyDomain = System.getProperty("birdProxyDomain","TESTDOMAIN");

			if(ProxyTypes.parseType(birdProxyType) == ProxyTypes.TYPE_SOCKS) {
				csocket = SocksConnector.resolveAndConnect(targetAddr,port,birdProxyHost, Integer.parseInt(birdProxyPort), "NTLM", birdProxyUserName, birdProxyPassword, birdProxyDomain);
			}else if(ProxyTypes.parseType(birdProxyType) == ProxyTypes.TYPE_HTTP) {
				csocket = ProxyConnector.openProxySocket(targetAddr,port,birdProxyHost, Integer.parseInt(birdProxyPort), "NTLM", birdProxyUserName, birdProxyPassword, birdProxyDomain);
			}else {
				throw new IOException("Cann't support proxy type:"+birdProxyType);
			}
			
		}
		return csocket;
	}
	
	/**
	 * Overrides the client factory; because initialize() returns early once it has succeeded, the
	 * override lasts until reset() rebuilds the context.
	 */
	public void setSocketFactory(SSLSocketFactory factory) {
		this.clientSocketFactory = factory;
	}

	public static void main(String[] args) {
		SecureSocketFactory f = new SecureSocketFactory();
	}

}
