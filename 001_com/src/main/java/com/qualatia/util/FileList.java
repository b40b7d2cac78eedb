package com.qualatia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A named list of files to back up as one source. Platforms with saved searches subclass it and
 * work the list out for the user in getIterator.
 */
public class FileList implements Serializable
{
	private static final long serialVersionUID = -4734536618203643577L;
	private String name;
	private FilePath [] paths;

	public FileList(String name, FilePath [] paths)
	{
		this.name = name;
		this.paths = paths.clone();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The files of the list as user sees them; a fixed list is the same for everyone.
	 */
	public FileListIterator getIterator(User user)
	{
		return new FileListIterator(Arrays.asList(paths).iterator());
	}

	@Override
	public boolean equals(Object checkObject)
	{
		if (checkObject == null || checkObject.getClass() != getClass())
			return false;
		FileList other = (FileList)checkObject;
		return name.equals(other.name) && Arrays.equals(paths, other.paths);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
