/*
 * Defines the RMI remote interface of a backup directory. It adds child lookup by name or by
 * relative path, child removal, a count of attached children, and creation of child files and
 * directories with an operation and optional initial properties. Lookup by name narrows the
 * inherited signature so that it throws only RemoteException. Lookup by relative path can still
 * throw IOException.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FilePath;
import com.qualatia.util.SimpleImmutableEntry;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;

public interface RemoteBackupItemDirectory extends RemoteBackupItem
{
	public String[] list() throws IOException, RemoteException;

	public boolean isFile() throws RemoteException;

	public boolean isDirectory() throws RemoteException;

	public int getNumAttachedChildren() throws RemoteException;
	
	public void removeChild(String childName) throws RemoteException;

	public FilePath getFilePath() throws RemoteException;

	public RemoteBackupItem getChild(String name) throws RemoteException;

	public RemoteBackupItem getChild(FilePath relativeFilePath) throws RemoteException, IOException;

	public RemoteBackupItemDirectory createChildDirectory(String name,
			BackupItemOperation inOperation) throws IOException, RemoteException;

	public RemoteBackupItem createChild(String nextFilePath,
			BackupItemOperation inOperation) throws IOException, RemoteException;

	/**
	 * Initial properties are name/value pairs whose values are Serializable, since RMI sends them
	 * to the server by value.
	 */
	public RemoteBackupItemDirectory createChildDirectory(String name,
			BackupItemOperation inOperation,
			SimpleImmutableEntry<String, Serializable>[] initialProperties) throws IOException, RemoteException;

	public RemoteBackupItem createChild(String childName,
			BackupItemOperation inOperation,
			SimpleImmutableEntry<String, Serializable>[] initialProperties) throws IOException, RemoteException;

}
