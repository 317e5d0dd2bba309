/*
 * Creates one named TaskExecutor at class load; EventDispatcher submits its delivery tasks here.
 */
package com.elviro.vpn.common;

import app.pool.TaskExecutor;
import app.pool.TaskExecutors;

public class ThreadPoolHolder {
	private static TaskExecutor pool = TaskExecutors
			.create("VPN Common Thread Pool");

	public static TaskExecutor getPool() {
		return pool;
	}
}
