/*
 * Keeps a process-wide TLS setup and hands out plain or TLS client and server sockets. The static
 * initializer runs init at class load; if init throws, it logs, waits for a key press on standard
 * input and exits. init takes the keystore password from a system property, picks the key and
 * trust store files (falling back to files under default/ and exiting when they are missing),
 * loads both as JKS and stores the SSLContext factories in static fields. The creation methods
 * funnel into createServerSocketOnAddress and createSocket, where the secure flag chooses between
 * a plain socket and the SSL factory.
 */
package app.net2;

import app.i18n.LocalizedMessages;
import app.logging.LogConfig;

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

public class SecureSocketFactory {
  private static boolean initialized = false;

  private static String serverKeyStorePath = "serverkeystore";

  private static String clientTrustStorePath = "clienttruststore";

  private static String defaultServerKeyStorePath = "default/serverkeystore";

  private static String defaultClientTrustStorePath = "default/clienttruststore";

  /**
   * Initial password values; init replaces both with the value it resolves.
   */
  private static char[] keyStorePassword = "keystore-password".toCharArray();

  private static char[] keyPassword = "keystore-password".toCharArray();

  private static SSLServerSocketFactory serverSocketFactory = null;

  private static SSLSocketFactory socketFactory = null;

  private static Logger logger = LogConfig
      .getLogger(SecureSocketFactory.class);

  /**
   * Applied to every secure server socket that is created; init resets it to true.
   */
  private static boolean needClientAuth = true;

  private static String keyStoreProvider = null;

  /**
   * init sets this to false, so the JSSE factories built in init are the ones used and the library
   * load below is skipped.
   */
  private static boolean useNativeProvider = false;

  private static String nativeProviderName = "";

  static {
    try {
      // Runs at class load, so both factories exist before the first creation call.
      init(new Properties());

    }
    catch (Exception ex) {
      logger.fatal("Init socket director failed!", ex);
      logger.fatal("The program will be terminated!");
      logger.fatal("Press \"Enter\" key to exit");
      try {
        // Blocks until a byte arrives on standard input, then exits with status 1.
        System.in.read();
      }
      catch (Exception ex1) {
        logger.error(ex1, ex1);
      }
      System.exit(1);
    }
    if (useNativeProvider) {
      if (logger.isDebugEnabled()) {
        logger.debug("read to load native lib :birdssoftsslsocket");
      }
      java.lang.System.loadLibrary("birdssoftsslsocket");
    }
  }

  public static void init(Properties p) throws Exception {
    needClientAuth = true;
    useNativeProvider = false;
    // Reads the standard keyStorePassword system property; because a default is supplied the value
    // is never null, and both the store and key passwords are set from it.
    SecureSocketFactory.keyStoreProvider = System.getProperty("javax.net.ssl.keyStorePassword", "keystore-password");
     if (keyStoreProvider != null) {
       keyStorePassword = keyStoreProvider.toCharArray();
       keyPassword = keyStoreProvider.toCharArray();
     }

    if (!useNativeProvider) {

      File f;

        // Trust store lookup: the file in the working directory first, then the default one; if
        // neither exists it logs, sleeps 5 seconds and exits with -1.
        f = new File(clientTrustStorePath);
        if (!f.exists()) {
          f = new File(defaultClientTrustStorePath);
          logger.info(LocalizedMessages
                      .getGlobalString("you_havent_generated_the_trust_keystore"));
          logger.info(LocalizedMessages
                      .getGlobalString("recommand_you_to_generate_it_for_sercure_purpose"));
          logger.info(LocalizedMessages
                      .getGlobalString("using_default_trust_key_store_which_isn_t_sercure"));

          if (!new File(defaultClientTrustStorePath).exists()) {
            logger.warn("Cann't load file \"default/clienttruststore\"" +
                        ".Please make sure the file is in work directory!\n" +
                        "Exiting...");
            try {
              Thread.sleep(5 * 1000);
            }
            catch (Exception ex1) {
            }
            System.exit( -1);
          }

          // Updating the path field makes any later init call open the default file directly.
          clientTrustStorePath = defaultClientTrustStorePath;
        }

        // Same fallback and exit rules as the trust store, applied to the server key store.
        f = new File(serverKeyStorePath);
        if (!f.exists()) {
          f = new File(defaultServerKeyStorePath);
          logger.info(LocalizedMessages
                      .getGlobalString("you_haven_t_generate_the_server_key_store"));
          logger.info(LocalizedMessages
                      .getGlobalString("recommand_you_to_generate_it_for_sercure_purpose"));
          logger.info(LocalizedMessages
                      .getGlobalString("using_default_server_key_store_which_isn_t_sercure"));

          if (!f.exists()) {
            logger.warn("Cann't load file \"default/serverkeystore\".Please" +
                        " make sure the file is in work directory!\nExiting...");
            try {
              Thread.sleep(5 * 1000);
            }
            catch (Exception ex1) {
            }
            System.exit( -1);
          }
          serverKeyStorePath = defaultServerKeyStorePath;

        }

        // Both stores are opened with keyStorePassword, while keyPassword is used only to unlock
        // private keys in kmf.init; each stream is closed in finally even if load throws.
        KeyStore ks = KeyStore.getInstance("JKS");
        FileInputStream ksIn = new FileInputStream(serverKeyStorePath);
        try {
          ks.load(ksIn, keyStorePassword);
        }
        finally {
          ksIn.close();
        }
        KeyStore ts = KeyStore.getInstance("JKS");
        FileInputStream tsIn = new FileInputStream(clientTrustStorePath);
        try {
          ts.load(tsIn, keyStorePassword);
        }
        finally {
          tsIn.close();
        }
        // Both managers use the SunX509 algorithm; the null SecureRandom makes SSLContext use its
        // default source.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        kmf.init(ks, keyPassword);
        tmf.init(ts);

        SSLContext sslContext = SSLContext.getInstance("TLS");

        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        socketFactory = sslContext.getSocketFactory();

        serverSocketFactory = sslContext.
            getServerSocketFactory();

    }
    // Set only when init finishes without throwing.
    initialized = true;
  }

