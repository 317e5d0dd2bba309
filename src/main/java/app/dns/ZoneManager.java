/*
 * Keeps the process-wide set of zones, keyed by zone name, with listener settings that default to
 * non-multicast on port 53. Lookups pick a zone by plain string suffix of the queried name.
 * startRefresh hands this manager to a UdpListener thread, and stopRefresh shuts it down.
 */
package app.dns;

import app.logging.LogConfig;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import dns.UdpListener;

public class ZoneManager {
    private static Logger logger = LogConfig.getLogger(ZoneManager.class);

    private static ZoneManager instance = null;
    private Hashtable zones;
    private boolean multicast;
    private int port;
    private String lastZoneSuffix = "";
    private UdpListener refreshThread = null;


    /**
     * Lazily creates the single instance on first call, with no synchronization around the check.
     */
    public static ZoneManager getInstance() {
        if (instance == null) {
            instance = new ZoneManager();
        }
        return instance;
    }

    @Override
    public String toString() {
        return "MC = " + multicast + ", port = " + port;
    }

    /**
     * Returns the first key in Hashtable enumeration order that the name ends with; that order is
     * unspecified, so with overlapping suffixes the chosen zone is not fixed.
     */
    public Zone findZone(String name) {
        Enumeration e = zones.keys();
        while (e.hasMoreElements()) {
            String zoneSuffix = (String)e.nextElement();
            if (logger.isDebugEnabled()) logger.debug("checking: " + zoneSuffix);
            if (name.endsWith(zoneSuffix)) return (Zone)zones.get(zoneSuffix);
        }

        if (logger.isDebugEnabled()) logger.warn("zone not found: " + name);
        return null;
    }

    public int getPort() {
        return port;
    }

    /**
     * Adding a zone with an existing name replaces it, and lastZoneSuffix always tracks the most
     * recently added zone.
     */
    public void addZone(Zone z) {
        lastZoneSuffix = z.getName();
        zones.put(z.getName(), z);
    }

    /**
     * Compares against only the last zone added, not every zone held.
     */
    public boolean matchesZoneSuffix(String domain) {
        return domain.endsWith(lastZoneSuffix);
    }

    public boolean isMulticast() {
        return multicast;
    }

    private ZoneManager() {
        this(false, 53);
    }

    private ZoneManager(boolean multicast, int port) {
        zones = new Hashtable();
        this.multicast = multicast;
        this.port = port;
    }

    public void startRefresh() {
        refreshThread = new UdpListener(this);
        refreshThread.start();
    }

    /**
     * Does nothing if startRefresh was never called.
     */
    public void stopRefresh() {
        if (refreshThread != null) refreshThread.shutdown();
    }
}
