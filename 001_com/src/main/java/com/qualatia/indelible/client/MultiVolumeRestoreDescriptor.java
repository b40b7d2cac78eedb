/*
 * Presents one path of a restore that spans several backup volumes as a single file tree, where
 * each descriptor holds the items for that same path found on different volumes. Directory
 * listings merge the names from all items, and child lookup gathers the matching child from each
 * item into a new descriptor, so walking down the tree keeps every volume's copy together. Type,
 * size, date and fork queries read only the first item. Getting content picks an item on a volume
 * the session can reach and resolves the file under that volume's root.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.operationqueue.LocalBackupItem;
import com.qualatia.indelible.client.operationqueue.LocalBackupItemDirectory;
import com.qualatia.indelible.server.LocalMultiVolumeRestoreSession;
import com.qualatia.indelible.server.SegmentInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLike;
import com.qualatia.util.FileLikeFilenameFilter;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.ForkNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

public class MultiVolumeRestoreDescriptor implements RestoreFileDescriptor {
	private static final long serialVersionUID = 7816379782483101654L;
	/**
	 * Items for this one path, one per volume that holds it. Index 0 is the reference for type,
	 * size, dates and path, so the array must not be empty.
	 */
	private LocalBackupItem[] item;
	/**
	 * Display name that overrides item 0's name when non-null; only the four-argument constructor
	 * sets it.
	 */
	private String name;
	/**
	 * Prefix removed by getBackupPartialPath; null keeps the full path. It is passed unchanged to
	 * every child descriptor.
	 */
	private FilePath basePath;
	/**
	 * Restore session that knows the active root and which volume roots have been read; shared
	 * with every child descriptor.
	 */
	private LocalMultiVolumeRestoreSession session;
	
	public MultiVolumeRestoreDescriptor(LocalMultiVolumeRestoreSession session, LocalBackupItem [] item, String name, FilePath basePath)
	{
		this.session = session;
		this.item = item;
		this.name = name;
		this.basePath = basePath;
	}
	
	/**
	 * Used for children, whose names come from their own items.
	 */
	public MultiVolumeRestoreDescriptor(LocalMultiVolumeRestoreSession session, LocalBackupItem [] item, FilePath basePath)
	{
		this.session = session;
		this.item = item;
		name = null;
		this.basePath = basePath;
	}	
	
	
	/**
	 * Returns null for a non-directory. Otherwise it builds one descriptor per merged, sorted name
	 * from list(), each found through getChild(String), so the array order matches list().
	 */
	public RestoreFileDescriptor[] getChildren() throws IOException {
		if (!isDirectory())
			return null;
		String [] names = list();
		MultiVolumeRestoreDescriptor [] returnChildren = new MultiVolumeRestoreDescriptor[names.length];
		for (int curChildNum = 0; curChildNum < returnChildren.length; curChildNum++)
		{
			returnChildren[curChildNum] =  (MultiVolumeRestoreDescriptor) getChild(names[curChildNum]);
		}
		return returnChildren;
	}

	/**
	 * Metadata is read through SystemInfo from the local file system at this descriptor's absolute
	 * path, not from the backup items.
	 */
	public ClientFileMetaData getMetaData() throws IOException {
		ClientFile file = SystemInfo.getSystemInfo().getClientFileForPath(getAbsolutePath());
		return file.getMetaData();
	}

	public String getAbsolutePath() {
		return getFilePath().toString();
	}
	/**
	 * Returns the path of this file relative to the base path, or the full path if there is no base path.
	 */
	public FilePath getBackupPartialPath() {
		FilePath backupPartialPath = item[0].getFilePath();
		if (basePath != null)
			backupPartialPath = backupPartialPath.getPathRelativeTo(basePath);
		return backupPartialPath;
	}

	/**
	 * Asks every item, each cast to a directory item, for the named child and bundles the ones
	 * found into a new descriptor with the same session and basePath. Returns null when this is
	 * not a directory or no volume has the child. For example, a child present on volumes 1 and 3
	 * gives a descriptor with two items.
	 */
	public RestoreFileDescriptor getChild(String childName) throws IOException {
		if (!isDirectory())
			return null;
		ArrayList<FileLike> children = new ArrayList<FileLike>();
		for (int curItemNum = 0; curItemNum < item.length; curItemNum++)
		{
			LocalBackupItemDirectory curDir = (LocalBackupItemDirectory) item[curItemNum];
			FileLike curChild = curDir.getChild(childName);
			if (curChild != null)
				children.add(curChild);
		}
		MultiVolumeRestoreDescriptor returnChild = null;
		if (children.size() > 0)
		{
			LocalBackupItem [] childItems = new LocalBackupItem[children.size()];
			childItems = (LocalBackupItem[]) (LocalBackupItem[]) children.toArray(childItems);
			returnChild = new MultiVolumeRestoreDescriptor(session, childItems, basePath);
		}
		return returnChild;
	}

	/**
	 * Walks the path one component at a time through getChild(String), skipping the first
	 * component of an absolute path. Returns null as soon as a step is missing; a path with no
	 * further components returns this.
	 */
	public RestoreFileDescriptor getChild(FilePath childPath) throws IOException {
		RestoreFileDescriptor curFile = this;
		int startingComponentNum = 0;
		if (childPath.isAbsolute())
			startingComponentNum = 1;
		for (int curComponentNum = startingComponentNum; curComponentNum < childPath.getNumComponents(); curComponentNum++)
		{
			curFile = curFile.getChild(childPath.getComponent(curComponentNum));
			if (curFile == null)
				return null;
		}
		return curFile;
	}

	public FilePath getFilePath() {
		return item[0].getFilePath();
	}

	public String getName() {
		if (name != null)
			return name;
		return item[0].getName();
	}

	public boolean isDirectory() {
		return item[0].isDirectory();
	}

	public boolean isFile() {
		return item[0].isFile();
	}

	public boolean isMountPoint() {
		return item[0].isMountPoint();
	}

	public long lastModified() {
		return item[0].lastModified();
	}

	public long length() {
		return item[0].length();
	}

	public String[] list() throws IOException {
		return list((FileLikeFilenameFilter)null);
	}

	/**
	 * Counts merged unique names, so a name present on several volumes counts once.
	 */
	public int getNumChildren() throws IOException {
		return list((FileLikeFilenameFilter)null).length;
	}
	
	/**
	 * Merges the names from every item, passed through the filter when one is given. HashMap keys
	 * drop duplicates and the result is sorted; for example [b, a] and [a, c] give [a, b, c].
	 */
	public String[] list(FileLikeFilenameFilter filter) throws IOException {
		HashMap<String, Object>names = new HashMap<String, Object>();
		for (int curItemNum = 0; curItemNum < item.length; curItemNum++)
		{
			String [] curNames;
			if (filter != null)
				curNames = item[curItemNum].list(filter);
			else
				curNames = item[curItemNum].list();
			for (int curNameNum = 0; curNameNum < curNames.length; curNameNum++)
				names.put(curNames[curNameNum], null);	// Creates a set
		}
		Set<String> nameSet = names.keySet();
		String [] returnNames = new String[names.size()];
		returnNames = (String[])(String[])nameSet.toArray(returnNames);
		Arrays.sort(returnNames);
		return returnNames;
	}

	public long totalLength() {
		return item[0].totalLength();
	}

	/**
	 * The item on the session's active root is used, else one on a volume already read (a folder
	 * that the disc read last doesn't hold), and its file is resolved under that root's volume. If
	 * none of this path's items is on such a volume, this throws InternalError.
	 */
	public FilePackage getFilePackage(boolean createMetadata) throws ForkNotFoundException, IOException {
		LocalBackupItem useItem = null;
		for (LocalBackupItem checkItem:item)
		{
			// An item on the active root replaces any earlier pick. Otherwise only the first item
			// whose root already has a volume root is kept.
			if (checkItem.getRootNum() == session.getActiveRootNum() || (useItem == null && session.getVolumeRootForRootNum(checkItem.getRootNum()) != null))
				useItem = checkItem;
		}
		if (useItem == null)
			throw new InternalError("No items for active root");
		ClientFile clientFileForPath = session.getVolumeRootForRootNum(useItem.getRootNum());
		// The file is found by this descriptor's absolute path under the chosen volume root.
		clientFileForPath = clientFileForPath.getChild(getAbsolutePath());
		return FilePackage.getFilePackage(session.getTrashCanOwner(), useItem.getBackupPartialPath(), clientFileForPath, createMetadata);
	}

	/**
	 * A split file's segment list is stored in item 0's splitFileInfo property; an IOException is
	 * logged and gives null.
	 */
	public SegmentInfo[] getSegmentInfo() {
		try {
			return (SegmentInfo[]) (SegmentInfo[])item[0].getProperty("splitFileInfo");
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got IO Exception retrieving segment info"), e);
			return null;
		}

	}

	/**
	 * A file counts as split when item 0 has a splitFileInfo property; an IOException while
	 * reading it is logged and treated as not split.
	 */
	public boolean isSplitFile() {
		try {
			if (item[0].getProperty("splitFileInfo") == null)
				return false;
			return true;
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got IO Exception retrieving segment info"), e);
			return false;
		}
	}

	public boolean exists() {
		return item[0].exists();
	}

	public String [] listExtendedAttributes(String [] ignoreNames) 
	{
		return new String[0];
	}
	public VersionInfo[] getVersions() throws IOException {
		return new VersionInfo[0];
	}

	public int getNumForks() {
		return item[0].getNumForks();
	}

	public String[] getForkNames() {
		return item[0].getForkNames();
	}

	public InputStream getForkInputStream(String streamName) throws ForkNotFoundException {
		throw new UnsupportedOperationException();
	}

	public OutputStream getForkOutputStream(String streamName) throws ForkNotFoundException {
		throw new UnsupportedOperationException();
	}

	public InputStream getForkInputStream(String streamName, boolean noCache) throws ForkNotFoundException {
		throw new UnsupportedOperationException();
	}

	public OutputStream getForkOutputStream(String streamName, boolean noCache) throws ForkNotFoundException {
		throw new UnsupportedOperationException();
	}

	public boolean InitUtils() throws IOException {
		return true;
	}



}
