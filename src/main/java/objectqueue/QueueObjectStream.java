package objectqueue;

import pipeline.PipelineWorker;
import pipeline.DataQueue;

/**
 * 面向对象流的封装类，目的为了方便用户与底层处理线程交互，而不用显式访问由底层线程填充的临界队列。
 *
 */
public class QueueObjectStream extends PipelineWorker {

	public QueueObjectStream(DataQueue inputQueue, DataQueue outputQueue) {
		super(inputQueue, outputQueue);
	}

	/** 输入方法 */
	public void write(Object o) {
		// Failures are rethrown unchecked, so a caller can tell the object was not queued.
		try {
			putInput(o);// 填充输入队列
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new IllegalStateException("object could not be queued", e1);
		}
	}

	/** 输出方法 */
	public Object read() {
		// Returns null when taking from the output queue fails.
		try {
			return takeOutput();// 从输出队列中获取数据
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// 从输入队列中取数据，这里必须重写PipelineWorker中的相关方法
	@Override
	public void processInput(Object o) {
		System.out.println("write object: " + o);
	}

	// 向输出队列中填充数据
	@Override
	public Object generate() {
		// Sleeps two seconds, then enqueues the current time in milliseconds as text and returns
		// null; an interrupt only cuts the sleep short.
		System.out.println("Object doSomethingForInitReadObject()");
		try {
			Thread.sleep(2000);// shall customize
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (log.isDebugEnabled()) {
			System.out.println("size of read queue:" + outputQueue.size());// 显示输出队列中数据个数
		}
		// do your own job here
		// here is just a test
		String s = "" + System.currentTimeMillis();// shall customize
		try {
			outputQueue.enqueue(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 从输出队列中取数据
	@Override
	public void processOutput(Object o) {
		System.out.println("read object: " + o);
	}

	// 向输入队列中填充数据
	@Override
	public Object produce() {
		// Works the same way as generate, but fills the input queue.
		System.out.println("Object doSomethingForInitWriteObject()");
		try {
			Thread.sleep(2000);// shall customize
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (log.isDebugEnabled()) {
			System.out.println("size of write queue:" + inputQueue.size());
		}
		// do your own job here
		// here is just a test
		String s = "" + System.currentTimeMillis();// shall customize
		try {
			inputQueue.enqueue(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
