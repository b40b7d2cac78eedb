/*
 * Defines the RMI remote interface of a single backup item, covering its name, parent, operation,
 * file attributes, per-item properties and queue position. Every method declares RemoteException,
 * so any call made through a remote stub can fail in transport independently of the item's own
 * state.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FilePath;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteBackupItem extends Remote
{
	public Object getIDObject() throws RemoteException;
	public String getName() throws RemoteException;
	/**
	 * The parent is returned as a remote directory, so a remote caller can walk upward while
	 * holding only remote references.
	 */
	public RemoteBackupItemDirectory getParent() throws RemoteException;
	public BackupItemOperation getOperation() throws RemoteException;
	public void setOperation(BackupItemOperation operation) throws RemoteException;
	public int getRootNum() throws RemoteException;
	public FilePath getFilePath() throws RemoteException;
	public String getAbsolutePath() throws RemoteException;
	public FilePath getBackupPartialPath() throws RemoteException;
	/**
	 * Besides transport errors, child lookup, listing and the property methods can also fail with
	 * IOException.
	 */
	public RemoteBackupItem getChild(String name) throws IOException, RemoteException;
	public boolean isDirectory() throws RemoteException;
	public boolean isFile() throws RemoteException;
	public boolean exists() throws RemoteException;
	public boolean isMountPoint() throws RemoteException;
	public long lastModified() throws RemoteException;
	public long length() throws RemoteException;
	public String[] list() throws IOException, RemoteException;
	public long totalLength() throws RemoteException;
	public void finished() throws RemoteException;
	/**
	 * Property values are Serializable because RMI passes non-remote arguments and results by
	 * value.
	 */
	public Serializable getProperty(String propertyName) throws IOException, RemoteException;
	public void removeProperty(String propertyName) throws IOException, RemoteException;
	public void setProperty(String propertyName, Serializable property) throws IOException, RemoteException;
	public String [] getPropertyNames() throws IOException, RemoteException;
	
	public long getQueuePosition() throws RemoteException;
}
