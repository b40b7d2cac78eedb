/*
 * Deletes every copy of one version from a client tree, using a backup inventory tree to find
 * where those copies are. setDirAndVersionToCleanUp sets the client root, the inventory root to
 * traverse and the version name. shouldHandle accepts only entries named exactly versionName while
 * reporting progress. handleFile maps each accepted inventory entry onto the client root and
 * removes that subtree depth-first. The progress object is called without a null check, so it must
 * be non-null.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FSTraverser;
import com.qualatia.util.FileLike;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class OldVersionInventoryCleanupScanner extends FSTraverser
{

	ClientFile				root;
	BackupServerProgressIndicatorIF	progress;
	long filesScanned;
	long filesRemoved;
	String					versionName;

	public OldVersionInventoryCleanupScanner(Logger inLogger,
			BackupServerProgressIndicatorIF inProgress) 
	{
		super(inLogger);
		progress = inProgress;
		shouldntChangeTooMuch = false;	
	}

	public void setDirAndVersionToCleanUp(ClientFile root, BackupItemDirectory inventoryRoot, String versionName)
	{
		this.root = root;
		this.versionName = versionName;
		setSourceRoot(inventoryRoot);
		setIncludeRules(null);
		setExcludeRules(null);
		// Include and exclude rules are cleared because matching is done by the name test in
		// shouldHandle.
		filesScanned = 0;
	}

	@Override
	public void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException 
	{
		
	}

	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		// The same name test as shouldHandle; entries with any other name are left alone.
		if (curFile.getName().equals(versionName))
		{
			// The inventory entry's absolute path is resolved as a child of the client root, so
			// deletion targets the client copy rather than the inventory entry.
			ClientFile removeFile = root.getChild(curFile.getAbsolutePath());
			deleteTree(removeFile);
		}
	}

	/**
	 * Children are deleted before their directory so it is empty when its own delete runs. Every
	 * file and directory removed adds one to filesRemoved. A null listing skips straight to
	 * deleting the item itself.
	 */
	void deleteTree(ClientFile directoryToDelete) throws IOException
	{
		ClientFile[] filesToDelete = directoryToDelete.listClientFiles();
		if (filesToDelete != null)
		{
			for (ClientFile curFileToDelete:filesToDelete)
			{
				if (curFileToDelete.isDirectory())
					deleteTree(curFileToDelete);
				else
				{
					curFileToDelete.delete();
					logger.info(new InfoLogMessage("Removed old version file {0}",
					        new Serializable[] { curFileToDelete.getAbsolutePath() }));
					progress.fileRemoved(curFileToDelete);
					filesRemoved++;
				}
			}
		}
		directoryToDelete.delete();
		logger.info(new InfoLogMessage("Removed old version file {0}",
		        new Serializable[] { directoryToDelete.getAbsolutePath() }));
		progress.fileRemoved(directoryToDelete);
		filesRemoved++;
	}

	@Override
	public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException 
	{
	}

	@Override
	protected boolean shouldHandle(FileLike checkFile) 
	{
		filesScanned++;
		// Progress is reported for each directory and for every 50th entry checked, as in
		// OldVersionCleanupScanner, but here without a null guard.
		if (checkFile.isDirectory() || (filesScanned % 50) == 0)
		{
			progress.updateOldVersionCleanupScanningProgress(checkFile, filesScanned, filesRemoved);
		}
		// The comparison is exact and case-sensitive on the last name component only.
		if (checkFile.getName().equals(versionName))
		{
			return true;	
		}
		return false;
	}

	@Override
	public void handleMountPoint(FileLike mountPoint,
			PauserControlleeIF pauser) throws AbortedException, IOException 
	{
	}

}
