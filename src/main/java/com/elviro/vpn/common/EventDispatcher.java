/*
 * Each dispatched event becomes a task on the shared pool from ThreadPoolHolder; the task waits
 * for the static delivering flag, then calls the registered listeners in registration order.
 * currentListener records which listener is running, so isDispatching and the timeout log can
 * report it.
 */
package com.elviro.vpn.common;

import app.logging.LogConfig;
import app.pool.TaskExecutor;
import com.elviro.common.ThreadUtils;
import event.ServerEvent;
import event.ServerEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Delivers each event on the shared pool to every listener in order, with the delivering flag
 * keeping deliveries from overlapping.
 */
public class EventDispatcher {
	private static Logger log = LogConfig.getLogger(EventDispatcher.class);

	/**
	 * Synchronized so that add, remove and the snapshot taken in run can happen on different
	 * threads.
	 */
	private List<ServerEventListener> listeners = Collections
			.synchronizedList(new ArrayList<ServerEventListener>());

	private TaskExecutor executor = ThreadPoolHolder.getPool();

	private static EventDispatcher instance = null;

	// Track the current listener so we can detect when blockages occur.
	private static ServerEventListener currentListener = null;

	// Held by the task that is delivering, so that only one delivery runs at a time.
	private static boolean delivering = false;

	private static synchronized boolean tryStartDelivery() {
		if (delivering) {
			return false;
		}
		delivering = true;
		return true;
	}

	private static synchronized void endDelivery() {
		delivering = false;
	}

	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	public void dispatchEvent(ServerEvent event) {
		executor.execute(new DispatchTask(event));
	}

	public void removeListener(ServerEventListener listener) {
		listeners.remove(listener);
	}

	public void addListener(ServerEventListener listener) {
		// A listener already present, judged by equals, is not added a second time.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static synchronized boolean isDispatching() {
		if (currentListener != null) {
			return true;
		}
		return false;
	}

	private class DispatchTask implements Runnable {
		ServerEvent event;

		public DispatchTask(ServerEvent event) {
			this.event = event;
		}

		public void run() {
			int count = 0;
			boolean claimed = false;
			try {
				// Polls every 100 ms; after 1200 tries, about two minutes, it logs and goes on to
				// deliver with claimed still false, so the finally block leaves the flag to its
				// holder.
				while (!(claimed = tryStartDelivery())) {
					ThreadUtils.sleep(100L);
					count++;

					if (count > 1200) { // wait 2 minutes
						log.error("Maybe some vpn event listener blocked!");
						log.error("Current current Event Listener:"
								+ currentListener);
						count = 0;
						break;
					}
				}
				// Snapshot: listeners added or removed during delivery affect only later events.
				ServerEventListener[] listenerArray = listeners
						.toArray(new ServerEventListener[listeners.size()]);

				int i = 0;
				while (i < listenerArray.length) {
					ServerEventListener nextListener = listenerArray[i];
					if (nextListener != null) {
						currentListener = nextListener;
						// An exception here ends delivery of this event, and the listeners after
						// it in the array do not receive it.
						nextListener.onEvent(this.event);
					}
					i++;
				}

			} catch (Throwable t) {
				log.error(t, t);
			} finally {
				// Reset on every exit, so isDispatching returns false once this task finishes.
				currentListener = null;
				if (claimed) {
					endDelivery();
				}
				count = 0;
			}
		}
	}

}
