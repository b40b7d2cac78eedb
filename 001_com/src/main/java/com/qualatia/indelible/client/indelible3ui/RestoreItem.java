/*
 * A restore browser node for one path inside a backup source. Every query except name and path is
 * forwarded to the DestinationDetailModel parent as a (source, path) pair. The child name list is
 * fetched once and kept in childNames. Later calls return that same array, so changes made after
 * the first list() are not seen.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;

public class RestoreItem implements RestoreItemInfo
{
	private BackupSrc source;
	private FilePath path;
	private DestinationDetailModel parent;
	private String [] childNames;
	
	public RestoreItem(BackupSrc source, FilePath path, DestinationDetailModel parent)
	{
		this.source = source;
		this.path = path;
		this.parent = parent;
	}

	public String[] list() throws IOException
    {
    	if (childNames == null)
    	{
    		childNames = parent.list(source, path);
    	}
        return childNames;
    }

	/**
	 * Not cached, unlike list(); each call asks the parent again.
	 */
	public int getNumChildren() throws IOException {
		return parent.getNumChildren(source, path);
	}

	public RestoreItemInfo getChild(String childName) throws IOException 
	{
		return parent.getChild(source, path, childName);
	}

	public boolean isDirectory() throws IOException 
	{
		return parent.isDirectory(source, path);
	}

	public ClientFileMetaData getMetaData() throws IOException 
	{
		return parent.getMetaData(source, path);
	}

	/**
	 * Taken from the stored path, with no call to the parent.
	 */
	public String getName() throws IOException 
	{
		return path.getName();
	}

	public FilePath getPath() throws IOException 
	{
		return path;
	}
	
	public VersionInfo [] getVersions() throws IOException
	{
		return parent.getVersions(source, path);
	}
	public BackupSrc getSource()
	{
		return source;
	}


}
