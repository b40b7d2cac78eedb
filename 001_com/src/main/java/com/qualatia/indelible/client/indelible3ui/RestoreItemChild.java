/*
 * A restore browser node backed by a RemoteRestoreFileDescriptor, to which every query is
 * forwarded. Nothing is cached, so each call reaches the descriptor again. The session is kept
 * only to hand to child nodes. Children are built with the two-argument constructor, so their
 * source is null, and only nodes made with the three-argument constructor report one.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.RemoteRestoreFileDescriptor;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.rmi.RemoteException;

public class RestoreItemChild implements RestoreItemInfo
{
	private RemoteRestoreSession session;
	private RemoteRestoreFileDescriptor restoreFile;
	/**
	 * Null for nodes created by the two-argument constructor, which includes every node produced
	 * by getChild.
	 */
	private BackupSrc source;
	
	public RestoreItemChild(RemoteRestoreSession session, RemoteRestoreFileDescriptor restoreFile)
	{
		this.session = session;
		this.restoreFile = restoreFile;
	}

	public RestoreItemChild(RemoteRestoreSession session, RemoteRestoreFileDescriptor restoreFile, BackupSrc source)
	{
		this.session = session;
		this.restoreFile = restoreFile;
		this.source = source;
	}

	@Override
	public BackupSrc getSource() {
		return source;
	}

	/**
	 * Fetched from the descriptor on every call, unlike RestoreItem's cached list.
	 */
	public String[] list() throws RemoteException, IOException
    {
        return restoreFile.list();
    }
    


	public int getNumChildren() throws IOException 
	{
		return restoreFile.getNumChildren();
	}

	@Override
	public RestoreItemInfo getChild(String childName)
			throws RemoteException, IOException {
		// Stays null when the descriptor has no child of that name, so callers must check for
		// null.
		RestoreItemInfo returnInfo = null;
		RemoteRestoreFileDescriptor child = restoreFile.getChild(childName);
		if (child != null)
			returnInfo = new RestoreItemChild(session, child);
		return returnInfo;
	}

	public boolean isDirectory() throws RemoteException
	{
		return restoreFile.isDirectory();
	}

	@Override
	public ClientFileMetaData getMetaData() throws IOException
	{
		return restoreFile.getMetaData();
	}

	@Override
	public String getName() throws IOException 
	{
		return restoreFile.getName();
	}
	
	@Override
	public FilePath getPath() throws IOException
	{
		return restoreFile.getFilePath();
	}
	
	public VersionInfo [] getVersions() throws IOException
	{
		return restoreFile.getVersions();
	}

	public RemoteRestoreFileDescriptor getRestoreFile() {
		return restoreFile;
	}
}
