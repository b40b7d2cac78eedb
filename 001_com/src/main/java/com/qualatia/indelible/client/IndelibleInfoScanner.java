/*
 * Walks a local destination from its root, deletes each directory it reaches whose name equals the
 * destination's info directory name, and then logs how many went. Info directories are kept out of
 * the normal descent by shouldHandleDirectory and are deleted as a whole in handleFile by a
 * FileTreeRemover. Mount points and directory pre- and post-processing are ignored.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.util.FSTraverser;
import com.qualatia.util.FileLike;
import com.qualatia.util.FileTreeRemover;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

/**
 * Removes the destination information directories (getInfoDirName(), at the root and, for versioned
 * destinations, in every directory) from a local destination, leaving the backed up files alone.
 */
public class IndelibleInfoScanner extends FSTraverser
{
	private LocalFSBackupDest destination;
	private String infoDirName;
	/**
	 * Counts only directories that no longer exist after removal; it is reset at the start of each
	 * scan.
	 */
	private long dirsRemoved;

	public IndelibleInfoScanner(LocalFSBackupDest destination, IndelibleLogger logger)
	{
		super(logger);
		this.destination = destination;
		infoDirName = destination.getInfoDirName();
		shouldntChangeTooMuch = false;
	}

	/**
	 * Scans the whole destination (all its incremental or version folders).
	 */
	public void scan(ExecutionEnginePauseAbort pauser) throws IOException, UserNotFoundException, AbortedException
	{
		FileLike root = destination.getRoot(true);
		// A missing root fails the whole scan with an IOException before anything is traversed.
		if (root == null || !root.exists())
			throw new IOException("Destination " + destination.getName() + " is not available");
		setSourceRoot(root);
		dirsRemoved = 0;
		super.scan((PauserControlleeIF)pauser);
		logger.info(new InfoLogMessage("Removed {0} destination information directories from {1}", dirsRemoved, root.getAbsolutePath()));
	}

	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		if (isInfoDir(curFile))
		{
			FileTreeRemover remover = new FileTreeRemover(logger);
			remover.setSourceRoot(curFile);
			remover.scan(pauser);
			// Success is judged by whether the directory is gone. A directory still present is
			// logged as a warning and not counted, and the scan goes on.
			if (curFile.exists())
				logger.warn(new WarnLogMessage("Could not remove {0}", curFile.getAbsolutePath()));
			else
				dirsRemoved++;
		}
	}

	@Override
	protected boolean shouldHandleDirectory(FileLike checkDirectory)
	{
		// Info directories are refused here, on top of the inherited checks; handleFile deletes
		// them instead.
		return !isInfoDir(checkDirectory) && super.shouldHandleDirectory(checkDirectory);
	}

	private boolean isInfoDir(FileLike checkFile)
	{
		return checkFile.isDirectory() && checkFile.getName().equals(infoDirName);
	}

	@Override
	public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser) throws AbortedException, IOException
	{
	}

	@Override
	public void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException
	{
	}

	@Override
	public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException
	{
	}
}
