package dns;

import app.pool.TaskExecutor;
import app.pool.TaskExecutors;

import app.dns.ZoneManager;

/*
 * This class acts as a pseudo "listener" of request packets.
 * It hands each incoming packet off for handling, and
 * then waits for more.
 *
 * The listener is halted using the running variable. Setting
 * this to false stops the listener. See the run() method for
 * clarification.
 */
public abstract class AbstractListener extends Thread {

	protected final ZoneManager config;
	/**
	 * Static, so every listener instance shares this one pool.
	 */
	protected static TaskExecutor dnsThreadPool = TaskExecutors.create("DNS thread pool");
	protected volatile boolean running = true;

	public AbstractListener(ZoneManager config) {
		this.config = config;
	}

	public void run() {
		// running is set on entry, so shutdown() takes effect only once the thread is already
		// running.
		this.setRunning(true);
		while (isRunning()) {
			// The flag is checked only between requests; a processRequest blocked on a socket
			// keeps the loop alive until it returns.
			processRequest();
		}
	}

	public void shutdown() {
		this.setRunning(false);
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @param running the running to set
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	public abstract void processRequest();
}
