/*
 * Runs compute() on a new worker thread while the caller of get waits up to timeoutMillis; when
 * the result is a Process, the worker also waits for it to exit. On timeout the process is
 * destroyed, or else the worker is interrupted, and a TimeoutException is thrown. A failure from
 * compute is rethrown to the caller.
 */
package app.util;

import java.util.concurrent.TimeoutException;

public abstract class TimedTask implements Runnable {
	private Throwable failure;
  private boolean running = true;
	private Object result;
	protected String name;
	private long timeoutMillis;
	private Thread worker;

	public TimedTask(String name,long timeoutMillis) {
		this.name = name;
		this.timeoutMillis = timeoutMillis;
	}
	public Object get() throws Throwable {
		return await();
	}
	protected abstract Object compute() throws Throwable;

	/**
	 * The lock is held from starting the worker until wait releases it, so the worker's final
	 * notifyAll cannot come before the wait. A timeout of 0 waits with no limit.
	 */
	private synchronized Object await() throws Throwable {
		createWorker().start();
		if (running) {
			try {
				wait(timeoutMillis);
				if (running) {
					killWorker();
					throw new TimeoutException("Timeout for: "+name);
				}
			}
			catch (InterruptedException e) {
			}
		}
		if (failure != null) {
			throw failure;
		}
		return result;
	}

	private void killWorker() {
		if(result instanceof Process){
			((Process)result).destroy();
		}else{
			if(worker!=null){
				worker.interrupt();
			}
		}
	}

	protected Thread createWorker() {
		worker = new Thread(this,name);
		return worker;
	}

	public void run() {
		try {
			result=compute();
			if(result instanceof Process){
				((Process)result).waitFor();
			}
		}
		catch (Throwable t) {
			failure = t;
		}
		synchronized (this) {
			running = false;
			notifyAll();
		}
	}


}
