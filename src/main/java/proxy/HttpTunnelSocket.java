/*
 * Presents a socket that reaches its destination through a fixed HTTP proxy. connect opens the
 * real connection to the proxy, and tunnelThrough sends an HTTP CONNECT for the destination,
 * trying another authentication scheme after a 407 response. getInetAddress and getPort report the
 * destination rather than the proxy. The stream getters switch to tunnelSocket when the scheme is
 * NTLM.
 */
package proxy;

import app.crypto.Base64Codec;

import app.logging.LogConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.ProxyClient;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.log4j.Logger;

import sun.net.www.protocol.http.HttpURLConnection;

public class HttpTunnelSocket extends Socket {

	 private static Logger log = LogConfig.getLogger(HttpTunnelSocket.class);
	 private String proxyHost = "192.168.1.27";
	 private int proxyPort = 80;

	 private int port = 0;
	 private InetAddress address = null;

	 private boolean tunneled = false;
	 /**
	  * 0 means no auth, 1 Basic, 2 NTLM, and 3 any other scheme, which tunnelThrough rejects.
	  */
	 private int authScheme = 0 ;
	 

	 /**
	  * Set only by connectNtlm; the stream getters use it when authScheme is 2.
	  */
	 private Socket tunnelSocket = null;
	 
	 public HttpTunnelSocket(){
	     super();
	 }
	 
     public HttpTunnelSocket(String host, int port)throws IOException{
	     super();
	     connect(new InetSocketAddress(host, port));
	  }

     @Override
	 public InetAddress getInetAddress() {
	    return address;
	 }

     @Override
	 public int getPort() {
	    return port;
	 }

      @Override
	 public void connect(SocketAddress endpoint, int timeout) throws IOException {
	   	address=((InetSocketAddress)endpoint).getAddress();
	    port=((InetSocketAddress)endpoint).getPort();
	    super.connect(new InetSocketAddress(proxyHost,proxyPort), 10000);
	      if (!tunneled) 
	      {
	          try {
	              tunnelThrough(this, ((InetSocketAddress)endpoint).getAddress().getHostAddress(), ((InetSocketAddress)endpoint).getPort());
	          } catch (IOException e) {
	              close();
	              throw e;
	          }
	      }
		    
	 }

     @Override
	 public void close() throws IOException {
	      tunneled = false;
	      super.close();
	 }
     
     /**
      * Opens the tunnel through the proxy with NTLM credentials via ProxyClient.
      * @param user
      * @param password
      * @param domain
      * @throws IOException
      */
     
     private void connectNtlm( String user, String password, String domain) throws IOException {
    	 ProxyClient client=new ProxyClient();
    	 client.getHostConfiguration().setHost(address.getHostAddress(), port);
    	 client.getHostConfiguration().setProxy(proxyHost, proxyPort);
    	 
    	 try {
    		 // The local machine name goes into the NTLM credentials. If it cannot be found, the
    		 // error is only logged and connect runs with no credentials set.
    		 client.getState().setProxyCredentials(new AuthScope(AuthScope.ANY),
	                    new NTCredentials(user, password, InetAddress.getLocalHost().getHostName(),domain));
		} catch (UnknownHostException e) {
			log.error(e.getMessage(),e);
		}
    	 // A null socket means the proxy did not accept the CONNECT, and its status line goes into
    	 // the error.
    	 ProxyClient.ConnectResponse response=client.connect();
    	 tunnelSocket=response.getSocket();
    	 if(tunnelSocket==null){
    		 ConnectMethod connectMethod = response.getConnectMethod();
    		 throw new IOException("Socket not created: " + connectMethod.getStatusLine());
    	 }
		
	}
     
     @Override
     public OutputStream getOutputStream() throws IOException {
    	 // With NTLM the data goes over tunnelSocket, and null is returned if that socket was
    	 // never opened. Other schemes use this socket, already tunneled through the proxy.
    	 if(authScheme==2)
    		 if(tunnelSocket!=null)
    			 return tunnelSocket.getOutputStream();
    		 else
    			 return null;
  		return super.getOutputStream();
  	}
      
    @Override
    public InputStream getInputStream() throws IOException {
    	if(authScheme==2)
    		 if(tunnelSocket!=null)
    			 return tunnelSocket.getInputStream();
    		 else
    			 return null;
    	return super.getInputStream();
 	}
  
