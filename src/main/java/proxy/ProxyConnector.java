/*
 * Opens a socket tunneled through an HTTP proxy with the commons-httpclient ProxyClient, which
 * sends CONNECT and answers the proxy's authentication challenge with the credentials given.
 */
package proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

import app.logging.LogConfig;

public class ProxyConnector {

	private static Logger log = LogConfig.getLogger(ProxyConnector.class);
	
	
	public static Socket openProxySocket(String requestHost, int requestPort,
			String proxyHost, int proxyPort, 
			String proxyAuthMethod,String userName,String userPass,String domain )throws IOException{
		   Socket tunnel = null;
		   ProxyClient client=new ProxyClient();

		   // The scheme order comes from the birdProxyAuthPriority system property, default NTLM,
		   // then Digest, then Basic. Names match case-insensitively, unknown ones are logged and
		   // dropped, and an empty value leaves the library's default order. Example: "basic,foo"
		   // yields only Basic.
		   String priority = System.getProperty( "birdProxyAuthPriority" ,"NTLM,DIGEST,BASIC");
		    
		    if(priority != null && !priority.equals("")){
		    	
		    	 List authPrefs = new ArrayList();
		    	 String[] strArr = priority.split(",");
		    	 for(int i = 0;i < strArr.length;i ++){
		    		 if(strArr[i].equalsIgnoreCase(AuthPolicy.NTLM)){
		    			 authPrefs.add( AuthPolicy.NTLM ); 
		    		 }else if(strArr[i].equalsIgnoreCase(AuthPolicy.DIGEST)){
		    			 authPrefs.add( AuthPolicy.DIGEST );
		    		 }else if(strArr[i].equalsIgnoreCase(AuthPolicy.BASIC)){
		    			 authPrefs.add( AuthPolicy.BASIC );
		    		 }else{
		    			 log.error("Can't support the authentication authentication scheme named:" + strArr[i]);
		    		 }
		    	 }
		         client.getParams().setParameter( AuthPolicy.AUTH_SCHEME_PRIORITY ,authPrefs);
		    }
		   
		   client.getHostConfiguration().setHost(requestHost, requestPort);
		   client.getHostConfiguration().setProxy(proxyHost, proxyPort);
		   Credentials cred = null;
		   
		   // NTLM credentials add the local host name and the domain, while Basic and Digest both
		   // use the user name and password. Any other method throws before anything is connected.
		   if(proxyAuthMethod.equalsIgnoreCase("NTLM"))
			   cred = new NTCredentials(userName, userPass, InetAddress.getLocalHost().getHostName(), domain);
		   else if(proxyAuthMethod.equalsIgnoreCase("Basic"))
			    cred = new UsernamePasswordCredentials(userName, userPass);
		   else if(proxyAuthMethod.equalsIgnoreCase("Digest"))
			    cred = new UsernamePasswordCredentials(userName, userPass);
		   else{
			   throw new IOException("Cann't support auth method:"+proxyAuthMethod);
		   }
		        
		   // The credentials apply to any host, realm and scheme the proxy challenges with.
		   client.getState().setProxyCredentials(new AuthScope(AuthScope.ANY),cred);

  		  	ProxyClient.ConnectResponse response = client.connect();
  		  	tunnel = response.getSocket();
  		  	// No socket means the proxy did not accept the CONNECT, and its status line is put
  		  	// into the error.
  		  	if (tunnel == null) {
  		  		ConnectMethod connectMethod = response.getConnectMethod();
  		  		throw new IOException("Socket not created: " + connectMethod.getStatusLine());
  		  	}
  		  	return tunnel;
	}
}
