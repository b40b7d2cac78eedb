/*
 * Runs a restore from a backup source into a destination folder. execute sets up a restore session
 * and loads its inventory, gets a queue of items from the restore server, and starts a worker
 * thread. While the worker's run drains that queue through processQueue, execute keeps scanning
 * for more restore files on its own thread, then joins the worker. processQueue creates
 * directories and copies files, keeps a stack of open directories whose metadata is applied once
 * the queue moves past them, and can delete destination entries that are absent from the backup.
 * The two threads share items, progress, pauser, the counters and the aborted flag through fields,
 * and execute's finally block turns them into the returned status.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.InternalErrorReason;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.logging.OperationFailureReason;
import com.qualatia.indelible.client.logging.exceptionmsgs.IOExceptionLogMessage;
import com.qualatia.indelible.client.logging.exceptionmsgs.NullPointerLogMessage;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.LocalMultiVolumeRestoreSession;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.indelible.server.RestoreDescription;
import com.qualatia.indelible.server.RestoreProgressIndicator;
import com.qualatia.indelible.server.RestoreServer;
import com.qualatia.indelible.server.RestoreSession;
import com.qualatia.indelible.server.SegmentInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.NameEqualsRule;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class RestoreExecutionAction extends ExecutionAction<RestoreLoggerPhases> implements Serializable, Runnable
{
	private static final long serialVersionUID = -7083742004982734637L;
	/**
	 * Must be set through setRestoreDescription before execute, which dereferences it without a
	 * check; it and restoreRoot are the only non-transient fields here.
	 */
	RestoreDescription description;
	
	/**
	 * Totals are computed in execute and handed to progress on every copy; bytesBackedUp grows on
	 * the worker thread, and numberOfErrors is incremented by both threads.
	 */
	transient int objectsToBackup;
	transient long bytesToBackup;
	transient long bytesBackedUp;
	transient int numberOfErrors;
	/**
	 * Becomes true only for a user-initiated abort (in execute or run) or a
	 * KeysDontMatchException.
	 */
	transient boolean wasAborted = false;

	transient RestoreServer restoreServer = null;
	transient RestoreSession restoreSession;
	transient FileOperationQueueReader items = null;
	transient Thread restoreThread;
	transient RestoreProgressIndicator progress;
	transient VolumeManager volumeManager;
	
	/**
	 * Root descriptor of the selected source: restoreFileForPath resolves queue paths against it,
	 * and getDestinationRoot uses its name for a new folder.
	 */
	private RestoreFileDescriptor restoreRoot;

	/**
	 * Assigned in execute; most messages go to the preflight logger whatever the phase, while file
	 * copies and deletions go to the copying logger.
	 */
	protected transient iGeekLogger preflightLogger, scanningLogger, copyingLogger, postflightLogger;

	public void setRestoreDescription(RestoreDescription newDescription)
	{
		description = newDescription;
	}
	
	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup<RestoreLoggerPhases> regLogger, ExecutionEngine inEngine,
			User executionInitiatorUser, ExecutionEnginePauseAbort inPauser, PerformanceInfo performanceInfo) throws AbortedException
	{
		// Pauser and loggers are stored before any other work because run, processQueue and the
		// delete helpers read them from these fields.
		pauser = inPauser;
		loggerGroup = regLogger;
		preflightLogger = loggerGroup.getLoggerForPhase(RestoreLoggerPhases.kPreflightPhase);
		scanningLogger = loggerGroup.getLoggerForPhase(RestoreLoggerPhases.kScanningPhase);
		copyingLogger = loggerGroup.getLoggerForPhase(RestoreLoggerPhases.kCopyingPhase);
		postflightLogger = loggerGroup.getLoggerForPhase(RestoreLoggerPhases.kPostflightPhase);
		preflightLogger.warn(new WarnLogMessage("Starting restore action execute"));
		volumeManager = SystemInfo.getSystemInfo().getVolumeManager();
		Date endDate = null;	  
	    endDate = new Date();
	    engine = inEngine;
	      
		wasAborted = false;
		boolean failed = false;
	    OperationFailureReason reason = null;
	    ExecutionActionStatus returnStatus = null;
		try
		{
			preflightLogger.warn(new WarnLogMessage("Starting restore try block"));
			progress = new RestoreProgressIndicator(loggerGroup, executionInitiatorUser, performanceInfo);
			// The exclude is added to the description on every call, so entries named
			// .indelible-info are left out of the restore.
			description.addExclude(new NameEqualsRule(".indelible-info", false, true));
			// Check preflight
			preflightLogger.warn(new WarnLogMessage("Getting restore server"));
			restoreServer = description.getRestoreSource().getRestoreServer(null, description.getTempInventoryID(), true, loggerGroup, true);
			// The session gets its owner, pauser, progress, version time and source before
			// loadInventory, and the root is looked up only after the inventory has loaded.
			restoreSession = restoreServer.createRestoreSession(loggerGroup);
            restoreSession.setTrashCanOwner(executionInitiatorUser);
        	restoreSession.setPauser(pauser);
			restoreSession.setProgress(progress);
			restoreSession.setVersionTime(description.getVersion(), description.getIncrementalLevel());
			preflightLogger.warn(new WarnLogMessage("Loading inventory"));
			restoreSession.setRestoreSource(description.getSelectedSource());
			restoreSession.loadInventory();
			preflightLogger.warn(new WarnLogMessage("Inventory load succeeded"));
			engine.setStatus(EngineStatus.kRestoreScanning);
			restoreRoot = restoreSession.getRootForSource(description.getSelectedSource());
			preflightLogger.warn(new WarnLogMessage("Got restore root"));
			// Any Throwable from restoreFiles is logged and not rethrown, so execution continues
			// with items as it was.
			try
			{
				items = restoreServer.restoreFiles(description, restoreSession, pauser);
			} catch (Throwable t)
			{
				preflightLogger.error(new ErrorLogMessage("Caught an exception"), t);
			}			
			preflightLogger.warn(new WarnLogMessage("Got items from restore server"));
			// The worker is created here but started only after the preflight scan and the
			// progress totals are in place.
			restoreThread = new Thread(this);
			// Do the restore
			bytesBackedUp = 0;
			numberOfErrors = 0;
			preflightLogger.warn(new WarnLogMessage("Doing restore from {0} to {1}", description.getRestoreSource().getName(), restoreRoot.getAbsolutePath()));
			// A non-null restart point means scanning is not finished; it resumes below on this
			// thread after the worker starts, so scanning and copying overlap.
			ScannerRestartInfo startPath = restoreServer.preflightScanForRestoreFiles(restoreSession, pauser);
			
			objectsToBackup = (int) items.getTotalObjectsAdded();
			bytesToBackup = restoreServer.getBytesToRestore();
			
			progress.setTotalFilesToBeBackedup(objectsToBackup);
			progress.setTotalBytesToBeBackedup(bytesToBackup);
			preflightLogger.warn(new WarnLogMessage("Beginning restore file copies"));
			restoreThread.start();
		
			if (startPath != null)
				restoreServer.scanForRestoreFiles(startPath, null, pauser);
			engine.setStatus(EngineStatus.kRestoreCopying);
			// Totals are read again after scanning because the scan can add items; processQueue
			// reads these fields when it reports copies.
			objectsToBackup = (int) items.getTotalObjectsAdded();
			bytesToBackup = restoreServer.getBytesToRestore();
			try
			{
				// Waits until the worker has drained the queue; an interrupt is ignored and the
				// flow moves on.
				restoreThread.join();
			} catch (InterruptedException e)
			{
			}
			preflightLogger.warn(new WarnLogMessage("Restore copies completed"));
			// When a new folder was made, the source root's metadata is applied to it only after
			// all copies into it are done.
			if (description.isCreateNewFolder())
			{
				ClientFileMetaData rootMD = restoreRoot.getFilePackage(true).getMetaData();	// Easiest way to get MD
				getDestinationRoot().setMetaData(rootMD);
			}
		} catch (IOException ioe)
		{
			preflightLogger.error(new ErrorLogMessage("IOException in restore execution"), ioe);
			numberOfErrors++;
			failed = true;
		}
		catch (AbortedException ae)
		{
			preflightLogger.warn(new WarnLogMessage("Got an aborted exception"));
			if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
				wasAborted = true;
			else
				failed = true;
		}
		catch (KeysDontMatchException e)
		{
			// Logged to the class logger rather than a phase logger, and marked as both aborted
			// and failed.
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception KeysDontMatchException"), e);
			wasAborted = true;
			failed = true;
		} catch (Throwable t)			
		{
			preflightLogger.error(new ErrorLogMessage("Unexpected exception"), t);
			numberOfErrors++;
			failed = true;
		}
		finally
		{
			// Reached on every path. If an exception came before the join, the worker may still
			// run: a failure aborts it with kAbortedDueToErrors, and the join waits for it either
			// way before the server and queue are closed.
			preflightLogger.warn(new WarnLogMessage("Exiting restore, in final block"));
			if (restoreThread != null && restoreThread.isAlive())
			{
				if (failed)
					pauser.abort(AbortReason.kAbortedDueToErrors, new InternalErrorReason());
				try
				{
					restoreThread.join();
				} catch (InterruptedException e)
				{
				}
			}
			try
			{
				if (restoreServer != null)
					restoreServer.close(pauser);
			} catch (IOException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
	            exceptionLogger.error(new ErrorLogMessage("Caught exception IOException", e));
			}
			restoreServer = null;
			pauser = null;
			if (items != null)
				try {
					items.close();
				} catch (IOException e)
				{
					Logger exceptionLogger = Logger.getLogger(getClass());
		            exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				}
			items = null;
			restoreThread = null;
			// The reason passed to the completion call is always null.
			reason = null;
		    // An abort, a failure or any counted error produces the with-errors completion. Otherwise the
		    // restore is reported as successful.
		    if (wasAborted || failed || (numberOfErrors > 0))
		      returnStatus = progress.restoreCompletedWithErrors(description, numberOfErrors, inEngine.getVerboseLogFilePath(), inEngine.getSummaryLogFilePath(),
		    		  wasAborted, failed, reason);
		    else
		      returnStatus = progress.restoreCompletedSuccessfully(description);
		    progress = null;
		}
	    return returnStatus;
	}

	@Override
	public void onSuccess(Logger logger) {
	}

	@Override
	public void onError(Logger logger) {
	}

	/**
	 * Worker thread body started by execute. A user abort only sets wasAborted; other aborts are
	 * left for execute to judge. Exceptions and Errors count one error and abort the shared pauser
	 * with kAbortedDueToErrors, which execute's thread can then observe.
	 */
	public void run()
	{
		try
		{
			engine.setStatus(EngineStatus.kRestoreCopying);
			processQueue(items);
		}
		catch (AbortedException e)
		{
			if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
				wasAborted = true;
		}
		catch (Exception e)
		{
			numberOfErrors++;
			preflightLogger.fatal(new FatalLogMessage("Restore failed with unexpected exception"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors, new InternalErrorReason());
		}
		catch (Error e)
		{
			numberOfErrors++;
			preflightLogger.fatal(new FatalLogMessage("Restore failed with unexpected error"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors, new InternalErrorReason());
		}
	}

	/**
	 * Resolves a path relative to the restore root; an unknown path becomes an IOException, which
	 * processQueue counts against that item and then moves on.
	 */
	protected FilePackage restoreFileForPath(FilePath partialPath) throws IOException
    {
    	RestoreFileDescriptor returnRFP = restoreRoot.getChild(partialPath);
    	if (returnRFP != null)
    		return returnRFP.getFilePackage(true);
    	else
    		throw new IOException("Could not find path "+partialPath+" in restore source");
    }

	/**
	 * Pairs a queued directory with the source metadata captured when it is pushed; the metadata
	 * is written to the destination when the entry is popped.
	 */
	class DirectoryStackItem
	{
		BackupItemDirectory directory;
		ClientFileMetaData md;
		
		public DirectoryStackItem(BackupItemDirectory directory, ClientFileMetaData md)
		{
			this.directory = directory;
			this.md = md;
		}
	}
	/**
	 * Depends on the queue giving each directory before its descendants. For example, with stack
	 * [/a, /a/b] and next directory /c, /a/b and then /a are popped and get their metadata, and /c
	 * is pushed. Files never pop the stack.
	 */
	public void processQueue(FileOperationQueueReader queueToProcess) throws AbortedException, IOException
	{
        BackupItem	curItem;
        ClientFile destRoot = null;
		FileCopy fileCopier = SystemInfo.getSystemInfo().getFileCopy();
        BackupDest src = description.getRestoreSource();
        
        // On Windows the existence check and mkdir run as the backup-set user; elsewhere plain
        // calls are used.
        if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
        {
        	destRoot = getDestinationRoot();
        	if (!(destRoot.exists(src.getBackupSetUser())))
        	{
        		destRoot.mkdir(src.getBackupSetUser());
        	}
        }
        else
        {
        	destRoot = getDestinationRoot();
	        if (!destRoot.exists())
	        	destRoot.mkdir();
        }
        ArrayList<DirectoryStackItem> directoryStack = new ArrayList<DirectoryStackItem>();
        // The loop ends when getNext returns null; the pause and abort check on each item lets a
        // pause or abort take effect between items.
        while ((curItem = queueToProcess.getNext(pauser)) != null)
        {
        	pauser.checkPauseAndAbort();
        	FilePath partialPath = curItem.getFilePath();
        	preflightLogger.warn(new WarnLogMessage("Processing {0}", partialPath));
        	try
			{
        		if (curItem instanceof BackupItemDirectory)
        		{
					FilePackage srcFile = restoreFileForPath(partialPath);
					BackupItemDirectory curDirectory = (BackupItemDirectory)curItem;
					preflightLogger.warn(new WarnLogMessage("Got directory from queue - curDirectory = {0}", partialPath.toString()));
					progress.setProgressFile(srcFile.getFilePath(), srcFile.getMetaData().getFileLength(), (FileBackupStatus)curItem.getProperty("status"), true, curItem.getQueuePosition());
			        ClientFile createDir = destRoot.getChild(partialPath);
		        	// A newly made directory counts as copied; an existing one may have extra
		        	// entries removed instead.
		        	if (!createDir.exists())
		        	{
		        		if (!createDir.mkdir())
		        			throw new IOException("Could not create directory "+createDir.getAbsolutePath());
		        		if (srcFile != null)
		        			progress.fileCopied(srcFile, objectsToBackup, bytesToBackup, bytesBackedUp);
		        	}
		        	else
		        	{
		        		// Extras are removed only when the delete setting is non-zero and the
		        		// source is neither incremental nor a versioned removable destination.
		        		// Each destination name is mapped through getCheckName before it is looked
		        		// up among the directory's backed-up children.
		        		if (description.getDeleteFilesNotInBackup() != 0)
		        		{
		        			if (!description.getRestoreSource().getOptions().isIncremental() && !description.getRestoreSource().getOptions().isVersionedRemovableDest())
		        			{
		        				String fileNames[] = createDir.list();
		        				if (fileNames != null)
		        				{
		        					for (int curFileNum = 0; curFileNum < fileNames.length; curFileNum++)
		        					{
		        						pauser.checkPauseAndAbort();
		        						String curFileName = fileNames[curFileNum];
		        						String checkFileName = getCheckName(curFileName);
		        						BackupItem checkItem = curDirectory.getChild(checkFileName);
		        						
		        						if (checkItem == null)
		        						{
		        							ClientFile deleteFile = createDir.getChild(curFileName);
		        							disposeOfFileOrDirectory(deleteFile);
		        						}
		        					}
		        				}
		        			}
		        			else
		        			{
		        				// Deleted file names are fetched but not yet acted upon
		        				restoreSession.getDeletedFileNames(partialPath);
		        			}
						        		
		        		}
		        	}
					// Before pushing the new directory, every stack entry that is not its ancestor
					// is closed: metadata applied, entry popped and marked finished.
					DirectoryStackItem inProcessDirItem = null;
					if (directoryStack.size() > 0)
					{
						inProcessDirItem = directoryStack.get(directoryStack.size() - 1);
						try
						{
							while (directoryStack.size() != 0 && (!(curDirectory.getFilePath().startsWith(inProcessDirItem.directory.getFilePath()))))
							{
								preflightLogger.debug("Popping stack - curDirectory = "+curDirectory.getFilePath()+" inProcessDirItem = "+inProcessDirItem.directory.getFilePath());

									 ClientFile processingDestDir = destRoot.getChild(inProcessDirItem.directory.getFilePath());
									 processingDestDir = destRoot.getChild(inProcessDirItem.directory.getFilePath());
									 ClientFileMetaData md = (inProcessDirItem).md;
									processingDestDir.setMetaData(md);
									preflightLogger.info(new InfoLogMessage("Restored directory {0} to {1}", inProcessDirItem.directory.getFilePath(), processingDestDir));
									directoryStack.remove(directoryStack.size() - 1);
									inProcessDirItem.directory.finished();
									if (directoryStack.size() > 0)
										inProcessDirItem = directoryStack.get(directoryStack.size() - 1);
									else
										inProcessDirItem = null;
							}
						} catch (IOException ioe)
						{
							preflightLogger.error(new IOExceptionLogMessage(), ioe);
							numberOfErrors++;
							while (directoryStack.size() != 0 && (!(curDirectory.getFilePath().startsWith(inProcessDirItem.directory.getFilePath()))))
							{
								DirectoryStackItem finishedDirectory = directoryStack.get(directoryStack
										.size() - 1);
								finishedDirectory.directory.finished();
								// Directory finished out of order.  Pop it off the stack
								directoryStack.remove(directoryStack.size() - 1);
							}
						} catch (NullPointerException npe)
						{
							preflightLogger.error(new NullPointerLogMessage(), npe);
							numberOfErrors++;
							while (directoryStack.size() != 0 && (!(curDirectory.getFilePath().startsWith(inProcessDirItem.directory.getFilePath()))))
							{
								DirectoryStackItem finishedDirectory = directoryStack.get(directoryStack
										.size() - 1);
								finishedDirectory.directory.finished();
								// Directory finished out of order.  Pop it off the stack
								directoryStack.remove(directoryStack.size() - 1);
							}
						}
					}
					// The push reads the source metadata now; if that lookup throws, the directory
					// is not pushed and the outer catch counts the error.
					directoryStack.add(new DirectoryStackItem(curDirectory, restoreFileForPath(curDirectory.getFilePath()).getMetaData()));
        		}
        		else
        		{
        			// Anything that is not a directory goes through doFileCopy.
        			doFileCopy(queueToProcess, curItem, fileCopier, src, destRoot, partialPath);
        		}
			} catch (IOException ioe)
			{
				preflightLogger.error(new ErrorLogMessage("Could not restore file {0}", curItem.getFilePath()), ioe);
				numberOfErrors++;
			}
		}
		
		// Once the queue is empty, the directories still open are closed deepest first. A failure
		// stops the remaining ones from getting metadata and counts one error.
		try
		{
			while (directoryStack.size() != 0)
			{
				DirectoryStackItem inProcessDirItem = directoryStack.get(directoryStack.size() - 1);
	
					 ClientFile processingDestDir = destRoot.getChild(inProcessDirItem.directory.getFilePath());
					 processingDestDir = destRoot.getChild(inProcessDirItem.directory.getFilePath());
					 ClientFileMetaData md = (inProcessDirItem).md;
					processingDestDir.setMetaData(md);
					preflightLogger.info(new InfoLogMessage("Restored directory {0} to {1}", inProcessDirItem.directory.getAbsolutePath(),
							processingDestDir));
					directoryStack.remove(directoryStack.size() - 1);
					inProcessDirItem.directory.finished();
					if (directoryStack.size() > 0)
						inProcessDirItem = directoryStack.get(directoryStack.size() - 1);
					else
						inProcessDirItem = null;
			}
		} catch (IOException ioe)
		{
			numberOfErrors++;
			String name = "";
			if (curItem != null)
				name = curItem.getName();
			preflightLogger.error(new ErrorLogMessage("Permission setting on {0} failed", name), ioe);
		}
	}

	/**
	 * With create-new-folder on, the result is a child of the chosen destination named after the
	 * restore root, or restore-dir when no root is known yet; for example destination dest with
	 * root Docs gives dest/Docs.
	 */
	private ClientFile getDestinationRoot() throws IOException
	{
		ClientFile destinationRoot = description.getRestoreDestination();
		if (description.isCreateNewFolder())
		{
			String newFolderName;
			if (this.restoreRoot != null)
			{
				newFolderName = restoreRoot.getName();
			}
			else
				newFolderName = "restore-dir";
			destinationRoot = destinationRoot.getChild(newFolderName);
		}
		return destinationRoot;
	}

	/**
	 * Only a setting of 1 deletes the entry; any other value leaves it in place.
	 */
	private void disposeOfFileOrDirectory(ClientFile deleteFile) throws IOException, AbortedException
	{
		switch(description.getDeleteFilesNotInBackup())
		{
	    	case 1:
	    		deleteFileOrDirectory(deleteFile, pauser);
	    		break;
	    	default:
	    		break;
		}
	}

	/**
	 * Directories are removed recursively; a plain file is deleted only if it exists.
	 */
	protected void deleteFileOrDirectory(ClientFile deleteFile, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		if (deleteFile.isDirectory())
			deleteDirectory(deleteFile, pauser);
		else
		{
		    if (deleteFile.exists())
		    {
		    	copyingLogger.info(new InfoLogMessage("Deleting file {0} from destination", deleteFile.getAbsolutePath()));
				deleteFile.delete();
		    }
		}
	}
    /**
     * Tries a plain delete first, which succeeds for an empty directory. Otherwise it lists the
     * children, recurses into subdirectories, reports each removed file to progress and deletes
     * it, then deletes the directory again, ignoring the result.
     */
    public void deleteDirectory(ClientFile directoryToDelete, PauserControlleeIF pauser) throws IOException, AbortedException 
    {
    	copyingLogger.info(new InfoLogMessage("Deleting directory {0} from destination", directoryToDelete.getAbsolutePath()));
    	if (!directoryToDelete.delete())
    	{
    		pauser.checkPauseAndAbort();
    		String filesToDelete[] = directoryToDelete.list();
    		if (filesToDelete != null)
    		{
    			for (int curFileNum = 0; curFileNum < filesToDelete.length; curFileNum++)
    			{
    				pauser.checkPauseAndAbort();
    				ClientFile curFileToDelete = directoryToDelete.getChild(filesToDelete[curFileNum]);
    				if (curFileToDelete.isDirectory())
    					deleteDirectory(curFileToDelete, pauser);
    				else
    				{
    					progress.fileRemoved(curFileToDelete);
    					copyingLogger.info(new InfoLogMessage("Deleting file {0} from destination", curFileToDelete.getAbsolutePath()));
    					curFileToDelete.delete();
    				}
    			}
    		}
    		directoryToDelete.delete();
    	}
    }

    /**
     * Strips the stored suffixes so destination names can be matched against backup children:
     * "a.as.gz" becomes "a" when compressed, "a.as.enc" becomes "a" when protected, and
     * "a.as.gz.enc" matches neither of the first two tests, so the third strips 10 characters and
     * gives "a".
     */
    private String getCheckName(String curFileName)
	{
		BackupDest destinationRestoringFrom = description.getRestoreSource();
		String checkFileName = curFileName;
		if (destinationRestoringFrom.getOptions().isCompressed() && checkFileName.endsWith(".as.gz"))
			checkFileName = checkFileName.substring(0, checkFileName.length() - 6);
		if (destinationRestoringFrom.getOptions().isPasswordProtected() && checkFileName.endsWith(".as.enc"))
		{
			checkFileName = checkFileName.substring(0, checkFileName.length() - 7);
		}
		if (destinationRestoringFrom.getOptions().isPasswordProtected() && destinationRestoringFrom.getOptions().isCompressed() && checkFileName.endsWith(".as.gz.enc"))
		{
			checkFileName = checkFileName.substring(0, checkFileName.length() - 10);
		}
		
		return checkFileName;
	}

	/**
	 * Decompression starts from the source's compressed option and is switched off when the stored
	 * name lacks the compressed suffix. For split files the first segment's name with ".0.spt"
	 * removed is checked; a name without ".0.spt" leaves the flag as it is. For single files the
	 * suffix is also removed from the destination name.
	 */
	protected void doFileCopy(FileOperationQueueReader queueToProcess, BackupItem curItem,
			FileCopy fileCopier, BackupDest src, ClientFile destRoot, FilePath partialPath) throws IOException, AbortedException
	{
		boolean decompress = src.getOptions().isCompressed();
		boolean isMultiSegment = false;
		SegmentInfo segmentInfo [] = (SegmentInfo [])curItem.getProperty("splitFileInfo");
		if (segmentInfo != null && segmentInfo.length > 0)
			isMultiSegment = true;
	
		
		// The cast requires a LocalFSBackupDest source; the split-file branch below likewise
		// requires a LocalMultiVolumeRestoreSession.
		User backupSetUser = ((LocalFSBackupDest)src).getBackupSetUser();
		// First check decompression
		if (decompress)
		{
			String compressedSuffix = ((LocalFSBackupDest)src).getCompressedFileExtension();
			if (isMultiSegment)
			{
				String checkName = segmentInfo[0].getSegmentFileName();
				if (checkName.endsWith(".0.spt"))
				{
					checkName = checkName.substring(0, checkName.length() - ".0.spt".length());
					if (!checkName.endsWith(compressedSuffix))
						decompress = false;
				}
			}
			else
			{
				if (partialPath.getName().endsWith(compressedSuffix))
				{
					String fileName = partialPath.getName().substring(0, partialPath.getName().length() - compressedSuffix.length());
					partialPath = partialPath.getParent().getChild(fileName);
				}
				else
					decompress = false;
			}

		}

		ClientFile destination = destRoot.getChild(partialPath);
		if (isMultiSegment)
		{
			// Split files are read through a descriptor over all segments. A relative path is
			// anchored at the root only for the progress display, and the destination keeps the
			// queue's name.
			MultiVolumeRestoreSplitFileDescriptor sourceSFD = new MultiVolumeRestoreSplitFileDescriptor(curItem.getFilePath(), segmentInfo, (LocalMultiVolumeRestoreSession)restoreSession, pauser);
			FilePath sfdFilePath = sourceSFD.getFilePath();
			if (!sfdFilePath.isAbsolute())
				sfdFilePath = FilePath.getFilePath("/").getChild(sfdFilePath);
			progress.setProgressFile(sfdFilePath, sourceSFD.getLength(), (FileBackupStatus)curItem.getProperty("status"), false, curItem.getQueuePosition());
			fileCopier.copyFile(sourceSFD, decompress, destination, false, true, pauser, progress);
	        progress.fileCopied(curItem, objectsToBackup, bytesToBackup, bytesBackedUp);

		}
		else
		{
			FilePackage source = restoreFileForPath(curItem.getFilePath());
			progress.setProgressFile(source.getFilePath(), source.getMetaData().getFileLength(), (FileBackupStatus)curItem.getProperty("status"), false, curItem.getQueuePosition());
			// The length is added before the copy, so the figure passed to fileCopied already
			// includes this file.
			bytesBackedUp += source.getMetaData().getFileLength();
			fileCopier.copyFile(backupSetUser, source, decompress, destination, false, true, pauser, progress);
	        progress.fileCopied(source, objectsToBackup, bytesToBackup, bytesBackedUp);

		}
			
		copyingLogger.info(new InfoLogMessage("Restored file {0} to {1}", curItem.getFilePath(), destination));
		// The item is marked finished only after the copy has succeeded; a thrown copy error skips
		// it.
		curItem.finished();
	}

	@Override
	public boolean logToOwnFile() {
		return true;
	}

	/**
	 * Four phases, matching the four phase loggers fetched in execute.
	 */
	@Override
	public int getNumberOfLoggingPhases() {
		return 4;
	}

	@Override
	public boolean useTreeLogFile() {
		return true;
	}

	@Override
	public boolean isHealthy() {
		return true;
	}
}
