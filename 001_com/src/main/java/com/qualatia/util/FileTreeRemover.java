package com.qualatia.util;

import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Deletes the source root and everything below it. Files go as they are visited, directories once
 * their contents are gone. Mount points below the root are left alone, and so are their parents.
 */
public class FileTreeRemover extends FSTraverser
{
	public FileTreeRemover(Logger inLogger)
	{
		super(inLogger);
		shouldntChangeTooMuch = false;
	}

	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		if (!curFile.isDirectory())
			remove(curFile);
	}

	@Override
	public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		logger.warn(new WarnLogMessage("Not removing mount point {0}", mountPoint.getAbsolutePath()));
	}

	@Override
	public void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException
	{
	}

	@Override
	public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		remove(curDirectory);
	}

	private void remove(FileLike removeFile) throws IOException
	{
		if (!((ClientFile)removeFile).delete())
			logger.error(new ErrorLogMessage("Could not remove {0}", removeFile.getAbsolutePath()));
	}
}
