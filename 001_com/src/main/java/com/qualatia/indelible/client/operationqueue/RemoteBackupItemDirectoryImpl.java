/*
 * This RMI server object exposes a local backup directory to remote callers. Every child it
 * creates or looks up is wrapped in a new remote object of the matching kind. It also records when
 * RMI reports that no remote references remain, so a local thread can block in
 * waitUntilUnreferenced until that point.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FilePath;
import com.qualatia.util.SimpleImmutableEntry;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.Unreferenced;

public class RemoteBackupItemDirectoryImpl extends RemoteBackupItemImpl
		implements RemoteBackupItemDirectory, Unreferenced
{
    private static final long serialVersionUID = 458926107598761282L;
    /**
     * This is the same object passed to the superclass, kept here with its directory type so that
     * directory calls need no cast.
     */
    LocalBackupItemDirectory localItemDirectory;
    /**
     * unreferenced sets this and nothing clears it, so once waiters are released they stay
     * released.
     */
    private boolean unreferenced;
    
	public RemoteBackupItemDirectoryImpl(
			LocalBackupItemDirectory localItemDirectory) throws RemoteException
	{
		super(localItemDirectory);
		this.localItemDirectory = localItemDirectory;
	}

	/**
	 * Called by RMI once no other process holds this directory any more.
	 */
	public synchronized void unreferenced()
	{
		unreferenced = true;
		notifyAll();
	}

	public synchronized void waitUntilUnreferenced() throws InterruptedException
	{
		// The loop guards against spurious wakeups. The notifyAll in unreferenced ends the wait,
		// and an interrupt ends it with an InterruptedException.
		while (!unreferenced)
			wait();
	}

	public RemoteBackupItem createChild(String nextFileName,
			BackupItemOperation inOperation) throws IOException, RemoteException
	{
		// Each call builds a new remote wrapper. The cast assumes the local directory returns a
		// LocalBackupItem, and a ClassCastException follows if it does not.
		return new RemoteBackupItemImpl((LocalBackupItem)localItemDirectory.createChild(nextFileName, inOperation));
	}

	public RemoteBackupItemDirectory createChildDirectory(String name,
			BackupItemOperation inOperation) throws IOException, RemoteException
	{
		return new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory)localItemDirectory.createChildDirectory(name, inOperation));
	}

	public RemoteBackupItem createChild(String nextFileName,
			BackupItemOperation inOperation, SimpleImmutableEntry<String, Serializable>[] initialProperties) throws IOException, RemoteException
	{
		return new RemoteBackupItemImpl((LocalBackupItem)localItemDirectory.createChild(nextFileName, inOperation, initialProperties));
	}

	public RemoteBackupItemDirectory createChildDirectory(String name,
			BackupItemOperation inOperation, SimpleImmutableEntry<String, Serializable>[] initialProperties)
			throws IOException, RemoteException
	{
		return new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory)localItemDirectory.createChildDirectory(name, inOperation, initialProperties));
	}
	
	@Override
	public RemoteBackupItem getChild(String childName) throws RemoteException
	{
		// The kind of the returned object follows the local child's runtime type. A directory
		// child becomes a remote directory so the caller can keep descending, and anything else,
		// including a null lookup result, becomes a plain remote item.
		LocalBackupItem localReturnItem = localItemDirectory.getChild(childName);
		RemoteBackupItem returnItem;
		if (localReturnItem instanceof LocalBackupItemDirectory)
			returnItem = new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory)localReturnItem);
		else
			returnItem = new RemoteBackupItemImpl(localReturnItem);
		return returnItem;
	}

	@Override
	public RemoteBackupItem getChild(FilePath childPath) throws RemoteException,
			IOException
	{
		// This uses the same dispatch as lookup by name, except that the local result needs a cast
		// and the local lookup may throw IOException.
		LocalBackupItem localReturnItem = (LocalBackupItem)localItemDirectory.getChild(childPath);
		RemoteBackupItem returnItem;
		if (localReturnItem instanceof LocalBackupItemDirectory)
			returnItem = new RemoteBackupItemDirectoryImpl((LocalBackupItemDirectory)localReturnItem);
		else
			returnItem = new RemoteBackupItemImpl(localReturnItem);
		return returnItem;
	}

	@Override
	public void removeChild(String childToRemove) throws RemoteException
	{
		// Removal acts on the shared local directory, so every wrapper over that directory sees
		// the child gone.
		localItemDirectory.removeChild(childToRemove);
	}

	@Override
	public int getNumAttachedChildren() throws RemoteException
	{
		return localItemDirectory.getNumAttachedChildren();
	}
}
