/*
 * Walks a file tree and deletes every entry under directories whose name matches a given version
 * name, reporting progress as it goes. setDirAndVersionToCleanUp must be called first: it sets the
 * root and replaces all include and exclude rules with one name rule. Non-directory entries are
 * deleted in handleFile, while matching directories are deleted in postprocessDirectory.
 * shouldHandle counts each entry checked and drives the progress callback; the progress object may
 * be null.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FSTraverser;
import com.qualatia.util.FileLike;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.NameRule;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class OldVersionCleanupScanner extends FSTraverser
{

	BackupServerProgressIndicatorIF progress;
	long filesScanned;
	long filesRemoved;

	public OldVersionCleanupScanner(Logger inLogger,
			BackupServerProgressIndicatorIF inProgress) 
	{
		super(inLogger);
		progress = inProgress;
		shouldntChangeTooMuch = false;	
	}

	public void setDirAndVersionToCleanUp(FileLike root, String versionDirName)
	{
		setSourceRoot(root);
		setIncludeRules(null);
		setExcludeRules(null);
		// The cleared include list is replaced by this single rule, so only paths matching the
		// pattern built from the version directory name are handled.
		NameRule versionDirMatchRule = new NameRule("/**/" + versionDirName + "/**", false, false);
		addIncludeRule(versionDirMatchRule);
		filesScanned = 0;
	}
	
	@Override
	public void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException 
	{
	
	}

	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		if (!curFile.isDirectory())
		{
			// The cast requires every traversed entry to be a ClientFile; any other FileLike
			// throws ClassCastException.
			ClientFile removeFile = (ClientFile)curFile;
			removeFile.delete();
			logger.info(new InfoLogMessage("Removed old version file {0}",
		            new Serializable[] { removeFile.getAbsolutePath() }));
			if (progress != null)
				progress.fileRemoved(removeFile);
			filesRemoved++;
		}
	}

	@Override
	public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException, IOException 
	{
		// Directories arrive here whether or not they match, so the include rule is checked again;
		// each deleted directory counts as one removal, like a file.
		if (shouldHandle(curDirectory))
		{
			ClientFile removeDirectory = (ClientFile)curDirectory;
			removeDirectory.delete();
			logger.info(new InfoLogMessage("Removed old version directory {0}",
		            new Serializable[] { removeDirectory.getAbsolutePath() }));
			if (progress != null)
				progress.fileRemoved(removeDirectory);
			filesRemoved++;
		}
	}

	@Override
	protected boolean shouldHandle(FileLike checkFile) 
	{
		// Progress goes out for every directory and for every 50th entry; with 120 plain files in
		// a row, reports fall at counts 50 and 100.
		filesScanned++;
		if (checkFile.isDirectory() || (filesScanned % 50) == 0)
		{
			if (progress != null) 
				progress.updateOldVersionCleanupScanningProgress(checkFile, filesScanned, filesRemoved);
		}
		// The decision itself stays with the base class and the single include rule.
		return super.shouldHandle(checkFile);
	}

	@Override
	public void handleMountPoint(FileLike mountPoint,
			PauserControlleeIF pauser) throws AbortedException, IOException {
	}

}
