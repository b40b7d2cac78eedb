/*
 * Declares the RMI methods a client uses to fill, inspect and throttle a file operation queue kept
 * in another process. These cover adding files and directories by root number and path, looking
 * items up by path or queue offset, and reading roots, owner and properties. They also set the
 * start and stall marks that the wait methods block on. Every method lists RemoteException, as a
 * remote interface requires. The further methods the proxy calls, such as getNext and isFinished,
 * come from RemoteFileOperationQueueReader, which this extends.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * RMI view of a FileOperationQueue kept by the executor. Items come back as remote objects.
 */
public interface RemoteFileOperationQueue extends RemoteFileOperationQueueReader
{
	public boolean addDirectory(int rootNum, FilePath destPath, BackupItemOperation operation) throws IOException, RemoteException;

	public boolean addFile(int rootNum, FilePath destPath, BackupItemOperation operation) throws IOException, RemoteException;

	public boolean addFile(int rootNum, FilePath destPath, BackupItemOperation operation,
			Map<String, Serializable> propertiesToAdd) throws IOException, RemoteException;

	public long getCurQueueOffset() throws IOException, RemoteException;

	/**
	 * Returns the inventory type itself rather than a remote wrapper, so what the caller receives
	 * depends on how InventoryManager is passed over RMI.
	 */
	public InventoryManager getInventory() throws RemoteException;

	public RemoteBackupItem getItemAtQueueOffset(long queueOffset) throws IOException, RemoteException;

	public RemoteBackupItem getItemByPath(int rootNum, FilePath filePath, boolean createPath, boolean createDirectory,
			boolean addNewItemsToList) throws IOException, RemoteException;

	public int getNumRoots() throws RemoteException;

	public ObjectID getOID() throws RemoteException;

	public User getOwner() throws RemoteException;

	public void setOwner(User owner) throws RemoteException;

	public Serializable getProperty(String propertyName) throws RemoteException;

	public void setProperty(String propertyName, Serializable propertyValue) throws RemoteException;

	public void removeProperty(String propertyName) throws RemoteException;

	public String[] listPropertyNames() throws RemoteException;

	public RemoteBackupItemDirectory getRoot(int rootNum) throws RemoteException;

	public RemoteBackupItemDirectory[] getRoots() throws RemoteException;

	/**
	 * The stall and start marks are compared with the number of queued objects by the wait
	 * methods. In the proxy's loop, a stall mark of zero or less means no limit.
	 */
	public int getStallMark() throws RemoteException;

	public void setStallMark(int stallMark) throws RemoteException;

	public int getStartMark() throws RemoteException;

	public void setStartMark(int startMark) throws RemoteException;

	public long getTotalItemsInQueue() throws IOException, RemoteException;

	public RemoteBackupItem peekForward(long itemsToSkip) throws IOException, RemoteException;

	public void waitForQueueUnstall(PauserControlleeIF pauser) throws AbortedException, RemoteException;

	public void waitForStart(PauserControlleeIF pauser) throws AbortedException, RemoteException;
}
