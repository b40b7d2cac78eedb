package com.qualatia.util;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.util.Iterator;

/**
 * Walks the paths of a FileList.
 */
public class FileListIterator
{
	private Iterator<FilePath> paths;

	public FileListIterator(Iterator<FilePath> paths)
	{
		this.paths = paths;
	}

	public boolean hasNext()
	{
		return paths.hasNext();
	}

	public FilePath next()
	{
		return paths.next();
	}

	/**
	 * Stops for a pause or abort of pauser before handing out the next path.
	 */
	public FilePath next(PauserControlleeIF pauser) throws AbortedException
	{
		pauser.checkPauseAndAbort();
		return next();
	}
}
