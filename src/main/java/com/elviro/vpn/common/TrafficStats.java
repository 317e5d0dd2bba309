/*
 * Holds four running totals in plain unsynchronized fields, reached through a lazily created
 * shared instance. Method names map onto fields as follows: addRawBytes, setRawBytes and
 * getRawBytes use bytesIn; setReceivedBytes and getReceivedBytes use bytesOut; addSentBytes,
 * addReceivedBytes, setSentBytes and getSentBytes use packetsIn; recordReceive, getReceivedCount
 * and setSentCount use packetsOut.
 */
package com.elviro.vpn.common;

import app.net2.StatsListener;

/**
 * Hold Network traffic
 * 
 */
public class TrafficStats implements StatsListener {
    private long bytesIn = 0;
    private long packetsIn = 0;
    private long bytesOut = 0;
    private long packetsOut = 0;
    
    private static TrafficStats instance = null;
    
    public static TrafficStats getInstance()
    {
        if (instance == null)
        {
            instance = new TrafficStats();            
        }
        return instance;
    }

    /**
     * Add raw bytes
     * 
     * @param rawSize
     */
    public void addRawBytes(long rawSize) {
        bytesIn += rawSize;
    }

    public long getRawBytes() {
        return bytesIn;
    }

    /**
     * Add to the total sent bytes.
     * 
     * @param compressed
     */
    public void addSentBytes(long compressed) {
        packetsIn += compressed;
    }

    /**
     * Adds to bytesOut instead of replacing it, so repeated calls accumulate.
     */
    public void setReceivedBytes(long actual) {
        bytesOut += actual;
    }

    public long getReceivedBytes() {
        return bytesOut;
    }

    /**
     * Set the value of total raw bytes.
     * 
     * @param raw
     */
    public void setRawBytes(long raw) {
        bytesIn = raw;
    }

    /**
     * Reset the stats
     */
    public void reset() {
        // Zeroes all four totals at once.
        bytesIn = 0;
        bytesOut = 0;
        packetsIn = 0;
        packetsOut = 0;
    }

    public void addReceivedBytes(long l) {
        packetsIn += l;
    }

    public long getSentBytes() {
        return packetsIn;
    }

    public void setSentBytes(long l) {
        packetsIn = l;
    }

    public void recordReceive(long l) {
        packetsOut += l;
    }

    public long getReceivedCount() {
        return packetsOut;
    }

    public void setSentCount(long l) {
        packetsOut = l;
    }
    

}
