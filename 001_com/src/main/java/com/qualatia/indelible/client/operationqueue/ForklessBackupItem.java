/*
 * Gives forkless queue items their shared behaviour. It filters the names from list() and reports
 * an empty set of forks, so every fork stream request fails.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.FileLikeFilenameFilter;
import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * What queue items, local and remote, share. An inventory records no file contents, so an item
 * has no forks.
 */
abstract class ForklessBackupItem implements BackupItem
{
	public String[] list(FileLikeFilenameFilter filter) throws IOException
	{
		ArrayList<String> accepted = new ArrayList<String>();
		for (String curName : list())
		{
			// A null filter accepts every name. Otherwise the filter receives this item as the
			// parent of each name.
			if (filter == null || filter.accept(this, curName))
				accepted.add(curName);
		}
		// When no name is accepted, the result is an empty array, not null.
		return accepted.toArray(new String[accepted.size()]);
	}

	public int getNumForks()
	{
		return 0;
	}

	public String[] getForkNames()
	{
		return new String[0];
	}

	/**
	 * getNumForks reports zero, so each request, with or without noCache, throws
	 * ForkNotFoundException naming the requested fork.
	 */
	public InputStream getForkInputStream(String forkName) throws ForkNotFoundException
	{
		throw new ForkNotFoundException(forkName);
	}

	public InputStream getForkInputStream(String forkName, boolean noCache) throws ForkNotFoundException
	{
		throw new ForkNotFoundException(forkName);
	}

	public OutputStream getForkOutputStream(String forkName) throws ForkNotFoundException
	{
		throw new ForkNotFoundException(forkName);
	}

	public OutputStream getForkOutputStream(String forkName, boolean noCache) throws ForkNotFoundException
	{
		throw new ForkNotFoundException(forkName);
	}
}
