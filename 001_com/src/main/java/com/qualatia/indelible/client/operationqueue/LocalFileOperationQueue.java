/*
 * Buffers backup items found during an inventory pass and hands them to consumer threads in queue
 * order. Producers call addFile or addDirectory, which record the item through the
 * InventoryManager and push its ID onto the Queue. getNext pops an ID and resolves it back to an
 * item through a CachableObjectHandle over the inventory. All coordination uses this object's
 * monitor: startMark holds reads back until more than that many items are queued or setFinished is
 * called, and a positive stallMark makes adds return false once the queue grows past it. The
 * inventory and queue are transient, so init or open must run before use.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.client.objectstorage.IndelibleObject;
import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.QueueID;
import com.qualatia.util.FilePath;
import com.qualatia.util.SimpleImmutableEntry;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.objectcache.CachableObjectHandle;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is an implementation of FileOperationQueue using local storage to collect files while they
 * are being inventoried
 */
public class LocalFileOperationQueue extends SimpleIndelibleObject implements Serializable, FileOperationQueueReader, FileOperationQueue
{
	private static final long serialVersionUID = -4087065738403226557L;
	/**
	 * Set only by setFinished; once it is true and the queue is empty, the timed getNext throws
	 * QueueEmptyException instead of waiting.
	 */
	boolean finished = false;
	/**
	 * Stays false until the queue first exceeds startMark or setFinished runs; while false, the
	 * timed getNext waits before reading.
	 */
	boolean retrievalsStarted = false;
	/**
	 * Set by isQueueStalled when an add is refused; getNext clears it and notifies once the size
	 * drops below startMark.
	 */
	boolean queueStalled = false;
	/**
	 * Both are reset to 0 by init; a stallMark of 0 or less disables stalling, and a startMark of
	 * 0 lets the first add start retrievals (size 1 > 0).
	 */
	int startMark, stallMark;
	/**
	 * Counts successful queueItem calls; getTotalObjectsAdded raises it to the queue size when
	 * that is larger.
	 */
	long totalObjectsAdded = 0;
	/**
	 * Both handles are created only when the backing object is an IndelibleObject or FileQueue;
	 * they are serialized and used by open, getQueueID and getInventoryID.
	 */
	protected IndelibleObjectHandle<Inventory> inventoryHandle;
	protected IndelibleObjectHandle<FileQueue> queueHandle;
	/**
	 * Not serialized; rebuilt by init, or by open after deserialization.
	 */
	transient InventoryManager inventory;
	transient Queue queue;
	transient boolean open;
	
