/*
 * Base for a pipeline stage that owns an input and an output DataQueue and can run up to four
 * background loops. The input and output loops poll their queue every 500 ms while it is empty,
 * then dequeue and pass each item to processInput or processOutput. The generate and produce loops
 * call their abstract method repeatedly without pausing and discard its result. Each loop runs
 * until halt clears its volatile flag; the current iteration finishes first. Stopping drops the
 * thread reference, so a later start creates a new thread.
 */
package pipeline;

import app.logging.LogConfig;
import org.apache.log4j.Logger;

public abstract class PipelineWorker {
	
	protected DataQueue inputQueue;
	protected DataQueue outputQueue;
	protected Logger log = null;
	private ProduceThread produceThread;
	private GenerateThread generateThread;
	private OutputThread outputThread;
	private InputThread inputThread;

	public PipelineWorker(DataQueue inputQueue, DataQueue outputQueue) {
		log = LogConfig.getLogger(PipelineWorker.class);
		this.inputQueue = inputQueue;
		this.outputQueue = outputQueue;
	}

	public void putInput(Object input) throws Exception {
		inputQueue.enqueue(input);
	}

	public Object takeInput() throws Exception {
		return inputQueue.dequeue();
	}

	public void putOutput(Object output) throws Exception {
		outputQueue.enqueue(output);
	}

	public Object takeOutput() throws Exception {
	  return outputQueue.dequeue();
	}

	/**
	 * 启动处理输入队列数据的线程
	 */
	public void startInputThread() {
		// Calling start again while the thread is alive does nothing.
		if(inputThread==null) {
			inputThread=new InputThread();
		}
		if(!inputThread.isAlive()) {
			inputThread.start();
		}
	}

	/**
	 * 停止处理输入队列数据的线程
	 */
	public void stopInputThread() {
		if(inputThread!=null) {
			inputThread.halt();
			// Clearing the reference lets the next start build a new Thread, since a Thread object
			// can only be started once.
			inputThread=null;
		}
	}

	/**
	 * 启动处理输出队列数据的线程
	 */
	public void startOutputThread() {
		if(outputThread==null) {
			outputThread=new OutputThread();
		}
		if(!outputThread.isAlive()) {
			outputThread.start();
		}
	}

	/**
	 * 停止处理输出队列数据的线程
	 */
	public void stopOutputThread() {
		if(outputThread!=null) {
			outputThread.halt();
			outputThread=null;
		}
	}

	/**
	 * 启动循环调用 generate() 的线程
	 */
	public void startGenerateThread() {
		if(generateThread==null) {
			generateThread=new GenerateThread();
		}
		if(!generateThread.isAlive()) {
			generateThread.start();
		}
	}

	/**
	 * 停止循环调用 generate() 的线程
	 */
	public void stopGenerateThread() {
		if(generateThread!=null) {
			generateThread.halt();
			generateThread=null;
		}
	}

	/**
	 * 启动循环调用 produce() 的线程
	 */
	public void startProduceThread() {
		if(produceThread==null) {
			produceThread=new ProduceThread();
		}
		if(!produceThread.isAlive()) {
			produceThread.start();
		}
	}

	/**
	 * 停止循环调用 produce() 的线程
	 */
	public void stopProduceThread() {
		if(produceThread!=null) {
			produceThread.halt();
			produceThread=null;
		}
	}

	abstract public void processInput(Object input);

	abstract public Object generate();

	abstract public void processOutput(Object output);
	
	abstract public Object produce();

	public DataQueue getOutputQueue() {
		return outputQueue;
	}

	public DataQueue getInputQueue() {
		return inputQueue;
	}

	public void setOutputQueue(DataQueue outputQueue) {
		this.outputQueue = outputQueue;
	}

	public void setInputQueue(DataQueue inputQueue) {
		this.inputQueue = inputQueue;
	}

	/**
	 * 循环调用 produce() 的线程
	 */
	class ProduceThread extends Thread{
		private volatile boolean running = false;
		public ProduceThread() {
			running=true;
		}
		public void halt() {
			running=false;
		}
		/**
		 * Exceptions from produce are logged and the loop goes on; an Error ends the thread.
		 */
		public void run() {
			while(running) {
				try {
					try {
						produce();
					} catch (Exception e) {
						log.error("call error!!!", e);
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}

	/**
	 * 循环调用 generate() 的线程
	 */
	class GenerateThread extends Thread{
		private volatile boolean running = false;
		public GenerateThread() {
			running=true;
		}
		public void halt() {
			running=false;
		}
		public void run() {
			while(running) {
				try {
					try {
						generate();
					} catch (Exception e) {
						log.error("call error!!!", e);
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}
	}

	/**
	 * 从输出队列取数据并处理的线程
	 */
	class OutputThread extends Thread{
		private volatile boolean running = false;
		public OutputThread() {
			running=true;
		}
		public void halt() {
			running=false;
		}
		public void run() {
			while(running) {
				try {
					// Sleeping while the queue is empty keeps the loop from spinning. An interrupt
					// during the sleep is caught by the outer handler and logged.
					if(outputQueue.isQueueEmpty()) {
						Thread.sleep(500);
					}else {
						try {
							// If another consumer empties the queue between the check and this
							// dequeue, the EmptyQueueException is caught and logged below, and
							// polling continues.
							Object output=outputQueue.dequeue();
							/**
							 * 输出数据
							 */
							processOutput(output);
						}catch(Exception e) {
							log.error("call error!!!", e);
						}
					}
				} catch (Exception e) {
					log.error("", e);
				} 
			}
		}
	}

	/**
	 * 从输入队列取数据并处理的线程
	 */
	class InputThread extends Thread{
		private volatile boolean running = false;
		public InputThread() {
			running=true;
		}
		public void halt() {
			running=false;
		}
		public void run() {
			while(running) {
				try {
					// Same polling pattern as the output loop, on inputQueue and processInput; the
					// queue field is read again on each pass.
					if(inputQueue.isQueueEmpty()) {
						Thread.sleep(500);
					}else {
						try {
							Object input=inputQueue.dequeue();
							/**
							 * 处理输入数据
							 */
							processInput(input);

						}catch(Exception e) {
							log.error("call error!!!", e);
						}
					}
				} catch (Exception e) {
					log.error("", e);
				} 
			}
		}
	}
}
