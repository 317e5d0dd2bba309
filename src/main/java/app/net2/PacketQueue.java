/*
 * A bounded, synchronized queue for packet objects passed between threads. Producers call offer
 * and then wakeWaiter, while consumers call waitBriefly and poll, which returns null when empty.
 * Items are added at the front and taken from the back, so they leave in arrival order. A full
 * queue either rejects new items or drops the oldest, depending on discardOldest.
 */
package app.net2;

import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import app.logging.LogConfig;

/**
 * A handy packet queue intended for managing outbound and inbound packets.
 * Warning: the queue should be thread-safe and suitable for multiple-threads
 * accessing.
 */
public class PacketQueue {

    private static Logger logger = LogConfig.getLogger(PacketQueue.class);

    private LinkedList queue = new LinkedList();

    /* Control the max size of the packet queue to avoid out of memory */
    private int maxSize = 1000;

    private String name = "unknown queue";
    public static final int INSERT_FRONT = 0;
    public static final int INSERT_BACK = 1;
    private int insertMode = INSERT_FRONT;
    /**
     * Static, so all queues share it. With debug logging on, a size is logged on every 11th offer
     * counted across all queues.
     */
    private static int debugCounter = 0;

    private boolean discardOldest = false;

    public PacketQueue() {

    }

    public PacketQueue(int maxSize) {
        this.maxSize = maxSize;
    }

    public PacketQueue(int maxSize, String name) {
        this.maxSize = maxSize;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public synchronized void clear() {
        queue.clear();
    }

    public synchronized int offer(Object obj) {
        try {
            if (logger.isDebugEnabled()) {
                ++debugCounter;
                if (debugCounter > 10) {
                    logger.debug(this + ": queue size:" + queue.size());
                    debugCounter = 0;
                }
            }
            // The check is strict, so with maxSize 1000 an offer still succeeds at size 1000 and
            // the queue can reach 1001 items. Returns -1 on rejection and 0 on success.
            if (queue.size() > maxSize) {
                if (discardOldest) {
                    // poll removes from the back, which holds the oldest item. The monitor is
                    // already held here, and Java monitors are reentrant.
                    this.poll();// drop the oldest data for smooth process
                } else {
                    logger.error(this + ": the queue is too big.the size:" + queue.size() + "   the max size:" + this.maxSize);
                    return -1;
                }
            }
            if (insertMode == INSERT_FRONT) {
                queue.addFirst(obj);
            } else {
                queue.addLast(obj);
            }
            return 0;
        } catch (Exception ex) {
            logger.error("Failed to add message into PacketQueue:" + ex, ex);
            return -1;
        }

    }

    /* Get package data from the queue. If none available, return null. */
    public synchronized Object poll() {
        try {
            if (queue.size() <= 0) {
                return null;
            } else {
                Object obj = queue.removeLast();
                if (obj == null) {
                    logger.error("something error in queue,because the packet is null");
                }
                return obj;
            }
        } catch (Exception e) {
            logger.error("Failed to read message from PacketQueue->" + e, e);
            return null;
        }

    }

    public synchronized void waitBriefly() {
        try {
            // Returns after at most one second or when wakeWaiter notifies, and any interrupt is
            // swallowed. Callers must still poll and handle null.
            this.wait(1000);
        } catch (Exception e) {
        }
    }

    public synchronized void wakeWaiter() {
        try {
            this.notify();

        } catch (Exception e) {
        }
    }

    public int size() {
        return this.queue.size();
    }

    public boolean isDiscardOldest() {
        return discardOldest;
    }

    public void setDiscardOldest(boolean discardOldest) {
        this.discardOldest = discardOldest;
    }

    public synchronized Iterator iterator() {
        // Iterates over a copy, so the queue can change during iteration without affecting it.
        return new LinkedList(this.queue).iterator();
    }

    public synchronized Object[] toArray() {
        return this.queue.toArray();
    }
}
