package com.elviro.common;

/**
 * Callback with a single action.
 */
public interface Task {
	/**
	 * Run the task's code.
	 */
	void execute();
}
