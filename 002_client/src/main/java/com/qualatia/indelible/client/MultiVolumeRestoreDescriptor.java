/*
 * Presents one backed-up path as a single restore descriptor, although its copies are spread over
 * several volumes with one LocalBackupItem each. Path, size, type, timestamps and split-file
 * segment info come from item[0] alone. list merges the names from every volume, and getChild
 * gathers the matching child from each volume into a new descriptor, so a directory tree can be
 * walked lazily across all volumes. The item array must hold at least one element.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.operationqueue.LocalBackupItem;
import com.qualatia.indelible.client.operationqueue.LocalBackupItemDirectory;
import com.qualatia.indelible.server.SegmentInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

public class MultiVolumeRestoreDescriptor implements RestoreFileDescriptor 
{
	private static final long serialVersionUID = 7816379782483101654L;
	/**
	 * Copies of the same path, one per volume; index 0 supplies every single-valued attribute.
	 */
	private LocalBackupItem[] item;
	/**
	 * Overrides item[0].getName() when non-null.
	 */
	private String name;
	/**
	 * When set, getBackupPartialPath reports paths relative to this base, and every child
	 * descriptor is built with the same base.
	 */
	private FilePath basePath;
	
	public MultiVolumeRestoreDescriptor(LocalBackupItem[] item, String name, FilePath basePath)
	{
		this.item = item;
		this.name = name;
		this.basePath = basePath;
	}
	/**
	 * getChild builds child descriptors with this constructor, so their names fall back to
	 * item[0].getName().
	 */
	public MultiVolumeRestoreDescriptor(LocalBackupItem[] item, FilePath basePath)
	{
		this.item = item;
		this.name = null;
		this.basePath = basePath;
	}
	public RestoreFileDescriptor[] getChildren() throws IOException
	{
		if(!isDirectory())
			return null;
		String[] names = list();
		// The names come from the merged list, so each child spans every volume that holds that
		// name.
		MultiVolumeRestoreDescriptor[] returnChildren = new MultiVolumeRestoreDescriptor[names.length];
		for (int curChildNum = 0; curChildNum < returnChildren.length; curChildNum++)
			returnChildren[curChildNum] = (MultiVolumeRestoreDescriptor) getChild(names[curChildNum]);
		return returnChildren;
	}
	public ClientFileMetaData getMetaData() throws IOException 
	{
		ClientFile file = SystemInfo.getSystemInfo().getClientFileForPath(getAbsolutePath());
		return file.getMetaData();
	}
	public String getAbsolutePath() 
	{
		return item[0].getAbsolutePath();
	}
	public FilePath getBackupPartialPath() 
	{
		FilePath backupPartialPath = item[0].getFilePath();
		if (basePath != null)
		{
			backupPartialPath = backupPartialPath.getPathRelativeTo(basePath);
		}
		return backupPartialPath;
	}
	public FileLike getChild(String childName) throws IOException
	{
		if(!isDirectory())
			return null;
		
		ArrayList children = new ArrayList();
		for (int curItemNum = 0; curItemNum < item.length; curItemNum++)
		{
			// The cast assumes each item is a directory whenever item[0] is, because isDirectory
			// checks only item[0].
			LocalBackupItemDirectory curDir = (LocalBackupItemDirectory)item[curItemNum];
			FileLike curChild = curDir.getChild(childName);
			if (curChild != null)
				children.add(curChild);
		}
		MultiVolumeRestoreDescriptor returnChild = null;
		// When no volume has the child the result is null rather than an empty descriptor.
		if (children.size() > 0)
		{
			LocalBackupItem childItems[] = new LocalBackupItem[children.size()];
			childItems = (LocalBackupItem[]) children.toArray(childItems);
			returnChild = new MultiVolumeRestoreDescriptor(childItems, basePath);
		}
		return returnChild;
	}
	
	@Override
	public FileLike getChild(FilePath childPath) throws IOException 
	{
		FileLike curFile = this;
		int startingComponentNum = 0;
		// The first component of an absolute path is skipped as the root. The walk then resolves
		// one component at a time and stops with null as soon as a component is missing.
		if (childPath.isAbsolute())
			startingComponentNum = 1;
		for (int curComponentNum = startingComponentNum; curFile != null && curComponentNum < childPath.getNumComponents(); curComponentNum++)
			curFile = curFile.getChild(childPath.getComponent(curComponentNum));
		return curFile;
	}
	public FilePath getFilePath() 
	{
		return item[0].getFilePath();
	}
	public String getName()
	{
		if (name != null)
			return name;
		return item[0].getName();
	}
	public boolean isDirectory() 
	{
		return item[0].isDirectory();
	}
	public boolean isFile() 
	{
		return item[0].isFile();
	}
	public boolean isMountPoint() 
	{
		return item[0].isMountPoint();
	}
	public long lastModified() 
	{
		return item[0].lastModified();
	}
	public long length() 
	{
		return item[0].length();
	}
	public String[] list() throws IOException 
	{
		HashMap names = new HashMap();
		// Merge all names
		for (int curItemNum = 0; curItemNum < item.length; curItemNum++)
		{
			String curNames[] = item[curItemNum].list();
			for (int curNameNum = 0; curNameNum < curNames.length; curNameNum ++)
			{
				// Map keys remove duplicates: if one volume lists a and b and another lists b and
				// c, the sorted result is a, b, c.
				names.put(curNames[curNameNum], null);
			}
		}
		Set nameSet = names.keySet();
		String returnNames[] = new String[names.size()];
		returnNames = (String[]) nameSet.toArray(returnNames);
		Arrays.sort(returnNames);
		return returnNames;
	}
	public long totalLength() 
	{
		return item[0].totalLength();
	}
	public FileLike getLocalFile() 
	{
		return item[0];
	}
	public SegmentInfo[] getSegmentInfo() 
	{
		try
		{
			// The "splitFileInfo" property holds the segment array; an IOException is logged and
			// yields null.
			return (SegmentInfo[]) item[0].getProperty("splitFileInfo");
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got IO Exception retrieving segment info"), e);
		}
		return null;
	}
	public boolean isSplitFile() 
	{
		try
		{
			// A file counts as split only when item[0] carries the property; a read failure is
			// logged and treated as not split.
			if (item[0].getProperty("splitFileInfo") == null)
				return false;
			return true;
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got IO Exception retrieving segment info"), e);
			return false;
		}
	}
}
