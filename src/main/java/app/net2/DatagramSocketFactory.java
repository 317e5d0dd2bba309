/*
 * Builds layered PacketTransport stacks for a local port. A base transport is chosen first, then
 * it is normally wrapped in SecureDatagramSocket for compression and encryption, and that in turn
 * in FlowControlSocket. socketType picks the base transport and encryptionType picks the mode
 * handed to SecureDatagramSocket. create and createDefault both delegate to createWithOptions.
 * Some branches first set the global proxy through ProxySettings, so a call can change
 * process-wide state.
 */
package app.net2;

import app.logging.LogConfig;
import net.ProxySettings;
import sockets.FlowControlSocket;

import com.elviro.common.net.rudp.SimpleReliableDatagramSocket;

import org.apache.log4j.Logger;

public class DatagramSocketFactory {
  private static Logger logger = LogConfig.getLogger(DatagramSocketFactory.class);

  /**
   * Passes laddp=false, so the result is always a wrapped stack or null, never a bare base
   * transport.
   */
  public static PacketTransport create(int port, int socketType,
                                  int encryptionType, boolean compression) throws
      Exception {
    return createWithOptions(port, socketType, encryptionType,
                             compression, false);
  }

  /**
   * Passes laddp=true, so the result is a bare unwrapped transport: a proxied ReliableSocket when
   * port is 0, otherwise a CompatDatagramSocket.
   */
  public static PacketTransport createDefault(int port) throws Exception {
    return createWithOptions(port, 0, 0, false, true);
  }

  public static PacketTransport createWithOptions(int port,
                                             int socketType,
                                             int encryptionType,
                                             boolean compression,
                                             boolean laddp) throws Exception {
      if (laddp) {
        // Port 0 sets the global proxy from a fixed setting before creating the ReliableSocket, so
        // later proxied connections in the process use it as well.
        if (port == 0) {
          ProxySettings.setProxy(ProxySettings.parseProxy(
              "192.168.1.80(1080:5:test/1)"));
          return new ReliableSocket(port);
        }
        return new CompatDatagramSocket(port);
    }

    // For socketType 0 the base depends on a system property: when ProxyTypes.parseType returns 2,
    // proxy host, port, user and password come from system properties with defaults, are joined as
    // host(port:5:user/password), installed globally, and a ReliableSocket is used; any other type
    // uses a plain CompatDatagramSocket.
    if (socketType == 0) {
      boolean useProxy = false;

      if (ProxyTypes.parseType(System.getProperty("birdProxyType",
          "DIRECT")) == 2) {
         String proxyHost = System.getProperty("birdProxyHost", "192.168.1.27");
         String proxyPort = System.getProperty("birdProxyPort", "3128");

         String proxyUserName = System.getProperty("birdProxyUserName",
             "default");

         String proxyPassword = System.getProperty("birdProxyPassword", "123");
         useProxy = true;
         ProxySettings.setProxy(ProxySettings.parseProxy(proxyHost +
             "(" + proxyPort + ":5:" + proxyUserName + "/" + proxyPassword +
             ")"));
       }
       // Modes 0, 1 and 4 are passed through unchanged; any other value logs an error and falls
       // back to mode 1, so encryptionType 3 yields the XOR mode.
       if (encryptionType == 0) {

         return new FlowControlSocket(new SecureDatagramSocket(useProxy ?
             (PacketTransport) new ReliableSocket(port) :
             (PacketTransport) new CompatDatagramSocket(port), compression,
             encryptionType));

       }
      else if (encryptionType ==
                 1) {
        return new FlowControlSocket(new SecureDatagramSocket(useProxy ?
            (PacketTransport) new ReliableSocket(port) :
            (PacketTransport) new CompatDatagramSocket(port), compression,
            encryptionType));

      }
      else if (encryptionType ==
               4) {
        return new FlowControlSocket(new SecureDatagramSocket(useProxy ?
            (PacketTransport) new ReliableSocket(port) :
            (PacketTransport) new CompatDatagramSocket(port), compression,
            encryptionType));
      }
      else {
        logger.error("Can't support DTLS now.Use default encrption.");
        return new FlowControlSocket(new SecureDatagramSocket(useProxy ?
          (PacketTransport) new ReliableSocket(port) :
          (PacketTransport) new CompatDatagramSocket(port), compression,
          1));
      }
    }
    else if (socketType == 1) {
      if (encryptionType == 0) {
        return new FlowControlSocket(new SecureDatagramSocket(new
            UdpSimulator(port), compression,
            encryptionType));

      }
      else if (encryptionType ==
               1) {
        return new FlowControlSocket(new SecureDatagramSocket(new UdpSimulator(port),
            compression, encryptionType));

      }
      else if (encryptionType ==
               4) {
        return new FlowControlSocket(new SecureDatagramSocket(new UdpSimulator(port),
            compression, encryptionType));
      }
      else if (encryptionType == 100) {
        return new FlowControlSocket(new SecureDatagramSocket(new UdpSimulator(port, null,
            true, false), compression, 0));
      }
      else {
        throw new Exception("Not support the encrypt type:" + encryptionType);
      }
    }

    else if (socketType == 2) {
      if (encryptionType == 0) {
        return new FlowControlSocket(new SecureDatagramSocket(new
            SimpleReliableDatagramSocket(new CompatDatagramSocket(port)), compression,
            encryptionType));
      }
      else if (encryptionType < 100) {
        return new FlowControlSocket(new SecureDatagramSocket(new SimpleReliableDatagramSocket(new
        CompatDatagramSocket(port)), compression,
        1));
      }
      else {//reliable only
        return new FlowControlSocket(new SecureDatagramSocket(new SimpleReliableDatagramSocket(new CompatDatagramSocket(port)), compression,
                                                 0));


      }

    }
    // Any socketType other than 0, 1 or 2 returns null, so callers of create must check for it.
    return null;
  }
}
