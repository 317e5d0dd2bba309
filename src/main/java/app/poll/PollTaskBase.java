/*
 * Lets polling tasks act only on every limit-th poll through tick. With counter 9 and limit 10,
 * tick first returns false, then returns true and resets to 1, then returns true on every tenth
 * call after that.
 */
package app.poll;

import app.logging.LogConfig;

import org.apache.log4j.Logger;

public abstract class PollTaskBase implements PollTask {
	protected static Logger log = LogConfig.getLogger(PollTaskBase.class);
	protected int counter = 9;
	protected int limit = 10;

	protected boolean tick() {
		if (this.counter >= this.limit) {
			this.counter = 1;
			return true;
		}

		this.counter += 1;
		return false;
	}

	public int getLimit() {
		return this.limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