    /**
     * Sends CONNECT host:port over the proxy connection and requires status 200. The fixed user
     * name is non-empty, so scheme 0 becomes Basic before the first request.
     */
    private void  tunnelThrough(Socket tunnel,  String destHost, int destPort) throws IOException {
    	    address = InetAddress.getByName(destHost);
    	    port=destPort;
	        OutputStream out = tunnel.getOutputStream();
	        String userName ="administrator";
	        String password ="PROXY_PASSWORD_PLACEHOLDER" ;
	        String upw=userName+":"+password;
	        if(authScheme==0 && userName!=null && !userName.equals(""))
	        	authScheme=1;
	        
	        String auth = "";
	        
	        // Basic adds a Proxy-Authorization header holding Base64 of "user:password". Scheme 2
	        // returns without sending anything, and any other value throws.
	        if(authScheme==0)
	        	auth="";
	        else if(authScheme==1)
	        	auth ="\r\nProxy-Authorization: Basic " + Base64Codec.getInstance().encodeBytes(upw.getBytes());
	        else if(authScheme==2)
	        	return;
	    	else
	    		throw new IOException("Cann't support Digest authen.");
	        
	        
	        // The auth string begins with its own CRLF after the User-Agent value, and the
	        // trailing CRLFCRLF ends the request.
	        String request_line = "CONNECT "+destHost+":"+destPort+" HTTP/1.0\r\n"
	                              +"User-Agent: " +HttpURLConnection.userAgent 
	                              + auth + "\r\n\r\n";
	        byte buf[];
	        try {
	            // If the JVM does not know the ASCII7 charset name, the platform default encoding
	            // is used instead.
	            buf = request_line.getBytes("ASCII7");
	        } catch (UnsupportedEncodingException ignored) {
	            buf = request_line.getBytes();
	        }
	        out.write(buf);
	        out.flush();
	        
	        String response=readResponse(tunnel.getInputStream());
	        if(response == null){
	        	throw new IOException("Http tunnel return null.");
	        }
	        response=response.toLowerCase();
	        // The reply is lowercased and its first line split on whitespace; the second word must
	        // be "200". Example: "HTTP/1.1 200 Connection established" passes, while "HTTP/1.1 407
	        // Proxy Authentication Required" does not.
	        String[] status = response.split("\n", 2)[0].trim().split("\\s+");
	        int firstLine = (status.length > 1 && status[1].equals("200")) ? 0 : -1;
	        if( firstLine==-1){
	        	// The scheme comes from words in the reply: "basic" gives 1, otherwise "ntlm"
	        	// gives 2, otherwise 3. If that equals the scheme just tried, the credentials
	        	// count as refused and it throws; if not, the request is repeated on the same
	        	// connection. Example: Basic was sent and the reply asks for Basic again, so it
	        	// throws.
	        	if(response.indexOf("407") > 0){
	        		int previousScheme = authScheme;
	        		if(response.indexOf("basic") > 0)
	        			authScheme=1;
	        		else if(response.indexOf("ntlm")> 0 )
	        			authScheme=2;
	        		else
	        			authScheme=3;
	        		if(authScheme==previousScheme)
	        			throw new IOException("Proxy authentication failed through "
	        			                      + proxyHost+":"+proxyPort);
	        		tunnelThrough(tunnel, destHost, destPort);
        			return;
	        	}
	            throw new IOException("Unable to tunnel through "
	                                  + proxyHost+":"+proxyPort
	                                  + ".  Proxy returns \"" 
	                                  + response + "\"");
	        }
	    }
    
    /**
     * Reads up to a blank line and returns only the first line, capped at 1024 bytes. CR bytes are
     * skipped, so both CRLFCRLF and LFLF end the read, and EOF before that throws.
     */
    private String readHeaders(InputStream in) throws IOException {
        byte buf[] = new byte[1024];
        int len = 0;
        boolean haveCrLf = false;
        boolean haveCrLfCrLf = false;
        boolean pastFirstLine = false;
        int i = 0;
        String proxy = null;
        /* We check for two CrLfs in a row; only the first line is kept. */
        while (!haveCrLfCrLf) {
            int c = in.read();
            if (c < 0) { // no more data
                throw new IOException("Unexpected EOF from proxy");
            }
            if (c == '\n') {
                pastFirstLine = true;
                if (haveCrLf) {
                    haveCrLfCrLf = true;
                } else {
                    haveCrLf = true;
                }
            } else if (c == '\r') {
            } else {
                haveCrLf = false;
                if (!pastFirstLine && len < buf.length) {
                    buf[len++] = (byte) c;
                }
            }
        }
        try {
            proxy = new String(buf, 0, len, "ASCII7");
        } catch (java.io.UnsupportedEncodingException ignored) {
            proxy = new String(buf, 0, len);
        }
        return proxy;
    }
    
    /**
     * Keeps every byte up to and including the blank line and doubles the buffer whenever it
     * fills. A LF that follows another LF, with only CRs between them, ends the read, and any
     * other byte clears that state. Example: "...\r\n\r\n" stops on the second LF. The result is
     * decoded with the platform default charset.
     */
    private String readResponse(InputStream in) throws IOException {
        byte buf[] = new byte[1024];
        int len = 0;
        boolean haveCrLf = false;
        boolean haveCrLfCrLf = false;
        int read = 0;
        int i = 0;
        String proxy = null;

        while (!haveCrLfCrLf) {
            read = in.read();
            if (read < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (len == buf.length) {
                byte[] grown = new byte[buf.length * 2];
                System.arraycopy(buf, 0, grown, 0, len);
                buf = grown;
            }
            buf[len++] = (byte) read;
            if (read == '\n') {
                haveCrLfCrLf = haveCrLf;
                haveCrLf = true;
            } else if (read != '\r') {
                haveCrLf = false;
            }
        }
        proxy = new String(buf, 0, len);

        return proxy;

    }





}
