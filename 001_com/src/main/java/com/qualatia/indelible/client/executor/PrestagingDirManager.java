/*
 * A lazily created singleton hands out numbered scratch directories under the configured
 * prestaging directory and deletes used ones on a background thread. The constructor makes sure
 * the staging directory and its workDir and removeDir children exist. It starts the cleaner and
 * queues any leftovers, moving old workDir entries into removeDir first. getPrestagingDir waits
 * for pending cleanup to free space and then creates workDir/prestageN. finishedWithPrestagingDir
 * renames a directory into removeDir and queues it. run drains the queue and waits on this
 * object's monitor when it is empty. The fullDiskBandwidth methods pause and resume the pauser
 * that the tree removal uses.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileTreeRemover;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PrestagingDirManager implements Runnable
{
	private static PrestagingDirManager prestagingDirManager;
	/**
	 * If the constructor throws, the field stays null and the next call tries again.
	 */
	public static PrestagingDirManager getPrestagingDirManager() throws IOException
	{
		if (prestagingDirManager == null)
			prestagingDirManager = new PrestagingDirManager();
		return prestagingDirManager;
	}
	
	/**
	 * Directories are named prestage0, prestage1 and so on; the count restarts at 0 in each run
	 * because workDir is cleared at startup.
	 */
	private int nextStageDirNum = 0;
	private ClientFile stagingDirCF;
	private ClientFile workDirCF;
	private ClientFile removeDirCF;
	private Thread cleanupThread;
	private Vector<ClientFile> cleanupQueue;
	private Logger logger = Logger.getLogger(getClass());
	private PauseAbort pauser = new PauseAbort(logger);
	/**
	 * Bytes kept free on the volume; they are subtracted from its free space before comparing with
	 * a request.
	 */
	private long spaceReserved;
	private PrestagingDirManager() throws IOException
	{
		String prestagingDirStr= IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.CDDVDPrestagingDir");
		// parseLong throws NumberFormatException if this property is missing or not numeric.
		spaceReserved = Long.parseLong(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.PrestagingSpaceReserver"));
		File stagingDir = new File(prestagingDirStr);
		// isDirectory is also false for a missing path; delete then does nothing and mkdirs below
		// creates the directory.
		if (!stagingDir.isDirectory())
		{
			logger.warn(new WarnLogMessage("{0} was a regular file - deleting and creating directory", stagingDir));
			stagingDir.delete();
		}
		if (!stagingDir.exists())
		{
			stagingDir.mkdirs();
		}
		stagingDirCF = SystemInfo.getSystemInfo().getClientFileForPath(stagingDir.getAbsolutePath());
		
		cleanupQueue = new Vector<ClientFile>();
		// The thread starts with an empty queue and blocks in wait until the code below queues
		// work and calls notifyAll.
		cleanupThread = new Thread(this, "Prestaging dir cleaner");
		cleanupThread.start();
		workDirCF = stagingDirCF.getChild("workDir");
		if (workDirCF.isFile())	// Someone put a file in the way
		{
			logger.warn(new WarnLogMessage("{0} was a regular file - deleting and creating directory", workDirCF));
			workDirCF.delete();
		}
		if (!workDirCF.exists())
			workDirCF.mkdir();
		removeDirCF = stagingDirCF.getChild("removeDir");
		if (removeDirCF.isFile())
		{
			logger.warn(new WarnLogMessage("{0} was a regular file - deleting and creating directory", removeDirCF));
			removeDirCF.delete();
		}
		if (!removeDirCF.exists())
			removeDirCF.mkdir();
		
		// Entries already in removeDir from an earlier run are queued in place, with no rename.
		ClientFile [] oldRemoveDirs = removeDirCF.listClientFiles();
		if (oldRemoveDirs != null)
		{
			for (int oldRemoveDirNum = 0; oldRemoveDirNum < oldRemoveDirs.length; oldRemoveDirNum++)
			{
				ClientFile curOldRemoveDir = oldRemoveDirs[oldRemoveDirNum];
				cleanupQueue.add(curOldRemoveDir);
				// notifyAll may only be called while holding this object's monitor; it wakes the
				// cleaner in run.
				synchronized(this)
				{
					notifyAll();
				}
			}
		}

		ClientFile [] oldStagingDirs = workDirCF.listClientFiles();
		if (oldStagingDirs != null)
		{
			for (int oldStagingDirNum = 0; oldStagingDirNum < oldStagingDirs.length; oldStagingDirNum++)
			{
				ClientFile curOldStagingDir = oldStagingDirs[oldStagingDirNum];
				// Leftover prestage directories are moved into removeDir so that the cleaner's
				// path check accepts them.
				queueForDeletion(curOldStagingDir);
			}
		}
	}
	
	/**
	 * Renaming takes the directory out of workDir at once, and placing it under removeDir lets it
	 * pass the prefix check in run.
	 */
	private synchronized void queueForDeletion(ClientFile curFile) throws IOException
	{
		ClientFile destFile = removeDirCF.getChild(curFile.getName());
		curFile.renameTo(destFile);
		cleanupQueue.add(destFile);
		notifyAll();
	}
	public ClientFile getPrestagingDir(long spaceRequired, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		boolean logWarning = true;
		long totalFreeSpace = stagingDirCF.getVolume().freeSpace();
		// For example, 5,000 MB free with a 1,000 MB reserve leaves 4,000 MB usable.
		long freeSpace = totalFreeSpace - spaceReserved;
		
		while (freeSpace < spaceRequired)
		{
			if (logWarning)
			{
				logger.warn(new WarnLogMessage("Requesting {0} but only {1} is available on volume {2}", new Long(spaceRequired), new Long(freeSpace), stagingDirCF.getVolume()));
				logWarning = false;
			}
			// Waiting only helps while cleanup is pending; each wait is 10 seconds before space is
			// measured again.
			if (cleanupQueue.size() > 0)
			{
				logger.warn(new WarnLogMessage("Waiting " + 10 + " seconds for prestaging cleanup jobs to finish before checking space again"));
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) 
				{
					logger.error(new ErrorLogMessage("Got interrupted exception"), e);
				}
				// A pause set by fullDiskBandwidthNeeded or an abort acts here, and
				// AbortedException propagates to the caller.
				pauser.checkPauseAndAbort();
			}
			totalFreeSpace = stagingDirCF.getVolume().freeSpace();
			freeSpace = totalFreeSpace - spaceReserved;
			if (cleanupQueue.size() == 0)
			{
				// Once nothing is left to clean, a shortfall of up to a tenth of the reserve is
				// tolerated: with a 1,000 MB reserve and a 500 MB request, 420 MB usable proceeds
				// and 390 MB throws.
				long fudge = spaceReserved/10;
				if (freeSpace < spaceRequired - fudge)
					throw new NoSpaceForPrestagingError(spaceRequired, freeSpace, totalFreeSpace);
				break;
			}
		}
		String prestageDirName = "prestage"+nextStageDirNum;
		nextStageDirNum++;

		ClientFile newPrestagingDir = workDirCF.getChild(prestageDirName);
		// mkdir returns false when the directory already exists or cannot be created; both cases
		// become an IOException.
		if (!newPrestagingDir.mkdir())
			throw new IOException("Creation of prestaging dir "+newPrestagingDir.getAbsolutePath()+" failed");
		return newPrestagingDir;
	}

	public void finishedWithPrestagingDir(ClientFile finishedDir) throws IOException
	{
		// A null directory is ignored, so callers may pass one that was never allocated.
		if (finishedDir != null)
		{
			queueForDeletion(finishedDir);
		}
	}
	
	public void fullDiskBandwidthNeeded()
	{
		// Pausing the shared pauser also halts tree removal in the cleaner thread, leaving disk
		// bandwidth to the caller.
		pauser.pause();
	}
	
	public void fullDiskBandwidthNotNeeded()
	{
		pauser.resume();
	}
	
	public void run() 
	{
		while(true)
		{
			try
			{
				// Remove every queued directory, then wait for more to be queued
				while(cleanupQueue.size() > 0)
				{
					// The head is read first and removed in the finally block, so an entry whose
					// deletion fails still leaves the queue and does not block the ones behind it.
					ClientFile removeDirectory = cleanupQueue.get(0);
					try
					{
						// Only paths under removeDir are deleted; anything else is logged and
						// dropped.
						if (removeDirectory.getFilePath().startsWith(removeDirCF.getFilePath())  /* SANITY CHECK */)
						{
							FileTreeRemover treeRemover = new FileTreeRemover(logger);
							treeRemover.setSourceRoot(removeDirectory);
							treeRemover.scan(pauser);
						}
						else
						{
							logger.error(new ErrorLogMessage("Asked to remove non-prestaging dir {0} - skipping", removeDirectory));
						}
					}
					finally
					{
						cleanupQueue.remove(0);
					}
				}
				// The queue is checked again under the lock before waiting; queueForDeletion adds
				// entries and calls notifyAll while holding the same lock.
				synchronized(this)
				{
					if (cleanupQueue.size() == 0)
						wait();
				}
			}
			catch (Throwable t)
			{
				// Catching Throwable keeps the cleaner thread looping after any failure.
				logger.error(new ErrorLogMessage("Caught exception cleaning prestaging directory"), t);
			}
		}
	}

}
