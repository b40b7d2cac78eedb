package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

/**
 * Subset of FileOperationQueue for consumers. It still includes setFinished, so a holder of this
 * view can mark the queue finished.
 */
public interface FileOperationQueueReader
{
    
	public abstract BackupItem getNext(
			PauserControlleeIF controllingThread) throws AbortedException,
			IOException;

 	public abstract int getNumQueuedObjects();

	public abstract boolean isFinished();

	public abstract void setFinished();

	public abstract long getCacheHits();

	public abstract long getCacheMisses();

	public abstract long getTotalObjectsAdded();

	/**
	 * Opens a session with the underlying objectstorage system.  Most operations can be specified without opening the session.  
	 * @throws IOException
	 */
	public void open() throws IOException;
	
	public boolean isOpen();

	/**
	 * Closes a session with the underlying objectstorage system
	 * @throws IOException
	 */
	public void close() throws IOException;
}
