package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.client.objectstorage.IndelibleObject;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Redeclares getNext, setFinished, the counters and open/close from FileOperationQueueReader, so
 * one implementation serves both views.
 */
public interface FileOperationQueue extends FileOperationQueueReader, IndelibleObject
{
	public abstract BackupItem getNext(
			PauserControlleeIF controllingThread) throws AbortedException,
			IOException;

	public abstract BackupItem peekForward(long itemsToSkip) throws IOException;
	
	public abstract void setFinished();

	/**
	 * Roots are addressed by rootNum, the same number passed to addFile, addDirectory and
	 * getItemByPath.
	 */
	public abstract BackupItemDirectory getRoot(int rootNum);

	public abstract int getNumRoots();

	public abstract BackupItemDirectory [] getRoots();
	
	public abstract int getNumQueuedObjects();

	public abstract boolean addFile(int rootNum, FilePath destPath,
			BackupItemOperation operation) throws IOException;

	/**
	 * Same as the three-argument form, plus a map of properties to store on the file item.
	 */
	public abstract boolean addFile(int rootNum, FilePath destPath,
			BackupItemOperation operation, Map<String, Serializable> propertiesToAdd) throws IOException;
	
	public abstract boolean addDirectory(int rootNum, FilePath destPath,
			BackupItemOperation operation) throws IOException;

	/**
	 * Declares AbortedException, so the wait can end through the given pauser instead of returning
	 * normally.
	 */
	public abstract void waitForQueueUnstall(
			PauserControlleeIF controllingThread) throws AbortedException;

	public abstract void waitForStart(PauserControlleeIF controllingThread) throws AbortedException;
	
	public abstract BackupItem getItemByPath(int rootNum, FilePath filePath,
			boolean isFile, boolean add, boolean mustBeModifiable) throws IOException;
	
    public abstract BackupItem getItemAtQueueOffset(long curQueueOffset) throws IOException;

    public long getTotalItemsInQueue() throws IOException;
    
    public long getCurQueueOffset() throws IOException;

	public boolean isFinished();

	public abstract int getStallMark();

	/**
	 * Set the stall mark, which will cause the queue to stall when the item at that mark is read
	 * @param stallMark
	 */
	public abstract void setStallMark(int stallMark);

	public abstract int getStartMark();
	
	/**
	 * Set the start mark, which prevents the queue from returning any itms before that mark until waitForStart is called
	 * @param startMark
	 */
	public abstract void setStartMark(int startMark);

	public abstract ObjectID getOID();

	public abstract User getOwner();

	public abstract void setOwner(User owner);

	public abstract long getCacheHits();

	public abstract long getCacheMisses();

	public abstract long getTotalObjectsAdded();

	/**
	 * Property values must be Serializable; listPropertyNames gives the names that are set.
	 */
	public Serializable getProperty(String propertyName);

	public void setProperty(String propertyName, Serializable propertyValue);

	public void removeProperty(String propertyName);

	public String[] listPropertyNames();
	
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
