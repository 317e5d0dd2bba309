package socketfactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <p>A basic, immutable <code>SocketFactory</code> that returns unencrypted
 * connections.</p>
 */
public class DefaultSocketFactory implements SocketFactory {

    // --------------------------------------------------------- Public Methods

    /**
     * <p>Initializes socket factory resources.</p>
     */
    public void initialize() throws Exception {
    }


    /**
     * <p>Create a <code>ServerSocket</code>.</p>
     *
     * @param port the server port to listen to port
     * @return ServerSocket the server socket
     * @exception IOException if a socket can't be created
     */
    public ServerSocket createServerSocket(int port, boolean isServer) throws IOException {
        // isServer has no effect here. The socket binds the port on all local addresses, and port
        // 0 lets the system pick a free port.
        return (new ServerSocket(port));
    }


    /**
     * <p>Create a <code>ServerSocket</code>.</p>
     *
     * @param port name the server port to listen to port
     * @param backlog The maximum length of the queue. A value of <tt>0</tt>
     * or a negative value means that the default
     * value will be used.
     * @return ServerSocket the server socket
     * @exception IOException if a socket can't be created
     */
    public ServerSocket createServerSocket(int port, int backlog, boolean isServer) throws IOException {
        // Only port and backlog reach the constructor, so the same call on client and server gives
        // the same socket.
        return (new ServerSocket(port, backlog));
    }


    /**
     * <p>Create a <code>ServerSocket</code>.</p>
     *
     * @param port name the server port to listen to port port
     * @param backlog The maximum length of the queue. A value of <tt>0</tt>
     * or a negative value means that the default
     * value will be used.
     * @param ifAddress InetAddress of the address to bind to
     * @return ServerSocket the server socket
     * @exception IOException if a socket can't be created
     */
    public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress, boolean isServer)
            throws IOException {
        // A null ifAddress binds to all local addresses, as in the constructors above.
        return (new ServerSocket(port, backlog, ifAddress));
    }


    /**
     * <p>Create a <code>Socket</code> to the specified host/port.</p>
     *
     * @param customerAddress the customer host
     * @param port the customer port
     * @return the connected socket
     * @exception UnknownHostException if the hostname can't be found
     * @exception IOException if an I/O error occurs
     */
    public Socket createSocket(InetAddress customerAddress, int port, boolean isServer)
            throws UnknownHostException, IOException {
        // Passes the numeric address text, so the string overload connects without a name lookup.
        // A null address throws NullPointerException here.
        return createSocket(customerAddress.getHostAddress(), port, isServer);
    }


    /**
     * <p>Create a <code>Socket</code> to the specified host/port.</p>
     *
     * @param customerHost the customer host
     * @param port the customer port
     * @return the connected socket
     * @exception UnknownHostException if the hostname can't be found
     * @exception IOException if an I/O error occurs
     */
    public Socket createSocket(String customerHost, int port, boolean isServer)
            throws UnknownHostException, IOException {
        // Connects before returning and blocks until the connection succeeds or fails. No connect
        // timeout is set here.
        return (new Socket(customerHost, port));
    }
}
