/*
 * Opens TCP connections through a SOCKS proxy using the JDK's java.net.Proxy support.
 * resolveAndConnect resolves the destination name locally and passes the address to connectSocks,
 * which builds the proxy and connects.
 */
package proxy;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;

/**
 * Opens sockets through a SOCKS proxy.
 */
public class SocksConnector {
	
	/**
	 * Shared by all callers and replaced on every connectSocks call.
	 */
	static Proxy socksProxy = null;
	
	public static Socket connectHost( String proxyHost, int proxyPort,
			String pureHost, int purePort,
			String proxyAuthMethod,String userName,String userPass,String domain )throws Exception {
		Socket socksSocket = null;
		
		
		
		return socksSocket;
		
	}
	
	public static Socket resolveAndConnect( String requestHost, int requestPort,
			String proxyHost, int proxyPort,
			String proxyAuthMethod,String userName,String userPass,String domain)throws Exception {
		   
		
	   	// The name is resolved here, so the SOCKS proxy receives an address rather than a host
	   	// name. A failed lookup throws UnknownHostException.
	   	InetAddress inetAddr = InetAddress.getByName(requestHost);
	    Socket socksSocket = connectSocks(inetAddr,requestPort,proxyHost,proxyPort,proxyAuthMethod,userName,userPass,domain);
		
		return socksSocket;
		}
	
	public static Socket connectSocks( InetAddress inetAddr, int requestPort,
			String proxyHost, int proxyPort,
			String proxyAuthMethod,final String userName,final String userPass,String domain)throws Exception {
		
		Socket socksSocket = null;
		
		InetSocketAddress proxyInetAdd = null;
		// A null proxy host or a port of 0 is rejected before anything is opened.
		if(null != proxyHost && 0 != proxyPort)
			proxyInetAdd = new InetSocketAddress(proxyHost, proxyPort);
		else
			throw new Exception("Socks Setting is error!Please set correct Proxy host and port.");
		
		socksProxy = new Proxy(Proxy.Type.SOCKS, proxyInetAdd);
		
		// When both user name and password are given, they are installed as the process-wide
		// default Authenticator, which the JDK's SOCKS support asks for credentials. It stays in
		// place for later authentication requests in the same JVM.
		if (null != userName && null != userPass) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {					
					return new PasswordAuthentication(userName, userPass.toCharArray());
					
				}

			});

		}
		socksSocket = new Socket(socksProxy);  
		socksSocket.connect(new InetSocketAddress(inetAddr, requestPort));

		return socksSocket;

	}
}
