/*
 * Runs registered PollTask objects from one shared background thread, calling each task's poll
 * about once a second while the running flag is set. Tasks are kept in a synchronized list without
 * duplicates. startPolling launches the thread once, and stopPolling clears both the flag and the
 * shared instance.
 */
package app.poll;

import app.i18n.LocalizedMessages;

import app.logging.LogConfig;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PollThread extends Thread {
	private static PollThread instance = null;

	private List<PollTask> tasks;

	volatile boolean running = false;
	private static Logger log = LogConfig.getLogger(PollThread.class);

	private PollThread() {
		this.tasks = Collections.synchronizedList(new ArrayList());
	}

	public static PollThread getInstance() {
		if (instance == null) {
			instance = new PollThread();
		}
		return instance;
	}

	public synchronized void addTask(PollTask task) {
		if (task == null) {
			log.info(new NullPointerException());
		}

		if (!this.tasks.contains(task))
			this.tasks.add(task);
	}

	public synchronized void removeTask(PollTask task) {
		if (this.tasks.contains(task))
			this.tasks.remove(task);
	}

	public synchronized void startPolling() {
		this.running = true;
		if (!isAlive())
			start();
	}

	public void stopPolling() {
		this.running = false;
		// The old thread finishes its current pass and exits, and the next getInstance call builds
		// a new, unstarted thread.
		instance = null;
	}

	public void clearTasks() {
		this.tasks.clear();
	}

	@Override
	public void run() {
		while (this.running) {
			try {
				sleep(1000L);
				// The size is re-read on each iteration, and a task that throws is logged without
				// stopping the other tasks.
				for (int i = 0; i < this.tasks.size(); i++) {
					try {
						this.tasks.get(i).poll();
					} catch (Throwable e) {
						log.error(e, e);
						log.error("VPN-X version:" + LocalizedMessages.getBundleString("about", "versionNumber"));
					}
				}

			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}
}
