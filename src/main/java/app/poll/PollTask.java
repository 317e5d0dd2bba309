package app.poll;

/**
 * One unit of repeated work run by PollThread on its thread.
 */
public interface PollTask {
	/**
	 * run the polling task
	 */
	public void poll();
}
