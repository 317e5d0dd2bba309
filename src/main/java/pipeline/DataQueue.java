/*
 * A FIFO queue contract with empty test, clear, size, enqueue and dequeue.
 */
package pipeline;

public interface DataQueue
{
	public boolean isQueueEmpty();

	public void clear();

	public void enqueue(Object o) throws Exception;

	public Object dequeue() throws Exception;
	public int size();
	
}
