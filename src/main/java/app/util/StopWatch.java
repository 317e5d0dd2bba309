/*
 * Measures wall-clock milliseconds since construction or the last reset, and prints them after a
 * label.
 */
package app.util;

public class StopWatch {
	long startTime;

	public StopWatch() {
		reset();
	}

	public void reset(){
		startTime=System.currentTimeMillis();
	}

	public long getElapsed() {
		return System.currentTimeMillis()-startTime;
	}
	public void printElapsed(String msg) {
		System.out.println(msg + ": "+getElapsed());
	}
}
