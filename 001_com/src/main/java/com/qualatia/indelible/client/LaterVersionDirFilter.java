package com.qualatia.indelible.client;

import com.qualatia.util.ClientFile;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the version directories (named by their version time, a decimal long) that are later
 * than a given version directory.
 */
public class LaterVersionDirFilter implements FilenameFilter
{
	private long startVersion;

	public LaterVersionDirFilter(ClientFile startVersionDir)
	{
		startVersion = Long.parseLong(startVersionDir.getName());
	}

	@Override
	public boolean accept(File dir, String name)
	{
		try
		{
			return Long.parseLong(name) > startVersion;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
