/*
 * Keeps a process-wide registry of UdpListener threads, one per transport opened from a
 * semicolon-separated config string. getInstance creates the single manager lazily and, only at
 * that moment, reads the birdEnableAES system property that picks the mode code passed to
 * DatagramSocketFactory. startListeners opens, registers and starts a listener for each config
 * entry and remembers the string. startDefaultListener later reuses that string to open one more
 * listener on an ephemeral port. findListener and removeListener match listeners by socket
 * identity, and removeAll stops and drops them all.
 */
package app.net2;

import app.logging.LogConfig;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Listeners' holder
 * 
 */

public class UdpListenerManager {
  private static Logger log = LogConfig.getLogger(UdpListenerManager.class);
  /**
   * Synchronized wrapper, so each single add, remove, get or clear is atomic.
   */
  private List<UdpListener> listeners = Collections.synchronizedList(new ArrayList<UdpListener>());
  private static UdpListenerManager instance = null;

  /**
   * Last config passed to startListeners; startDefaultListener reads it, so it depends on
   * startListeners having run first.
   */
  private String config = "";

  public static UdpListenerManager getInstance() {
    if (instance == null) {
      // Only the value false, in any letter case, turns encryption off; a missing or any other
      // value keeps the default of true.
      if (System.getProperty("birdEnableAES", "true").toLowerCase().equals("false")) {
        aesEnabled = false;
      }
      instance = new UdpListenerManager();
    }
    return instance;
  }

  public int size() {
    return listeners.size();
  }

  /**
   * Selects mode code 4 when true and 1 when false for plain udp and tcp entries; the tcp(ssl/tls)
   * protocol uses 100 either way.
   */
  private static boolean aesEnabled = true;

  public UdpListener startListeners(PacketQueue q, String config) throws Exception {
    this.config = config;
    try {

      UdpListener listener = null;

      PacketTransport s = null;
      // Each entry is a delimited property string with an optional protocol, which defaults to
      // udp, and a required port; a config with two entries starts two listeners.
      String[] configStrings = config.split(";");
      for (int i = 0; i < configStrings.length; i++) {
        String protocol = com.elviro.common.DelimitedProperties.getString(configStrings[i], "protocol");
        if (protocol == null)
          protocol = "udp";
        String strPort = com.elviro.common.DelimitedProperties.getString(configStrings[i], "port");
        // A missing or non-numeric port throws here. The catch below logs the whole config and
        // rethrows, while listeners already started for earlier entries stay registered and
        // running.
        int port = Integer.parseInt(strPort);
        if (log.isDebugEnabled())
          log.debug("Ready to listen on  port:" + strPort + "   protocol:" + protocol);
        // socket type: 0 for udp, 1 for tcp
        if (protocol.equalsIgnoreCase("udp")) {
          s = DatagramSocketFactory.create(port, 0, aesEnabled ? 4 : 1, true);
        } else if (protocol.equalsIgnoreCase("tcp")) {
          s = DatagramSocketFactory.create(port, 1, aesEnabled ? 4 : 1, true);
        } else if (protocol.equalsIgnoreCase("tcp(ssl/tls)")) {
          s = DatagramSocketFactory.create(port, 1, 100, true);
        } else {
          // should be never get here
          log.error("Don't support the protocol:" + protocol);
          throw new Exception("Don't support the protocol:" + protocol);
        }
        listener = new UdpListener(q, s);
        listeners.add(listener);
        listener.start();
      }

      // Only the listener of the last entry is returned; the earlier ones are reachable only
      // through findListener.
      return listener;
    } catch (Exception e) {
      // The slashes around the config make leading or trailing whitespace visible in the log.
      log.error("The Config String is:/" + config + "/");
      throw e;
    }
  }

  /**
   * Uses only the first entry of the last config given to startListeners. Its port is parsed only
   * as a check, and the listener binds an ephemeral port. Errors are logged, not thrown; the listener
   * then returned has no socket and is neither registered nor started.
   */
  public UdpListener startDefaultListener(PacketQueue q) {
    PacketTransport s = null;
    try {
      String[] configStrings = config.split(";");

      for (int i = 0; i < 1; i++) {
        String protocol = com.elviro.common.DelimitedProperties.getString(configStrings[i], "protocol");
        if (protocol == null)
          protocol = "udp";
        String strPort = com.elviro.common.DelimitedProperties.getString(configStrings[i], "port");
        Integer.parseInt(strPort);
        if (log.isDebugEnabled())
          log.debug("Ready to listen on  port:" + strPort + "   protocol:" + protocol);
        if (protocol.equalsIgnoreCase("udp")) {
          // enable the encryption by default
          s = DatagramSocketFactory.create(0, 0, aesEnabled ? 4 : 1, true);
        } else if (protocol.equalsIgnoreCase("tcp")) {
          s = DatagramSocketFactory.create(0, 1, aesEnabled ? 4 : 1, true);
        } else if (protocol.equalsIgnoreCase("tcp(ssl/tls)")) {
          // An unknown protocol leaves s null rather than throwing, so control falls through to
          // the unregistered listener below.
          s = DatagramSocketFactory.create(0, 1, 100, true);
        }
      }
    } catch (Exception e) {
      log.error("Create XNATUDPListerner error!");
    }
    if (s == null)
      return new UdpListener(q, s);

    if (log.isDebugEnabled())
      log.debug("add udp listener:" + s.getLocalPort());
    UdpListener listener = new UdpListener(q, s);
    listeners.add(listener);
    listener.start();
    return listener;
  }

  public UdpListener findListener(PacketTransport s) {
    if (s == null)
      return null;
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      UdpListener listener = listeners.get(i);
      // Reference comparison: another transport bound to the same port does not match.
      if (listener.getSocket() == s) {
        return listener;
      }
    }
    return null;
  }

  /**
   * Removes the listener bound to the given socket.
   */
  public void removeListener(PacketTransport s) {
    UdpListener listener = findListener(s);

    if (listener == null) {
      if (log.isDebugEnabled()) {
        log.debug("Can't find any listener which bind with socket:" + s);
        log.debug("size of listeners:" + size());
      }
    } else {
      // Only the first listener found for this socket is unregistered, and only afterwards told to
      // stop.
      listeners.remove(listener);
      listener.stopListening();
    }

  }

  public void removeAll() {
    int size = listeners.size();
    for (int i = 0; i < size; i++) {
      listeners.get(i).stopListening();
    }
    listeners.clear();
    if (log.isDebugEnabled()) {
      log.debug("clear listeners");
      log.debug("size of listeners:" + size());
    }

    // Only requests a garbage collection after the listener references are dropped; the JVM may
    // ignore it.
    System.gc();
  }

}