	/**
	 * Uses an in-memory inventory and queue; exceptions from init are only logged, so the object
	 * can be left without an open inventory or queue.
	 */
	public LocalFileOperationQueue()
	{
		this.oid = null;
		try
		{
			init(new MemoryInventory(), new MemoryQueue());
		} 
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} 
		catch (CorruptedFileException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	
	public LocalFileOperationQueue(FileOperationQueueID oid, Inventory backingInventory, Queue queue) throws IOException, CorruptedFileException
	{
		super();
		this.oid = oid;
		setLogger();
		init(backingInventory, queue);
	}

	/**
	 * Both stores are opened before they are wrapped, so the InventoryManager is built over an
	 * open inventory.
	 */
	void init(Inventory backingInventory, Queue queue) throws IOException, CorruptedFileException
	{
		backingInventory.open();
		queue.open();
		setLogger();
		this.queue = queue;
		
		startMark = 0;
		stallMark = 0;
		this.inventory = new InventoryManager(backingInventory, logger);
		if (backingInventory instanceof IndelibleObject)
			inventoryHandle = new IndelibleObjectHandle<Inventory>(backingInventory);
		if (this.queue instanceof FileQueue)
			queueHandle = new IndelibleObjectHandle<FileQueue>((FileQueue)this.queue);
		open = true;
	}
	
	/**
	 * Restores only the serialized fields and the logger; the transient inventory and queue stay
	 * null until open is called.
	 */
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException, CorruptedFileException
	{
		in.defaultReadObject();
		setLogger();
	}
	
	/**
	 * Returns once the queue holds at least startMark items or setFinished runs, polling each
	 * second so pause and abort are checked; interrupts are ignored. With startMark 100 it returns
	 * at the 100th item.
	 */
	public synchronized void waitForStart(PauserControlleeIF pauser)  throws AbortedException
	{
		while(queue.getQueueSize() < startMark && !finished)
		{
			try 
			{
				wait(1000);
			} catch (InterruptedException e) 
			{
			}
			pauser.checkPauseAndAbort();
		}
	}
	
	/*
	 * This version blocks until an item is available, returning null once the queue is finished and empty
	 */
	public synchronized BackupItem getNext(PauserControlleeIF pauser) throws AbortedException, IOException
	{
		BackupItem returnItem;
		try {
			while ((returnItem = getNext(1000)) == null)
			{
				pauser.checkPauseAndAbort();
			}
		} catch (QueueEmptyException e) {
			return null;
		}
		return returnItem;
	}
	
	/* 
	 * This version waits at most msToWait for an item - it returns null if none is available
	 */
	public synchronized LocalBackupItem getNext(long msToWait) throws IOException, QueueEmptyException
	{
		if (queue.getQueueSize() == 0 || retrievalsStarted == false)
		{
			if (queue.getQueueSize() == 0 && finished)
				throw new QueueEmptyException();
			try 
			{
				wait(msToWait);
			} catch (InterruptedException e) 
			{
				logger.error(new ErrorLogMessage("getNext got interrupted exception"), e);
			}
		}
		
		if (queue.getQueueSize() == 0)
			return null;
		// The read offset is taken before the pop so the item records the position it was read
		// from.
		long queuePosition = queue.getQueueReadOffset();
		

		Long returnItemID = queue.popQueue();
		CachableObjectHandle<Long, LocalBackupItem> returnItemHandle = new CachableObjectHandle<Long, LocalBackupItem>(returnItemID, inventory);
		LocalBackupItem returnItem = returnItemHandle.getCachableObject();
		if (returnItem != null)
			returnItem.setQueuePosition(queuePosition);
		// Wakes producers in waitForQueueUnstall early; the test uses startMark, not stallMark.
		if (queueStalled && queue.getQueueSize() < startMark)
		{
			queueStalled = false;
			notifyAll();
		}
		return returnItem;
	}
	
	/**
	 * Also marks retrievals started, so consumers stop holding for startMark, and wakes every
	 * waiting thread.
	 */
	public synchronized void setFinished()
	{
		finished = true;
		retrievalsStarted = true;
		notifyAll();
	}
	
	public BackupItemDirectory getRoot(int rootNum)
	{
		return (BackupItemDirectory) (inventory.getRoot(rootNum));
	}
	
	public int getNumRoots()
	{
		return inventory.getNumRoots();
	}
	
	public BackupItemDirectory [] getRoots()
	{
		return (BackupItemDirectory[])inventory.getRoots();
	}

	public synchronized int getNumQueuedObjects()
	{
		return (int) queue.getQueueSize();
	}
	
	public synchronized boolean addFile(int rootNum, FilePath pathname, BackupItemOperation operation) throws IOException
	{
		return addFile(rootNum, pathname, operation, null);
	}
	
	/**
	 * When stalled, nothing is recorded in the inventory and false is returned. Properties are
	 * copied into an array of immutable entries; if the inventory returns no new item, nothing is
	 * queued and the result is still true.
	 */
	public synchronized boolean addFile(int rootNum, FilePath pathname, BackupItemOperation operation, Map<String, Serializable> properties) throws IOException
	{
		if (isQueueStalled())
			return false;
		BackupItem newItem = null;
		if (properties != null)
		{
			SimpleImmutableEntry<String, Serializable> [] propertyEntries = (SimpleImmutableEntry<String, Serializable> [])new SimpleImmutableEntry[properties.size()];
			int entryNum = 0;
			for (Map.Entry<String, Serializable>curEntry:properties.entrySet())
			{
				propertyEntries[entryNum] = new SimpleImmutableEntry<String, Serializable>(curEntry);
				entryNum++;
			}
			newItem = inventory.addFile(rootNum, pathname, operation, queue, propertyEntries);
		}
		else
			newItem = inventory.addFile(rootNum, pathname, operation, queue);
		
		boolean returnVal = true;
		if (newItem != null)
			returnVal = queueItem(newItem);
		return returnVal;
	}

	public synchronized boolean addDirectory(int rootNum, FilePath pathname, BackupItemOperation operation) throws IOException
	{
		if (isQueueStalled())
			return false;
		BackupItemDirectory newItem = (BackupItemDirectory)inventory.addDirectory(rootNum, pathname, operation, queue);
		boolean returnVal = true;
		if (newItem != null)
			returnVal = queueItem(newItem);
		return returnVal;
	}
	
	/**
	 * With startMark 2, the first two adds notify no one; the third makes the size 3 > 2, wakes
	 * waiters and sets retrievalsStarted, after which every add notifies.
	 */
	protected synchronized boolean queueItem(BackupItem itemToQueue) throws IOException
	{
		if (isQueueStalled())
			return false;
		queue.addItemToQueue(itemToQueue.getIDObject());
		if (retrievalsStarted || queue.getQueueSize() > startMark)
		{
			notifyAll();
			if (!retrievalsStarted && queue.getQueueSize() > startMark)
				retrievalsStarted = true;
		}
		totalObjectsAdded++;
		return true;
	}
	
	/**
	 * Not synchronized itself and called from synchronized methods. With stallMark 1000 the 1001st
	 * queued item stalls; this method only sets queueStalled, never clears it.
	 */
	protected boolean isQueueStalled()
	{
		if (stallMark > 0)
		{
			if (queue.getQueueSize() > stallMark)
			{
				queueStalled = true;
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns at once when stalling is disabled; otherwise polls each second, or sooner on a
	 * notify, until the size is back at or below stallMark.
	 */
	public synchronized void waitForQueueUnstall(PauserControlleeIF pauser)  throws AbortedException
	{
		if (stallMark <= 0)
			return;
		while(queue.getQueueSize() > stallMark)
		{
			try 
			{
				wait(1000);
			} catch (InterruptedException e) 
			{
				logger.error(new ErrorLogMessage("doNotify got interrupted exception"), e);
			}
			pauser.checkPauseAndAbort();
		}
	}
	
	public BackupItem getItemByPath(int rootNum, FilePath pathname, boolean createPath, boolean createDirectory, boolean addNewItemsToList) throws IOException
	{
		return inventory.getItemByPath(rootNum, pathname, createPath, createDirectory, addNewItemsToList, queue);
	}

	/**
	 * An ID of 0 or less means no item. MemoryQueue throws UnsupportedOperationException from
	 * itemAtIndex, so this needs a random-access queue.
	 */
	public BackupItem getItemAtQueueOffset(long queueOffset) throws IOException
	{
		long objectID = queue.itemAtIndex(queueOffset);
		BackupItem returnItem = null;
		if (objectID > 0)
			returnItem = inventory.getObjectByID(Long.valueOf(objectID));
		return returnItem;
	}
	public long getTotalItemsInQueue() throws IOException
	{
		return queue.getTotalItemsInQueue();
	}

	/**
	 * A MemoryQueue always reports 0 here.
	 */
	public long getCurQueueOffset() throws IOException
	{
		return queue.getQueueReadOffset();
	}

	public boolean isFinished()
	{
		return finished;
	}

	public int getStallMark()
	{
		return stallMark;
	}

	public void setStallMark(int stallMark)
	{
		this.stallMark = stallMark;
	}

	public int getStartMark()
	{
		return startMark;
	}

	public void setStartMark(int startMark)
	{
		this.startMark = startMark;
	}
	
	public long getCacheHits()
	{
		return inventory.getCacheHits();
	}
	
	public long getCacheMisses()
	{
		return inventory.getCacheMisses();
	}

	/**
	 * Not synchronized; the result is never lower than the current queue size.
	 */
	public long getTotalObjectsAdded()
	{
		if (queue != null)
		{
			if (queue.getQueueSize() > totalObjectsAdded)
				totalObjectsAdded = queue.getQueueSize();
		}
		return this.totalObjectsAdded;
	}

	public InventoryManager getInventory()
	{
		return inventory;
	}

	public Queue getQueue()
	{
		return queue;
	}

	/**
	 * Looks ahead without removing the item or setting its queue position, and without taking the
	 * monitor.
	 */
	public BackupItem peekForward(long itemsToSkip)
			throws IOException
	{
		Long returnItemID = queue.peekQueue(itemsToSkip);
		if (returnItemID == null)
			return null;
		CachableObjectHandle<Long, LocalBackupItem> returnItemHandle = new CachableObjectHandle<Long, LocalBackupItem>(returnItemID, inventory);
		LocalBackupItem returnItem = returnItemHandle.getCachableObject();
		return returnItem;
	}

	public void open() throws IOException
	{
		// Reopens from the persisted handles. The backing inventory must be a FileInventory; a queue
		// kept in memory is open from its creation.
		if (queueHandle == null)
		{
			open = true;
			return;
		}
		// inventoryHandle must be non-null whenever queueHandle is, and must resolve to a
		// FileInventory or the cast fails.
		Inventory backingInventory = (FileInventory) inventoryHandle.getObject();
		try
		{
			backingInventory.open();
		} catch (CorruptedFileException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			// Corruption is surfaced to callers as an IOException.
			throw new IOException("Backing inventory is corrupted");
		}
		queue = queueHandle.getObject();
		this.inventory = new InventoryManager(backingInventory, logger);
		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}

	/**
	 * The open flag makes repeated close calls do nothing.
	 */
	public void close() throws IOException
	{
		if (open)
		{
			inventory.close();
			queue.close();
			open = false;
		}
	}
	/**
	 * queueHandle is set only for FileQueue-backed queues, so this needs such a queue.
	 */
	@Override
	public QueueID getQueueID()
	{
		return (QueueID) queueHandle.getOID();
	}
	@Override
	public InventoryID getInventoryID()
	{
		return (InventoryID) inventoryHandle.getOID();
	}
}
