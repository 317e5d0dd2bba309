/*
 * Measures wall-clock milliseconds from construction or the last restart. printElapsed prints the
 * time and restarts, so repeated calls report lap times.
 */
package com.elviro.common;

/**
 * 秒表
 */
public class Stopwatch {
	long startMillis;
	private long minElapsedMillis = 0;
	 
	/**
	 * 构造方法
	 */
	public Stopwatch() {
		restart();
	}
	
	/**
	 * 重启秒表
	 */
	public void restart() {
		startMillis = System.currentTimeMillis();
	}
	
	/**
	 * 从开始到现在一共多少毫秒
	 * @return
	 */
	public long elapsedMillis() {
		return System.currentTimeMillis() - startMillis;
	}

	/**
	 * 打印秒表时间信息，s:获取的信息
	 * @param s
	 */
	public void printElapsed(String s) {
		// With minElapsedMillis at 0, every lap is printed; elapsedMillis is read twice, so the
		// printed value can be slightly larger than the one checked.
		if (elapsedMillis() >= minElapsedMillis) {
			System.out.println(s + ": " + elapsedMillis());
		}
		restart();
	}

}
