/*
 * Runs one two-way synchronization between the primary and secondary roots of a synchronization
 * set, which is kept only as an object handle. execute mounts both volumes and pins them, prepares
 * a trash folder for each side, and scans the roots with a SynchronizationScanner. It then starts
 * this same object as a worker thread whose run drains the scanner's FileSynchronizationQueue,
 * copying items, skipping conflicts or disposing of missing items. The two threads share the
 * queue, the error and conflict counters and the progress indicator. execute must mark the queue
 * finished and join the worker before it records the sync time, and its finally block releases the
 * dismount inhibits and builds the status.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.SynchronizationScanner;
import com.qualatia.indelible.client.executor.SynchronizationScannerRestartInfo;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.logging.OperationFailureReason;
import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.NameRule;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SynchronizationExecutionAction2 extends ExecutionAction<BackupLoggerPhases> implements Runnable
{
	static final long serialVersionUID = 893705787510062068L;
	/**
	 * The only non-transient field declared here, so it alone (with inherited state) survives
	 * serialization; all transient fields are rebuilt at the start of execute.
	 */
	IndelibleObjectHandle setToSynchronizeHandle;
	/**
	 * Set while the first scan runs and cleared before the worker thread starts.
	 */
	transient boolean scanning;
	/**
	 * Totals taken from the scanner and refreshed after the second pass; bytesSynchronized grows
	 * on the worker thread by each copied file's length and is passed to progress.fileCopied.
	 */
	transient int objectsToSynchronize;
	transient long bytesSynchronized;
	transient long bytesToSynchronize;
	/**
	 * Incremented only by the worker thread; execute reads it after joining, and any non-zero
	 * value makes the result a completion with errors.
	 */
	transient int numErrors = 0;
	/**
	 * Every conflict also increments numErrors, so a run with conflicts always has numErrors of at
	 * least numConflicts.
	 */
	transient int numConflicts = 0;
	/**
	 * Filled by the scanner and consumed in run; execute assigns it before starting the worker and
	 * nulls it in finally.
	 */
	transient FileSynchronizationQueue items;
	private transient BackupServerProgressIndicator progress;
	/**
	 * User who started the run: passed to mountVolume on Windows, used to find each volume's trash
	 * directory, and set as owner of items moved to trash.
	 */
	private transient User trashCanOwner;
	/**
	 * Set only when missing items go to trash and the volume has a trash directory; a null trash
	 * path makes disposeOfMissingItem throw for that side.
	 */
	private transient ClientFile primaryTrashDir;
	private transient ClientFile secondaryTrashDir;
	private transient FilePath primaryTrashPath, secondaryTrashPath, primaryRootPath, secondaryRootPath;
    /**
     * One logger per phase, fetched from the group in execute and kept in fields because run uses
     * them from the worker thread.
     */
    protected transient iGeekLogger preflightLogger;
    protected transient iGeekLogger scanningLogger;
    protected transient iGeekLogger copyingLogger;
    protected transient iGeekLogger postflightLogger;

    /**
     * Stores only the set's OID; the set itself is looked up again on each getSynchronizationSet
     * call.
     */
    public void setSynchronizationSet(SynchronizationSet newSyncSet)
    {
        setToSynchronizeHandle = new IndelibleObjectHandle(newSyncSet.getOID());
    }

    /**
     * Resolves the handle on every call, returning null when no set was assigned or when the
     * lookup throws RemoteException or IOException, after printing the stack trace.
     */
    public SynchronizationSet getSynchronizationSet()
    {
        if (setToSynchronizeHandle == null)
            return null;
        try {
            return (SynchronizationSet) setToSynchronizeHandle.getObject();
        } catch (RemoteException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    @Override
	public ExecutionActionStatus execute(LocalLoggerGroup<BackupLoggerPhases> regLogger, ExecutionEngine inEngine,
            User executionInitiatorUser, ExecutionEnginePauseAbort inPauser, PerformanceInfo performanceInfo) throws AbortedException
	{
	    loggerGroup	= regLogger;
        preflightLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kPreflightPhase);
        scanningLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kScanningPhase);
        copyingLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
        postflightLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase);

		pauser	= inPauser;
		engine = inEngine;
		trashCanOwner = executionInitiatorUser;
		// success marks a normal finish, wasAborted a user abort, and failed an abort or key
		// error; the finally block turns these into the returned status.
		boolean success = false;
        boolean wasAborted = false;
        boolean failed = false;
        OperationFailureReason	reason	= null;
		Volume primaryVolume = null;
		Volume secondaryVolume = null;

		SynchronizationExecutionActionStatus retVal;
		Date startTime = new Date();
        try
        {
        	progress = new BackupServerProgressIndicator(loggerGroup, executionInitiatorUser, performanceInfo);
        	// Counters are reset so that each execution starts from zero.
        	objectsToSynchronize = 0;
        	bytesSynchronized = 0;
        	bytesToSynchronize = 0;
			numErrors = 0;
	        numConflicts = 0;
	        
	        LocalFSBackupDest primary = getSynchronizationSet().getPrimary();
	        LocalFSBackupDest secondary = getSynchronizationSet().getSecondary();
	        // The root paths are kept so disposeOfMissingItem can compute relative paths when
	        // moving items to trash.
	        primaryRootPath = FilePath.getFilePath(primary.getRoot()); 
	        secondaryRootPath = FilePath.getFilePath(secondary.getRoot()); 
	        VolumeManager curVolumeManager = SystemInfo.getSystemInfo().getVolumeManager();
	        primaryVolume = primary.getRoot().getVolume();
	        int mountStatus;
	        // On Windows the mount also takes the initiating user; a non-zero status means the
	        // mount failed.
	        if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
	        	mountStatus = curVolumeManager.mountVolume(trashCanOwner, primaryVolume, 10*1000, false);
	        else
	        	mountStatus = curVolumeManager.mountVolume(primaryVolume, 10*1000, false);

	        // Returning here still runs the finally block, which calls allowDismount on the
	        // volumes assigned so far and computes retVal, but the method returns the status built
	        // on this line.
	        if (mountStatus != 0)
	        {
	            preflightLogger.fatal(new FatalLogMessage("Could not mount volume {0} for source {1}", primaryVolume, primary));
                return progress.synchronizationCompletedWithErrors(getSynchronizationSet(), 1, 0, primaryTrashPath, primaryRootPath, wasAborted, true, reason);
	        }
	        // Keeps the volume mounted until finally calls allowDismount.
	        primaryVolume.inhibitDismount();
	        secondaryVolume = secondary.getRoot().getVolume();
	        if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
	        	mountStatus = curVolumeManager.mountVolume(trashCanOwner, secondaryVolume, 10*1000, false);
	        else
	        	mountStatus = curVolumeManager.mountVolume(secondaryVolume, 10*1000, false);

	        if (mountStatus != 0)
	        {
	            preflightLogger.fatal(new FatalLogMessage("Could not mount volume {0} for source {1}", secondaryVolume, secondary));
                return progress.synchronizationCompletedWithErrors(getSynchronizationSet(), 1, 0, primaryTrashPath, primaryRootPath, wasAborted, true, reason);
	        }
	        secondaryVolume.inhibitDismount();

            // 1024 is the missing-item action the code labels as move to trash, matching the case
            // in disposeOfMissingItem; trash folders are prepared only for that action.
            if (getSynchronizationSet().getPrimary().getOptions().getMissingItemAction() == 1024)	// Move missing items to trash
            {
            	// Set up the root directory for missing items should there be a need to move any
            	MessageFormat trashNameFormatter = new MessageFormat(Internationalization.__("Missing Items {0, date,d MMM yyyy HH:mm:ss}"));
            	// Each side gets its own folder, named from the localized pattern and the current
            	// time; the two Date calls are separate, so the names can differ if the clock
            	// ticks between them.
            	ClientFile primaryTrashDirRoot = primary.getRoot().getVolume().getTrashDirectory(trashCanOwner);
            	if (primaryTrashDirRoot != null)
            	{
            		primaryTrashDir = primaryTrashDirRoot.getChild(trashNameFormatter.format(new Object[]{new Date()}));
            		primaryTrashPath = FilePath.getFilePath(primaryTrashDir);
            	}
            	else
            	{
            		// Without a trash directory, disposeOfMissingItem later throws for items on
            		// this side, and run counts each one as an error.
            		primaryTrashDir = null;
            		primaryTrashPath = null;
            	}
            	ClientFile secondaryTrashDirRoot = secondary.getRoot().getVolume().getTrashDirectory(trashCanOwner);
            	if (secondaryTrashDirRoot != null)
            	{
            		secondaryTrashDir = secondaryTrashDirRoot.getChild(trashNameFormatter.format(new Object[]{new Date()}));
            		secondaryTrashPath =FilePath.getFilePath(secondaryTrashDir);
            	}
            	else
            	{
            		secondaryTrashDir = null;
            		secondaryTrashPath = null;
            	}
            }
            preflightLogger.warn(new WarnLogMessage("Starting synchronization ''{0}''", new Serializable[]{getSynchronizationSet().getLongDescription()}));
            preflightLogger.warn(new WarnLogMessage("Synchronizing {0} and {1}", getSynchronizationSet().getPrimary().getRoot(), 
		                getSynchronizationSet().getSecondary().getRoot()));
		    preflightLogger.warn(new WarnLogMessage("Last synchronized at {0, date}", getSynchronizationSet().getLastSyncTime()));
		    // The scanner compares both roots against the last sync time and the set's options,
		    // and reports to the scanning logger and the shared progress indicator.
		    SynchronizationScanner scanner = new SynchronizationScanner(getSynchronizationSet().getPrimary().getRoot(), 
		    	getSynchronizationSet().getSecondary().getRoot(), 
		    	getSynchronizationSet().getLastSyncTime(), 
		    	getSynchronizationSet().getOptions(), scanningLogger, progress);
		    
	        // An owner the scanner already has is kept; otherwise the set's owner is used.
	        if (scanner.getBackupSetOwner() == null)
	        	scanner.setBackupSetOwner(getSynchronizationSet().getOwner());
	        // The worker is this object; it starts only after the first scan, once the queue field
	        // is set and the totals are known.
	        Thread listProcessorThread = new Thread(this);
	        
	        engine = inEngine;
	        scanner.setExcludeRules(getSynchronizationSet().getExcludeRules());
	        // Excludes each side's info directory at any depth, so the set's own bookkeeping is
	        // not synchronized; the rules below also exclude several macOS system items.
	        scanner.addExcludeRule(new NameRule("/**/"+getSynchronizationSet().getPrimary().getInfoDirName()+"/**", true, false));
	        scanner.addExcludeRule(new NameRule("/**/"+getSynchronizationSet().getSecondary().getInfoDirName()+"/**", true, false));
	        
	        scanner.addExcludeRule(new NameRule(".DS_Store", true, false));
	        scanner.addExcludeRule(new NameRule("/.fseventsd", true, false));
	        scanner.addExcludeRule(new NameRule(".Spotlight-V100", true, false));
	        
	        // Last abort point before scanning; an abort here goes to the AbortedException
	        // handler.
	        pauser.checkPauseAndAbort();
	        scanning	= true;
	        engine.setStatus(EngineStatus.kSynchronizeScanning);
            items = scanner.getSynchronizationQueue();
	        scanner.setUpdatePreflightScanning(true);

	        SynchronizationScannerRestartInfo restartInfo = null;
	        boolean doSecondPass = false;
	        try
	        {
	        	scanner.scan(false, pauser);	// On the first scan - don't actually create a backup operation queue. 
	        }
	        catch (QueueFullException e1)
	        {
	        	// A full queue stops the first scan. The stopping point is kept for the second
	        	// pass, and the scan-only pass gets a clone as its start point, while restartInfo
	        	// itself stays for the second pass.
	        	restartInfo = (SynchronizationScannerRestartInfo)e1.getPathQueueFullAt();
	        	try
	        	{
	        		scanner.setStartPoint((SynchronizationScannerRestartInfo)restartInfo.clone());
	        	}
	        	catch (CloneNotSupportedException e)
	        	{
	        		throw new InternalError("Clone not supported by RestartInfo");
	        	}
	        	doSecondPass = true;
	        	// Set up to scan only, without computing objects to backup.  This should fill in the
	        	// remaining root directories setting the hasData flag
	        	scanner.setScanOnly(true);
	        	scanner.scan(true, pauser);
	        }
	        // Totals from the first scan (plus the scan-only pass when the queue filled) feed the
	        // progress indicator before copying begins; the item count is narrowed to int.
	        objectsToSynchronize = (int)scanner.getItemsToProcess();
	        bytesToSynchronize = scanner.getBytesToProcess();

	        progress.setTotalBytesToBeBackedup(bytesToSynchronize);
	        progress.setTotalFilesToBeBackedup(objectsToSynchronize);
	        scanning = false;

	        bytesSynchronized = 0;
	        scanning = false;
	        engine.setStatus(EngineStatus.kSynchronizing);
	        // From here the worker consumes items while this thread may still be adding more in
	        // the second pass.
	        listProcessorThread.start();
            if (doSecondPass)
            {
            	scanner.setUpdatePreflightScanning(false);	// Don't update the preflight logger while we scan the second time
            	scanner.setScanOnly(false); // We need to create the operation queue on the second pass
            	// Resumes from the restart info captured at the QueueFullException.
            	scanner.setStartPoint(restartInfo);
            	try
            	{
            		scanner.scan(true, pauser);	// On the second scan, create a backup operation queue
            	}
            	catch (IOException e)
            	{
            		// Lets the copy thread drain the queue and end before the queue is released.
            		items.setFinished();
            		try
            		{
            			listProcessorThread.join();
            		} catch (InterruptedException ie) {
            			// Ignore
            		}
            		// Rethrown after the join, so the outer IOException handler logs it with the
            		// worker already stopped.
            		throw e;
            	}
            }
            // Marks the end of input so that items.getNext can return null once the queue drains,
            // which ends the worker's loop and lets the join below return.
            items.setFinished();
            // Only when the queue has a root 0 are the totals replaced by the operation queue's
            // count of added objects.
            BackupItemDirectory primaryRoot = items.getRoot(0);
            if (primaryRoot != null)
            {
            	// Because the operation queue won't exist until the second pass, we use the scanner to keep
            	// track of the objects to synchronize
            	objectsToSynchronize = (int)scanner.getOperationQueue().getTotalObjectsAdded();
            	bytesToSynchronize = scanner.getBytesToProcess();
            	progress.setTotalFilesToBeBackedup(objectsToSynchronize);
            }
	        try
	        {
	        	// Waits for the worker before numErrors and numConflicts are read in finally; an
	        	// interrupt ends the wait early.
	        	listProcessorThread.join();
	        } catch (InterruptedException e) {
	        	// Ignore
	        }
	        // Checked after the worker has ended, so aborts the worker raised, including its
	        // kAbortedDueToErrors aborts, are seen here before the sync time is recorded.
	        pauser.checkPauseAndAbort();
            // The time is stored and written only for runs that reach this point; the next run's
            // scanner receives it as the last sync time.
            getSynchronizationSet().setLastSyncTime(new Date());
            getSynchronizationSet().writeInfo();
		    preflightLogger.warn(new WarnLogMessage("{0} and {1} synchronized", getSynchronizationSet().getPrimary().getRoot(), 
	                getSynchronizationSet().getSecondary().getRoot()));
	        success = true;
        }
        catch (IOException e)
        {
            preflightLogger.error(new ErrorLogMessage("IOException in backup execution"), e);
            success	= false;
        }
		
        catch (AbortedException e)
        {
            // Aborts really throw an exception
            if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
                wasAborted	= true;
            failed = true;
            reason	= pauser.getAbortReason();
            success	= false;
        }
        catch (KeysDontMatchException e) {
            preflightLogger.error(new ErrorLogMessage("Encryption keys are corrupted"));
            success = false;
            failed  = true;
        }
        finally
        {
        	// On the normal path the worker has already been joined when the queue is dropped.
        	items = null;
        	if (primaryVolume != null)
        	{
        		try 
        		{
        			primaryVolume.allowDismount();
        		} catch (IOException e) {
        			Logger logger = Logger.getLogger(getClass());
        			logger.error(new ErrorLogMessage("Caught exception IOException"), e);
        		}
        	}
        	if (secondaryVolume != null)
        	{
        		try 
        		{
        			secondaryVolume.allowDismount();
        		} catch (IOException e) {
        			Logger logger = Logger.getLogger(getClass());
        			logger.error(new ErrorLogMessage("Caught exception IOException"), e);
        		}
        	}
    		// Example: 2 conflicts and 1 copy error give numErrors 3 and numConflicts 2, so the
    		// with-errors status is returned; so is every exception path, since success stays
    		// false.
    		if (success && numErrors == 0 && numConflicts == 0)
    			retVal = progress.synchronizationCompletedSuccessfully(getSynchronizationSet());
    		else
    			retVal = progress.synchronizationCompletedWithErrors(getSynchronizationSet(), numErrors, numConflicts, engine.getVerboseLogFilePath(), engine.getSummaryLogFilePath(), wasAborted, failed, reason);
     	}
   
		
		return retVal;
		
	}

	/**
	 * Worker loop: takes items until getNext returns null and handles each one according to its
	 * operation.
	 */
	public void run() 
	{		
		try {	
			LocalFSBackupDest primary = getSynchronizationSet().getPrimary();
			ClientFile primaryRoot = primary.getRoot();
			LocalFSBackupDest secondary = getSynchronizationSet().getSecondary();
			ClientFile secondaryRoot = secondary.getRoot();
			// Copies run as the primary side's backup-set user.
			User backupSetUser = primary.getBackupSetUser();

			FileCopy copier = SystemInfo.getSystemInfo().getFileCopy();
			long lastMessageSentTime = 0;
			BackupItem curItem;
			while ((curItem = items.getNext(pauser)) != null)
			{
				ClientFile fromFile, toFile;
				try
				{
					// Root 0 items copy from primary to secondary; any other root number copies
					// from secondary to primary.
					if (curItem.getRootNum() == 0)
					{
						fromFile = primaryRoot.getChild(curItem.getFilePath());
						toFile = secondaryRoot.getChild(curItem.getFilePath());
					}
					else
					{
						fromFile = secondaryRoot.getChild(curItem.getFilePath());
						toFile = primaryRoot.getChild(curItem.getFilePath());
					}
				} catch (IOException e) {
					// A path that cannot be resolved counts as one error, and the item is skipped
					// without finished being called on it.
					preflightLogger.error(new ErrorLogMessage("Caught IOException get files to synchronized"), e);
					numErrors ++;
					continue;
				}
				try
				{
					progress.setProgressFile(fromFile.getFilePath(), fromFile.totalLength(), (FileBackupStatus)curItem.getProperty("status"), fromFile.isDirectory(), curItem.getQueuePosition());	
					switch (curItem.getOperation())
					{
					// Conflicted items are left untouched on both sides.
					case kConflictOperation:
						copyingLogger.warn(new WarnLogMessage("Skipping conflicted file {0}",fromFile));
						numConflicts ++;
						numErrors ++; 
						break;
					case kCopyOperation:
						// Files are copied and their length is added to bytesSynchronized;
						// directories are created only when missing, taking the source's metadata
						// and a modification time of now.
						if (fromFile.isFile())
						{
							progress.setProgressFile(fromFile.getFilePath(), fromFile.totalLength(), (FileBackupStatus)curItem.getProperty("status"), false, curItem.getQueuePosition());
							copyingLogger.info(new InfoLogMessage("Copying {0} to {1}", fromFile, toFile));
							copier.copyFile(backupSetUser, fromFile, false, toFile, false, true, pauser, progress);	
							bytesSynchronized += fromFile.length();
						}
						else
						{
							if (!toFile.exists())	// Otherwise probably takes care of itself in the file case
							{
								copyingLogger.info(new InfoLogMessage("Creating directory {0}", toFile));
								toFile.mkdir();
								ClientFileMetaData md = fromFile.getMetaData();
								toFile.setMetaData(md);
								md = toFile.getMetaData();
								toFile.setLastModified(System.currentTimeMillis());
							}
						}
						// A failure to update either side aborts the whole run with
						// kAbortedDueToErrors rather than counting as an error.
						try 
						{
							updateBackupTime(fromFile);
						} catch (IOException e)
						{
							copyingLogger.error(new ErrorLogMessage("Could not set backup time on file {0} - aborting synchronization", fromFile));
							pauser.abort(AbortReason.kAbortedDueToErrors);
						}
						try 
						{
							updateBackupTime(toFile);
						} catch (IOException e)
						{
							copyingLogger.error(new ErrorLogMessage("Could not set backup time on file {0} - aborting synchronization", toFile));
							pauser.abort(AbortReason.kAbortedDueToErrors);
						}
						
						progress.fileCopied(fromFile, objectsToSynchronize, bytesToSynchronize, bytesSynchronized);
						break;
					case kDeleteOperation:
						// rootNum 0 means the missing item is on the primary side, which selects
						// that side's root and trash paths.
						disposeOfMissingItem(fromFile, curItem.getRootNum() == 0, pauser);
						break;
					}
				
				} catch (IOException e)
				{
					// Any other IOException during an operation counts as one error, and the loop
					// continues with the next item.
					copyingLogger.error(new ErrorLogMessage("Caught IOException synchronizing {0} with {1}", fromFile, toFile), e);
					numErrors ++;
				}
				// Reports the item as done to the queue.
				curItem.finished();
			}
		} 
		catch (AbortedException e) 
		{
			// Ends the worker; the abort state stays on the pauser, where execute checks it.
			copyingLogger.error(new ErrorLogMessage("Synchronization aborted"));
			// Nothing useful to do here
		}
		catch (Exception e)
		{
			// Any other failure aborts the run, so execute's later pause and abort check fails it.
			copyingLogger.fatal(new FatalLogMessage("Synchronization action failed with unexpected exception"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors);
		}
		catch (Error e)
		{
			copyingLogger.fatal(new FatalLogMessage("Synchronization action failed with unexpected error"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors);
		}
	}

	@Override
    public void onSuccess(Logger logger)
    {	
	}
	
    /**
     * Reads the file's metadata and writes it back with setMetaData; an IOException from either
     * call reaches the copy case, which aborts the run.
     */
    void updateBackupTime(ClientFile updateFile) throws IOException
    {
    	ClientFileMetaData updateMD = updateFile.getMetaData();
    	Date backupTime = null;
    	long updateTime;
    	if (backupTime != null)
    		updateTime = backupTime.getTime()/1000;
    	else
    		updateTime = 0;
    	if ((updateTime & 1) == 0)
    		updateTime ++;
    	updateFile.setMetaData(updateMD);
    }
	@Override
	public void onError(Logger logger)
	{
	}

	@Override
	public boolean logToOwnFile() {
		return true;
	}
	
	/**
	 * Handles an item that is present on only one side, according to the primary options'
	 * missing-item action; a value that matches none of the three cases does nothing.
	 */
	protected void disposeOfMissingItem(ClientFile deleteFile, boolean primaryFile, PauserControlleeIF pauser) throws IOException, AbortedException
	{
        switch (getSynchronizationSet().getPrimary().getOptions().getMissingItemAction())
        {
        case 256:	// Leave missing items in place
            copyingLogger.info(new InfoLogMessage("Leaving file {0}", deleteFile));
            break;
        case 1024:	// Move missing items to trash
        {
        	FilePath rootPath, trashPath;
        	// The side of the deleted file decides which root and trash path apply.
        	if (primaryFile)
        	{
        		rootPath = primaryRootPath;
        		trashPath = primaryTrashPath;
        	}
        	else
        	{
        		rootPath = secondaryRootPath;
        		trashPath = secondaryTrashPath;
        	}
        	if (trashPath == null)
        		throw new IOException("No trash directory available for " + deleteFile);
        	FilePath deleteFilePath = FilePath.getFilePath(deleteFile);
        	// Example: root /A and file /A/docs/x.txt give relPath docs/x.txt, which moves to
        	// docs/x.txt under trashPath after its parent folder is created.
        	FilePath relPath = deleteFilePath.getPathRelativeTo(rootPath);
        	FilePath destinationPath = trashPath.getChild(relPath);
        	File destinationDir = new File(destinationPath.getParent().getPath());
        	
        	try {
        		destinationDir.mkdirs();
        		ClientFile destinationDirCF = SystemInfo.getSystemInfo().getClientFileForPath(destinationDir.getAbsolutePath());
        		ClientFile destinationFile = destinationDirCF.getChild(destinationPath.getName());
            	progress.fileRemoved(deleteFile);
        		copyingLogger.info(new InfoLogMessage("Moving file {0} to trash", deleteFile));
                deleteFile.renameTo(destinationFile);
        		// Give the file to the trash can user
        		ClientFileMetaData md = destinationFile.getMetaData();
        		// Sets the trash user as owner in the moved item's metadata.
        		md.setOwner(trashCanOwner);
        	} catch (IOException e)
        	{
        		// Any failure while moving to trash falls back to deleting the item outright.
        		copyingLogger.error(new ErrorLogMessage("Caught I/OException moving {0} to trash dir {1} - deleting file", deleteFile, destinationPath), e);
                deleteFileOrDirectory(deleteFile, pauser);
        	} catch (UserNotFoundException e)
        	{
        		copyingLogger.error(new ErrorLogMessage("Caught UserNotFoundException moving {0} to trash dir {1} user = {2} - deleting file", deleteFile, destinationPath, trashCanOwner), e);
                deleteFileOrDirectory(deleteFile, pauser);
        	}
            progress.fileRemoved(deleteFile);
            break;
        }
        case 512:	// Delete missing items
            copyingLogger.info(new InfoLogMessage("Deleting file {0}", deleteFile));
            deleteFileOrDirectory(deleteFile, pauser);
            progress.fileRemoved(deleteFile);
            break;
        }
	}
	
	 protected void    deleteFileOrDirectory(ClientFile deleteFile, 
	                                         PauserControlleeIF  pauser) throws IOException, AbortedException
	    {
	        // Directories are removed recursively; a plain file is deleted only if it exists, and
	        // a missing one is ignored.
	        if (deleteFile.isDirectory())
	        {
	            deleteDirectory(deleteFile, pauser);
	        }
	        else if (deleteFile.exists())
	        {
	            copyingLogger.info(new InfoLogMessage("Deleting file {0} from destination", deleteFile.getAbsolutePath()));
	            deleteFile.delete();
	        }
	    }

	    /**
	     * Deletes the directory and all of its contents.
	     * @param directoryToDelete
	     * @throws IOException 
	     * @throws AbortedException
	     */
	    public void deleteDirectory(ClientFile directoryToDelete,  PauserControlleeIF  pauser) throws IOException, AbortedException 
	    {
	           copyingLogger.info(new InfoLogMessage("Deleting directory {0} from destination", directoryToDelete.getAbsolutePath()));
	           // If this single delete succeeds, the recursive walk is skipped.
	           if (directoryToDelete.delete())
	               return;
	           // Checked before listing and before each entry, so a large tree can be paused or
	           // aborted partway through.
	           pauser.checkPauseAndAbort();
	           // A null listing skips straight to the final delete.
	           String [] filesToDelete = directoryToDelete.list();
	           if (filesToDelete != null)
	           {
	               for (int curFileNum = 0; curFileNum < filesToDelete.length; curFileNum++)
	               {
	                   pauser.checkPauseAndAbort();
	                   ClientFile curFileToDelete = directoryToDelete.getChild(filesToDelete[curFileNum]);
	                   if (curFileToDelete.isDirectory())
	                   {
	                       deleteDirectory(curFileToDelete, pauser);   // Recurse
	                   }
	                   else
	                   {
		            	// Each file inside is reported as removed; subdirectories report through
		            	// their own recursive call.
		            	progress.fileRemoved(curFileToDelete);
		   	        	copyingLogger.info(new InfoLogMessage("Deleting file {0} from destination", curFileToDelete.getAbsolutePath()));
	                       curFileToDelete.delete();
	                   }
	               }
	           }
	           // Deletes the now-emptied directory last, without checking the result.
	           directoryToDelete.delete();
	    }

	        @Override
	        public int getNumberOfLoggingPhases()
	        {
	                // Matches the four phase loggers fetched in execute.
	                return 4;
	        }

            @Override
        public boolean useTreeLogFile() {
                return true;
        }

            @Override
        public boolean isHealthy() {
	
	        // Healthy only while the handle resolves to a set.
	        return getSynchronizationSet() != null;
        }

}
