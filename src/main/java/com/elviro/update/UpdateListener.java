/*
 * Callback that UpdateNotifier invokes with each broadcast text message.
 */
package com.elviro.update;

public interface UpdateListener {
	public void onMessage(String message);
}
