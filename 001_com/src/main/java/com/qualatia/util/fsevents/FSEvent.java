package com.qualatia.util.fsevents;

import com.qualatia.util.FilePath;

/**
 * A change in the file system. The path is null when events were dropped.
 */
public interface FSEvent
{
	public FilePath getPath();
}
