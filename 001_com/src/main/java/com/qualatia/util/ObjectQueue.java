package com.qualatia.util;

import java.util.LinkedList;

/**
 * A queue between a producer and a consumer thread. With a maximum size, objects offered while it
 * is full are dropped and the consumer's next getObject() throws BuffersDroppedException once.
 * After close() the consumer drains what is left and then gets null.
 */
public class ObjectQueue<T>
{
	private final LinkedList<T> objects = new LinkedList<T>();
	private final int maxSize;
	private boolean closed = false;
	private boolean dropped = false;

	public ObjectQueue()
	{
		this(0);
	}

	/**
	 * @param maxSize most objects held at once, 0 for no limit
	 */
	public ObjectQueue(int maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * Returns false if the object was dropped because the queue is full or closed.
	 */
	public synchronized boolean putObject(T object)
	{
		if (closed)
			return false;
		if (maxSize > 0 && objects.size() >= maxSize)
		{
			dropped = true;
			notifyAll();
			return false;
		}
		objects.addLast(object);
		notifyAll();
		return true;
	}

	/**
	 * Waits for the next object. Returns null once the queue is closed and empty, or if the
	 * waiting thread is interrupted.
	 */
	public synchronized T getObject() throws BuffersDroppedException
	{
		while (objects.isEmpty() && !closed && !dropped)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
		if (dropped)
		{
			dropped = false;
			throw new BuffersDroppedException("Queue full, objects were dropped");
		}
		if (objects.isEmpty())
			return null;
		return objects.removeFirst();
	}

	public synchronized int size()
	{
		return objects.size();
	}

	public synchronized void close()
	{
		closed = true;
		notifyAll();
	}

	public synchronized boolean isClosed()
	{
		return closed;
	}
}
