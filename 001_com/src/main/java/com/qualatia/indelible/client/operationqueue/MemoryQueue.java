/*
 * Keeps item IDs in first-in, first-out order in an ArrayList, for use by LocalFileOperationQueue
 * without disk storage. open creates a fresh empty list, so reopening discards earlier contents,
 * and close drops the list. Random access is not supported: itemAtIndex and getTotalItemsInQueue
 * throw, and the read offset is always 0.
 */
package com.qualatia.indelible.client.operationqueue;

import java.io.IOException;
import java.util.ArrayList;

public class MemoryQueue implements Queue 
{
	private ArrayList<Long>queue;
	private boolean open;
	
	public synchronized void addItemToQueue(Long addObject) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		queue.add(addObject);
	}
	public synchronized long getQueueSize() 
	{
		return queue.size();
	}
	
	/**
	 * Removes the head; an empty list throws IndexOutOfBoundsException, so callers check
	 * getQueueSize first.
	 */
	public synchronized Long popQueue() throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		Long returnObject = queue.get(0);
		queue.remove(0);
		return returnObject;
	}
	@Override
	public boolean isTemporary() 
	{
		return true;
	}
	/**
	 * Index 0 is the head; skipping past the end gives null. Unlike the other queue operations it
	 * is not synchronized.
	 */
	public Long peekQueue(long itemsToSkip) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		if (itemsToSkip < queue.size())
			return queue.get((int) itemsToSkip);
		else
			return null;
	}

	@Override
	public void open() throws IOException 
	{
		open = true;
		queue = new ArrayList<Long>();
	}
	@Override
	public boolean isOpen() 
	{
		return open;
	}
	@Override
	public void close() throws IOException 
	{
		queue = null;
		open = false;
	}
	@Override
	public boolean supportsRandomAccess()
	{
		return false;
	}
	@Override
	public Long itemAtIndex(long index) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	@Override
	public long getTotalItemsInQueue()
	{
		throw new UnsupportedOperationException();
	}
	@Override
	public long getQueueReadOffset()
	{
		return 0;
	}
}
