/*
 * Represents the "/" of one backup source. Each query is forwarded to the shared
 * DestinationDetailModel with the (source, path) pair. Only the child name list is cached, on its
 * first call.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;

public class RestoreItemSourceRoot implements RestoreItemInfo
{
	private BackupSrc source;
	private DestinationDetailModel parent;
	private FilePath path;
	/**
	 * Filled lazily by list() and never refreshed afterwards.
	 */
	private String [] childNames;
	
	public RestoreItemSourceRoot(BackupSrc source, DestinationDetailModel parent)
	{
		this.source = source;
		this.parent = parent;
		path = FilePath.getFilePath("/");
	}
	@Override
	public String[] list() throws IOException
	{
		if (childNames == null)
			childNames = parent.list(source, path);
		return childNames;
	}

	@Override
	public RestoreItemInfo getChild(String childName) throws IOException
	{
		return parent.getChild(source, path, childName);
	}

	@Override
	public boolean isDirectory() throws IOException
	{
		return	parent.isDirectory(source, path);
	}

	@Override
	public ClientFileMetaData getMetaData() throws IOException
	{
		return parent.getMetaData(source, path);
	}

	@Override
	public String getName() throws IOException
	{
		// This comes from the source itself. It can differ from the key RestoreItemRoot files it
		// under, which is based on the root path name and may carry a " #n" suffix.
		return source.getName();
	}

	@Override
	public FilePath getPath() throws IOException
	{
		return path;
	}

	@Override
	public VersionInfo[] getVersions() throws IOException
	{
		return parent.getVersions(source, path);
	}

	@Override
	public int getNumChildren() throws IOException
	{
		return parent.getNumChildren(source, path);
	}

	public BackupSrc getSource()
	{
		return source;
	}
}
