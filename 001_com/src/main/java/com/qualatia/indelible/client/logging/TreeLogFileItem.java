package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.io.Serializable;

/**
 * A node of a tree log as the log viewer sees it: the path of a file or directory in the log.
 * Serializable, so it can be passed to and from a remote tree log.
 */
public class TreeLogFileItem implements Serializable
{
	private static final long serialVersionUID = 6350431907716320549L;
	private FilePath itemPath;
	private boolean directory;
	private String[] childNames = new String[0];

	/**
	 * A directory keeps its children's names, in the order the log recorded them.
	 */
	public TreeLogFileItem(FilePath itemPath, BackupItem item) throws IOException
	{
		this.itemPath = itemPath;
		directory = item != null && item.isDirectory();
		if (item instanceof BackupItemDirectory)
			childNames = ((BackupItemDirectory)item).list();
	}

	public FilePath getItemPath()
	{
		return itemPath;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public String[] getChildNames()
	{
		return childNames;
	}

	@Override
	public int hashCode()
	{
		return itemPath.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TreeLogFileItem))
			return false;
		return itemPath.equals(((TreeLogFileItem)obj).itemPath);
	}

	@Override
	public String toString()
	{
		return itemPath.getName();
	}
}
