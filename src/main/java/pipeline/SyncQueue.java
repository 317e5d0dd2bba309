/*
 * A Vector-backed FIFO queue. Items are appended at the end and removed from index 0, and enqueue,
 * dequeue, peek, clear and the empty test lock the instance. getInstance returns one shared queue.
 */
package pipeline;

import java.util.Vector;

public class SyncQueue extends Vector implements DataQueue
{
	public static SyncQueue getInstance()
	{
		// The holder class creates INSTANCE when getInstance first loads it, so every call returns
		// the same queue.
		return QueueHolder.INSTANCE;
	}
	public synchronized boolean isQueueEmpty()
	{
		return super.isEmpty();
	}
	@Override
	public synchronized void clear()
	{
		super.removeAllElements();
	}
	public synchronized void enqueue(Object o) throws Exception
	{
		super.addElement(o);
	}
	public synchronized Object dequeue() throws Exception
	{
		// An empty queue throws EmptyQueueException rather than returning null; removing index 0
		// shifts every remaining element down by one.
		if (isQueueEmpty()) throw new EmptyQueueException();
		Object o = super.elementAt(0);
		super.removeElementAt(0);
		return o;
	}

	public synchronized Object peek()
	{
	     if (isQueueEmpty()) 
	     {
	         throw new EmptyQueueException();
	     }
	     return super.elementAt(0);
	}

	public  int positionOf(Object obj) {
		return super.indexOf(obj);
	}

	@Override
	public int size()
	{
		return super.size();
	}
	
	private static class QueueHolder
	{
		public static final SyncQueue INSTANCE = new SyncQueue();
	}
}