  public static SSLSocketFactory getSocketFactory() {
    return socketFactory;
  }

  public static ServerSocket createServerSocket(int port, boolean secure) throws
      IOException {
    return createServerSocketWithBacklog(port, 0, secure);
  }

  /**
   * A null address makes ServerSocket listen on all local addresses.
   */
  public static ServerSocket createServerSocketWithBacklog(int port,
      int backlog,
      boolean secure) throws IOException {
    InetAddress addr = null;
    return createServerSocketOnAddress(port, backlog, addr, secure);
  }

  public static ServerSocket createServerSocketOnAddress(int port, int backlog,
      InetAddress addr,
      boolean secure) throws IOException {
    ServerSocket s = null;
    // A backlog below 1 becomes 50, so createServerSocket, which passes 0, always gets 50.
    if (backlog < 1) {
      backlog = 50;
    }

    // JSSE server factories return SSLServerSocket, which makes the cast below valid; client
    // authentication then follows needClientAuth.
    if (secure) {
      if (!useNativeProvider) {
        if (addr == null) {
          s = serverSocketFactory.createServerSocket(port, backlog);
        }
        else {
          s = serverSocketFactory.createServerSocket(port, backlog, addr);
        }

        ( (SSLServerSocket) s).setNeedClientAuth(needClientAuth);

      }
      else {
        if (nativeProviderName.equalsIgnoreCase("openssl")) {
          // no socket is created for the native provider; null is returned
        }
        else {
          throw new IOException(
              "No the support the ssl native provider:" + nativeProviderName);
        }
      }
    }
    else {
      if (addr == null) {
        s = new ServerSocket(port, backlog);
      }
      else {
        s = new ServerSocket(port, backlog, addr);
      }
    }
    return s;

  }

  /**
   * Converts the address to its textual IP before delegating, so createSocket receives a literal
   * address instead of a host name.
   */
  public static Socket createSocketToAddress(InetAddress host, int port,
                                             boolean secure) throws
      UnknownHostException, IOException {
    return createSocket(host.getHostAddress(), port, secure);
  }

  public static Socket createSocket(String host, int port, boolean secure) throws
      UnknownHostException, IOException {
    Socket s = null;
    if (secure) {
      if (!useNativeProvider) {
        // Uses whichever client factory is current, including one installed through
        // setSocketFactory.
        s = socketFactory.createSocket(host, port);
      }
      else {
        if (nativeProviderName.equalsIgnoreCase("openssl")) {
          // no socket is created for the native provider; null is returned
        }
        else {
          throw new IOException(
              "No the support the ssl native provider:" + nativeProviderName);
        }
      }
    }
    else {
      s = new Socket(host, port);
    }
    return s;
  }

  public static void setSocketFactory(SSLSocketFactory sf) {
    socketFactory = sf;
  }

  /**
   * Creating an instance loads the class, which runs the static initializer and init.
   */
  public static void main(String[] args) {
    new SecureSocketFactory();

  }

}
