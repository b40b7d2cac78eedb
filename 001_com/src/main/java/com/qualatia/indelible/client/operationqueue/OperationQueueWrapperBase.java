/*
 * Forwards each FileOperationQueue call straight to a wrapped queue, so a subclass can override
 * only the calls it needs to change and keep pass-through behaviour for the rest. Items, roots,
 * start and stall marks, properties, owner and open state all live in the wrapped queue. This
 * object holds only the reference to that queue and a logger. Reads and writes made through the
 * wrapper are therefore seen by anyone else holding the same wrapped queue, and the reverse is
 * also true.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public class OperationQueueWrapperBase implements FileOperationQueue
{
	/**
	 * Every forwarding method delegates to this queue. Nothing here checks it for null, so a null
	 * given to the constructor first shows up as a NullPointerException on the first forwarded
	 * call.
	 */
	protected FileOperationQueue baseQueue;
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own class name
	 * rather than this base class.
	 */
	protected Logger logger;
	
	
	/**
	 * Stores the given queue reference as it is and does nothing else to it.
	 */
	public OperationQueueWrapperBase(FileOperationQueue baseQueue)
	{
		this.baseQueue = baseQueue;
		logger = Logger.getLogger(getClass());
	}
	
	public boolean addDirectory(int rootNum, FilePath pathname,
			BackupItemOperation operation) throws IOException
	{
		return baseQueue.addDirectory(rootNum, pathname, operation);
	}

	public boolean addFile(int rootNum, FilePath pathname,
			BackupItemOperation operation) throws IOException
	{
		return baseQueue.addFile(rootNum, pathname, operation);
	}

	public boolean addFile(int rootNum, FilePath pathname,
			BackupItemOperation operation, Map<String, Serializable> properties)
			throws IOException
	{
		return baseQueue.addFile(rootNum, pathname, operation, properties);
	}

	public long getCacheHits()
	{
		return baseQueue.getCacheHits();
	}

	public long getCacheMisses()
	{
		return baseQueue.getCacheMisses();
	}

	/**
	 * All three creation flags are passed through untouched, so the wrapped queue alone decides
	 * whether missing path parts or directories are created and listed.
	 */
	public BackupItem getItemByPath(int rootNum, FilePath pathname,
			boolean createPath, boolean createDirectory,
			boolean addNewItemsToList) throws IOException
	{
		return baseQueue.getItemByPath(rootNum, pathname, createPath, createDirectory, addNewItemsToList);
	}

	/**
	 * The pauser is handed on so that pause and abort requests reach the wrapped queue's wait. An
	 * AbortedException or IOException from it reaches the caller unchanged.
	 */
	public BackupItem getNext(PauserControlleeIF pauser) throws AbortedException,
			IOException
	{
		return baseQueue.getNext(pauser);
	}

	public int getNumQueuedObjects()
	{
		return baseQueue.getNumQueuedObjects();
	}

	public ObjectID getOID()
	{
		return baseQueue.getOID();
	}

	public User getOwner()
	{
		return baseQueue.getOwner();
	}

	public BackupItemDirectory getRoot(int rootNum)
	{
		return baseQueue.getRoot(rootNum);
	}

	public int getNumRoots()
	{
		return baseQueue.getNumRoots();
	}

	public BackupItemDirectory[] getRoots()
	{
		return baseQueue.getRoots();
	}

	public int getStallMark()
	{
		return baseQueue.getStallMark();
	}

	public int getStartMark()
	{
		return baseQueue.getStartMark();
	}

	public long getTotalObjectsAdded()
	{
		return baseQueue.getTotalObjectsAdded();
	}

	public boolean isFinished()
	{
		return baseQueue.isFinished();
	}

	public void setFinished()
	{
		baseQueue.setFinished();
	}

	public void setOwner(User newOwner)
	{
		baseQueue.setOwner(newOwner);
	}

	public void setStallMark(int stallMark)
	{
		baseQueue.setStallMark(stallMark);
	}

	public void setStartMark(int startMark)
	{
		baseQueue.setStartMark(startMark);
	}

	public void waitForQueueUnstall(PauserControlleeIF pauser) throws AbortedException
	{
		baseQueue.waitForQueueUnstall(pauser);
	}

	public void waitForStart(PauserControlleeIF pauser) throws AbortedException
	{
		baseQueue.waitForStart(pauser);
	}

	public BackupItem peekForward(long itemsToSkip) throws IOException
	{
		return baseQueue.peekForward(itemsToSkip);
	}
	
	/**
	 * Gives callers the layer underneath. On nested wrappers, repeated calls peel them off one
	 * level at a time.
	 */
	public FileOperationQueue getBaseQueue()
	{
		return baseQueue;
	}

	public Serializable getProperty(String propertyName)
	{
		return baseQueue.getProperty(propertyName);
	}

	public void removeProperty(String propertyName)
	{
		baseQueue.removeProperty(propertyName);
	}

	public void setProperty(String propertyName, Serializable property)
	{
		baseQueue.setProperty(propertyName, property);
	}

	public String[] listPropertyNames()
	{
		return baseQueue.listPropertyNames();
	}

	/**
	 * Closing the wrapper closes the wrapped queue itself, so every other holder of that queue
	 * sees it closed too.
	 */
	public void close() throws IOException
	{
		baseQueue.close();
	}

	public boolean isOpen()
	{
		return baseQueue.isOpen();
	}

	public void open() throws IOException
	{
		baseQueue.open();
	}

	/**
	 * Repeats the constructor's logger lookup, so the field can be refreshed from the current
	 * runtime class without building a new wrapper.
	 */
	public void setLogger()
	{
		logger = Logger.getLogger(getClass());
	}

	@Override
	public BackupItem getItemAtQueueOffset(long queueOffset)
			throws IOException
	{
		return baseQueue.getItemAtQueueOffset(queueOffset);
	}

	@Override
	public long getTotalItemsInQueue()
			throws IOException
	{
		return baseQueue.getTotalItemsInQueue();
	}

	@Override
	public long getCurQueueOffset()
			throws IOException
	{
		return baseQueue.getCurQueueOffset();
	}
	
	
}
