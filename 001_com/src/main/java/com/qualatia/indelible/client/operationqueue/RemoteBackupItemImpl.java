/*
 * Exposes one LocalBackupItem over RMI by passing each call straight to it, so property, operation
 * and path changes act on the local item and its IOExceptions reach the caller. Items it returns,
 * a child or a parent, are wrapped anew on each call, so two calls for the same item give distinct
 * remote objects.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Server-side RMI wrapper around a LocalBackupItem. Items it hands out are wrapped in new remote
 * objects, directories as RemoteBackupItemDirectoryImpl.
 */
public class RemoteBackupItemImpl extends IndelibleUnicastRemoteObject implements RemoteBackupItem
{
	private static final long serialVersionUID = -3907262934380531127L;
	/**
	 * Package-private, so other classes of this package can reach the wrapped item without going
	 * through getLocalItem.
	 */
	LocalBackupItem localItem;

	public RemoteBackupItemImpl(LocalBackupItem localItem) throws RemoteException
	{
		super();
		this.localItem = localItem;
	}

	/**
	 * Null for a null item.
	 */
	static RemoteBackupItem wrap(LocalBackupItem localItem) throws RemoteException
	{
		// The runtime type chooses the wrapper. A LocalBackupItemDirectory gets the directory
		// remote object so callers can reach its directory methods; anything else gets this plain
		// wrapper.
		if (localItem == null)
			return null;
		if (localItem instanceof LocalBackupItemDirectory)
			return new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory) localItem);
		return new RemoteBackupItemImpl(localItem);
	}

	public LocalBackupItem getLocalItem()
	{
		return localItem;
	}

	public Object getIDObject() throws RemoteException
	{
		return localItem.getIDObject();
	}

	public String getName() throws RemoteException
	{
		return localItem.getName();
	}

	public RemoteBackupItemDirectory getParent() throws RemoteException
	{
		// A root has no parent and gives null. Otherwise the cast needs the parent to be a
		// LocalBackupItemDirectory.
		BackupItemDirectory parent = localItem.getParent();
		if (parent == null)
			return null;
		return new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory) parent);
	}

	public BackupItemOperation getOperation() throws RemoteException
	{
		return localItem.getOperation();
	}

	public void setOperation(BackupItemOperation operation) throws RemoteException
	{
		localItem.setOperation(operation);
	}

	public int getRootNum() throws RemoteException
	{
		return localItem.getRootNum();
	}

	public FilePath getFilePath() throws RemoteException
	{
		return localItem.getFilePath();
	}

	public String getAbsolutePath() throws RemoteException
	{
		return localItem.getAbsolutePath();
	}

	public FilePath getBackupPartialPath() throws RemoteException
	{
		return localItem.getBackupPartialPath();
	}

	public RemoteBackupItem getChild(String name) throws IOException, RemoteException
	{
		// A missing child comes back as null through wrap, so the caller gets null rather than an
		// exception.
		return wrap(localItem.getChild(name));
	}

	public boolean isDirectory() throws RemoteException
	{
		return localItem.isDirectory();
	}

	public boolean isFile() throws RemoteException
	{
		return localItem.isFile();
	}

	public boolean exists() throws RemoteException
	{
		return localItem.exists();
	}

	public boolean isMountPoint() throws RemoteException
	{
		return localItem.isMountPoint();
	}

	public long lastModified() throws RemoteException
	{
		return localItem.lastModified();
	}

	public long length() throws RemoteException
	{
		return localItem.length();
	}

	public String[] list() throws IOException, RemoteException
	{
		// Forwarded as is, so for a file item the result is whatever the local item's list gives.
		return localItem.list();
	}

	public long totalLength() throws RemoteException
	{
		return localItem.totalLength();
	}

	public void finished() throws RemoteException
	{
		localItem.finished();
	}

	public Serializable getProperty(String propertyName) throws IOException, RemoteException
	{
		return localItem.getProperty(propertyName);
	}

	public void removeProperty(String propertyName) throws IOException, RemoteException
	{
		localItem.removeProperty(propertyName);
	}

	public void setProperty(String propertyName, Serializable property) throws IOException, RemoteException
	{
		localItem.setProperty(propertyName, property);
	}

	public String[] getPropertyNames() throws IOException, RemoteException
	{
		return localItem.getPropertyNames();
	}

	public long getQueuePosition() throws RemoteException
	{
		return localItem.getQueuePosition();
	}
}
