/*
 * Runs a two-way synchronization between the primary and secondary local folders of a
 * synchronization set. execute mounts both volumes and keeps them mounted. When missing items go
 * to the trash, it also prepares a dated trash folder on each side. It then has a scanner fill a
 * shared queue with items to copy, delete or report as conflicts. run is started on a second
 * thread and drains that queue: it copies in the direction given by each item's root number and
 * disposes of missing items according to the primary's option. run shares the error, conflict and
 * byte counters with execute, which reads them after joining the thread. The set is stored by
 * handle and reloaded on each access, and every other field declared here is transient and rebuilt
 * per run.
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

/**
 * Acts both as the executable action and as the Runnable for its own copy thread, so the worker
 * and execute share this instance's fields.
 */
public class SynchronizationExecutionAction extends ExecutionAction<BackupLoggerPhases> implements Runnable
{
	static final long serialVersionUID = 893705787510062068L;
	
	/**
	 * The set is kept only as an OID handle; every other field declared here is transient and is
	 * reset or rebuilt by execute on each run.
	 */
	IndelibleObjectHandle setToSynchronizeHandle;
	/**
	 * True only during the counting scan; it is cleared before the copy thread is started.
	 */
	transient boolean scanning;
	/**
	 * Totals come from the scanner and are refreshed after a second pass when the queue has a
	 * root; they are passed to progress.fileCopied together with bytesSynchronized on each copy.
	 */
	transient int objectsToSynchronize;
	transient long bytesSynchronized;
	transient long bytesToSynchronize;
	/**
	 * Changed by the copy thread and read by execute after the join; any non-zero value turns the
	 * result into completed-with-errors.
	 */
	transient int numErrors = 0;
	/**
	 * Each conflict also increments numErrors, so a conflict alone is enough to report errors.
	 */
	transient int numConflicts = 0;
	
	/**
	 * Filled by the scanner in execute and drained by run; execute drops the reference in finally.
	 */
	transient FileSynchronizationQueue items;
	private transient BackupServerProgressIndicator progress;
	/**
	 * The user who started the run; it is used to mount volumes on Windows, to find each volume's
	 * trash folder, and as the owner set on items moved to the trash.
	 */
	private transient User trashCanOwner;
	private transient ClientFile primaryTrashDir;
	private transient ClientFile secondaryTrashDir;
	/**
	 * Null when that volume offers no trash folder; a trash move on that side then fails with an
	 * IOException in disposeOfMissingItem.
	 */
	private transient FilePath primaryTrashPath;
	private transient FilePath secondaryTrashPath;
	/**
	 * Roots used to turn a missing item's absolute path into a relative one, which is then rebuilt
	 * under the trash folder.
	 */
	private transient FilePath primaryRootPath;
	private transient FilePath secondaryRootPath;
	protected transient iGeekLogger preflightLogger;
	protected transient iGeekLogger scanningLogger;
	protected transient iGeekLogger copyingLogger;
	protected transient iGeekLogger postflightLogger;
	
	
	public void setSynchronizationSet(SynchronizationSet newSyncSet)
	{
		// Stores only the OID; the set itself is loaded through the handle each time
		// getSynchronizationSet is called.
		setToSynchronizeHandle = new IndelibleObjectHandle<SynchronizationSet>(newSyncSet.getOID());
	}
	
	public SynchronizationSet getSynchronizationSet()
	{
		// Returns null when no set was assigned or when loading through the handle fails; the
		// stack trace is printed and the exception swallowed, and isHealthy relies on this null.
		if (setToSynchronizeHandle == null)
			return null;
		{
			try
			{
				return (SynchronizationSet) setToSynchronizeHandle.getObject();
			} catch (RemoteException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ExecutionActionStatus execute(LocalLoggerGroup<BackupLoggerPhases> regLogger, ExecutionEngine inEngine,
			User executionInitiatorUser, ExecutionEnginePauseAbort inPauser, PerformanceInfo performanceInfo) throws AbortedException
	{
		// Phase loggers are cached in fields so the copy thread and the helper methods can log
		// without the group.
		loggerGroup = regLogger;
		preflightLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kPreflightPhase);
		scanningLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kScanningPhase);
		copyingLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		postflightLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase);
		pauser = inPauser;
		this.engine = inEngine;
		trashCanOwner = executionInitiatorUser;
		boolean success = false;
		boolean wasAborted = false;
		boolean failed = false;	// Used to indicate if the backup absolutely failed or not
		OperationFailureReason reason = null;
		Volume primaryVolume = null;
		Volume secondaryVolume = null;
		Date startTime = new Date();
		SynchronizationExecutionActionStatus retVal;
		try
		{
			// Counters are zeroed on every call so a reused action starts each run from zero.
			progress = new BackupServerProgressIndicator(loggerGroup, executionInitiatorUser, performanceInfo);
			objectsToSynchronize = 0;
			bytesSynchronized = 0;
			bytesToSynchronize = 0;
			numErrors = 0;
			numConflicts = 0;

			LocalFSBackupDest primary = getSynchronizationSet().getPrimary();
			LocalFSBackupDest secondary = getSynchronizationSet().getSecondary();
			primaryRootPath = FilePath.getFilePath((File) primary.getRoot());
			secondaryRootPath = FilePath.getFilePath((File) secondary.getRoot());
			VolumeManager curVolumeManager = SystemInfo.getSystemInfo().getVolumeManager();
			
			// Do preflight stuff
			int mountStatus;
			primaryVolume = primary.getRoot().getVolume();
			// On Windows the volume is mounted as the initiating user; on other systems no user is
			// passed.
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				mountStatus = curVolumeManager.mountVolume(trashCanOwner, primaryVolume, 10000, false);
			else 
				mountStatus = curVolumeManager.mountVolume(primaryVolume, 10000, false);
			
			// Any non-zero status counts as failure; the run stops before anything is scanned and
			// reports one error.
			if (mountStatus != 0)
			{
				preflightLogger.fatal(new FatalLogMessage("Could not mount volume {0} for source {1}", primaryVolume, primary));
				return progress.synchronizationCompletedWithErrors(getSynchronizationSet(), 1, 0, 
						primaryTrashPath, primaryRootPath, wasAborted, true, reason);
			}

			// Keeps the volume mounted for the whole run; the matching allowDismount is in
			// finally.
			primaryVolume.inhibitDismount();
			secondaryVolume = secondary.getRoot().getVolume();
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				mountStatus = curVolumeManager.mountVolume(trashCanOwner, secondaryVolume, 10000, false);
			else 
				mountStatus = curVolumeManager.mountVolume(secondaryVolume, 10000, false);
			
			if (mountStatus != 0)
			{
				preflightLogger.fatal(new FatalLogMessage("Could not mount volume {0} for source {1}", secondaryVolume, secondary));
				return progress.synchronizationCompletedWithErrors(getSynchronizationSet(), 1, 0, 
						primaryTrashPath, primaryRootPath, wasAborted, true, reason);
			}

			secondaryVolume.inhibitDismount();
			
			// 1024 - missing items are moved to the trash
			if (getSynchronizationSet().getPrimary().getOptions().getMissingItemAction() == 1024)
			{
				// The folder name carries the current date and time, so each run moves missing
				// items into its own folder rather than mixing them with earlier runs.
				MessageFormat trashNameFormatter = new MessageFormat(Internationalization.__("Missing Items {0, date,d MMM yyyy HH:mm:ss}"));
				ClientFile primaryTrashDirRoot = primary.getRoot().getVolume().getTrashDirectory(trashCanOwner);
				if (primaryTrashDirRoot != null)
				{
					primaryTrashDir = primaryTrashDirRoot.getChild(trashNameFormatter.format(new Object[]{new Date()}));
					primaryTrashPath = FilePath.getFilePath((File) primaryTrashDir);
				}
				else
				{
					primaryTrashDir = null;
					primaryTrashPath = null;
				}
				ClientFile secondaryTrashDirRoot = secondary.getRoot().getVolume().getTrashDirectory(trashCanOwner);
				if (secondaryTrashDirRoot != null)
				{
					secondaryTrashDir = secondaryTrashDirRoot.getChild(trashNameFormatter.format(new Object []{new Date()}));
					secondaryTrashPath = FilePath.getFilePath((File) secondaryTrashDir);
				}
				else
				{
					secondaryTrashDir = null;
					secondaryTrashPath = null;
				}
			}

			preflightLogger.warn(new WarnLogMessage("Starting synchronization ''{0}''", new Serializable[]{getSynchronizationSet().getLongDescription()}));
			preflightLogger.warn(new WarnLogMessage("Synchronizing {0} and {1}", getSynchronizationSet().getPrimary().getRoot(), getSynchronizationSet().getSecondary().getRoot()));
			preflightLogger.warn(new WarnLogMessage("Last synchronized at {0, date}", getSynchronizationSet().getLastSyncTime()));

			// The scanner compares both roots against the last sync time and the set's options,
			// and reports to scanningLogger and progress.
			SynchronizationScanner scanner = new SynchronizationScanner(getSynchronizationSet().getPrimary().getRoot(), 
								getSynchronizationSet().getSecondary().getRoot(), 
								getSynchronizationSet().getLastSyncTime(),
								getSynchronizationSet().getOptions(), 
								scanningLogger, progress);
			// Falls back to the set's owner when the scanner has no owner of its own.
			if (scanner.getBackupSetOwner() == null)
				scanner.setBackupSetOwner(getSynchronizationSet().getOwner());
			// The thread is created now but started only once the item and byte totals are known.
			Thread listProcessorThread = new Thread(this);
			this.engine = inEngine;
			scanner.setExcludeRules(getSynchronizationSet().getExcludeRules());
			// A pattern of the form separator, **, info dir name, separator, ** excludes each
			// side's info directory at any depth, so the set's own bookkeeping is not
			// synchronized.
			scanner.addExcludeRule(new NameRule(File.separator+"**"+File.separator+getSynchronizationSet().getPrimary().getInfoDirName()+File.separator+"**", true, false));
			scanner.addExcludeRule(new NameRule(File.separator+"**"+File.separator+getSynchronizationSet().getSecondary().getInfoDirName()+File.separator+"**", true, false));
			scanner.addExcludeRule(new NameRule(".DS_Store", true, false));	// Exclude .DS_Store
			scanner.addExcludeRule(new NameRule(File.separator+".fseventsd", true, false));	// Exclude .fseventsd
			scanner.addExcludeRule(new NameRule(".Spotlight-V100", true, false));	// Exclude .Spotlight-V100
			
			pauser.checkPauseAndAbort();
			
			boolean doSecondPass = false;
			scanning = true;
			engine.setStatus(EngineStatus.kSynchronizeScanning);
			items = scanner.getSynchronizationQueue();
			scanner.setUpdatePreflightScanning(true);
			SynchronizationScannerRestartInfo restartInfo = null;
			
			// The first pass scans and queues items; when the queue fills, QueueFullException
			// carries the position where scanning stopped.
			try
			{
				scanner.scan(false, pauser);
			} catch (QueueFullException e)
			{
				// The counting pass gets a clone, so the original restart point stays intact for
				// the later real pass.
				restartInfo = (SynchronizationScannerRestartInfo)e.getPathQueueFullAt();
				try
				{
					scanner.setStartPoint((SynchronizationScannerRestartInfo)(restartInfo.clone()));
				} catch (CloneNotSupportedException e1)
				{
					throw new InternalError("Clone not supported by RestartInfo");
				}
				doSecondPass = true;
				scanner.setScanOnly(true);	// Scan the rest only to count the remaining items
				scanner.scan(true, pauser);

			}
			// At this point the totals cover the whole tree: the queued items plus the counted
			// remainder, if there is one.
			objectsToSynchronize = (int)scanner.getItemsToProcess();
			bytesToSynchronize = scanner.getBytesToProcess();
			progress.setTotalBytesToBeBackedup(bytesToSynchronize);
			progress.setTotalFilesToBeBackedup(objectsToSynchronize);
			scanning = false;
			bytesSynchronized = 0;
			scanning = false;
			engine.setStatus(EngineStatus.kSynchronizing);
			listProcessorThread.start();	// Process the queue while any second pass fills it

			// After a full queue, the scanner resumes from the saved point and keeps queuing while
			// run drains the queue, so the queue never has to hold the whole tree at once.
			if (doSecondPass)
			{
				scanner.setUpdatePreflightScanning(false);
				scanner.setScanOnly(false);
				scanner.setStartPoint(restartInfo);

				try
				{
					scanner.scan(true, pauser);
				}
				catch (IOException e)
				{
					// Lets the copy thread drain the queue and end before the queue is released.
					items.setFinished();
					try
					{
						listProcessorThread.join();
					} catch (InterruptedException ie)
					{
					}
					throw e;
				}
			}
			// Signals that no more items will arrive, so getNext in run returns null once the
			// queue is empty and the thread can end.
			items.setFinished();
			// When root 0 is present, the totals are refreshed from the queue's count of added
			// objects, so the progress total matches what was actually queued.
			BackupItemDirectory primaryRoot = items.getRoot(0);
			if (primaryRoot != null)
			{
				objectsToSynchronize = (int) scanner.getOperationQueue().getTotalObjectsAdded();
				bytesToSynchronize = scanner.getBytesToProcess();
				progress.setTotalFilesToBeBackedup(objectsToSynchronize);
			}
			
			try
			{
				// Waits for copying to finish; an interrupt is ignored and the method goes on.
				listProcessorThread.join();
			} catch (InterruptedException e)
			{
			}
			// Picks up an abort requested by the copy thread, for example after a failed
			// backup-time update or an unexpected exception, so the sync time is not advanced for
			// that run.
			pauser.checkPauseAndAbort();
			// The last sync time is stored and written only when scanning, copying and the abort
			// check have all passed.
			getSynchronizationSet().setLastSyncTime(new Date());
			getSynchronizationSet().writeInfo();
			preflightLogger.warn(new WarnLogMessage("{0} and {1} synchronized", getSynchronizationSet().getPrimary().getRoot(), getSynchronizationSet().getSecondary().getRoot()));
			success = true;
		} catch (IOException e)
		{
			preflightLogger.error(new ErrorLogMessage("IOException in backup execution"), e);
			success = false;
		} catch (AbortedException e)
		{
			// Only a user-initiated abort is reported as aborted; any abort marks the run as
			// failed and takes its reason from the pauser.
			if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
				wasAborted = true;
			failed = true;
			reason = pauser.getAbortReason();
			success = false;
		} catch (KeysDontMatchException e)
		{
			preflightLogger.error(new ErrorLogMessage("Encryption keys are corrupted"));
			success = false;
			failed = true;
		} finally
		{
			items = null;
			// Each volume is released only if it was reached; a dismount failure is logged and
			// does not change the result.
			if (primaryVolume != null)
				try
				{
					primaryVolume.allowDismount();
				} catch (IOException e)
				{
					Logger primaryDismountLogger = Logger.getLogger(getClass());
					primaryDismountLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				}
			if (secondaryVolume != null)
				try
				{
					secondaryVolume.allowDismount();
				} catch (IOException e)
				{
					Logger secondaryDismountLogger = Logger.getLogger(getClass());
					secondaryDismountLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				}

			// Success needs a completed run with zero errors and zero conflicts; otherwise the
			// engine's verbose and summary log paths go into the error report.
			if (success && numErrors == 0 && numConflicts == 0)
				retVal = progress.synchronizationCompletedSuccessfully(getSynchronizationSet());
			else
				retVal = progress.synchronizationCompletedWithErrors(getSynchronizationSet(),
						numErrors, numConflicts, 
						engine.getVerboseLogFilePath(), engine.getSummaryLogFilePath(),
						wasAborted, failed, reason);
		}
		return retVal;
	}

	/**
	 * Runs on the thread started by execute and takes items from the shared queue until getNext
	 * returns null after setFinished. An IOException on one item is counted in numErrors and the
	 * loop moves on. Any other exception or Error requests an abort through the pauser, so
	 * execute's later check fails the run.
	 */
	public void run()
	{
		// This is the "copy code" for synchronization
		try
		{
			LocalFSBackupDest primary = getSynchronizationSet().getPrimary();
			ClientFile primaryRoot = primary.getRoot();
			LocalFSBackupDest secondary = getSynchronizationSet().getSecondary();
			ClientFile secondaryRoot = secondary.getRoot();
			
			// Files are resolved and changed as the executing plan's owner, not as the initiating
			// user.
			User backupSetUser = engine.getExecutingPlan().getOwner();
			
			FileCopy copier = SystemInfo.getSystemInfo().getFileCopy();
			long lastMessageSentTime = 0;
			BackupItem curItem;
			// getNext takes the pauser, so a pause or abort also affects waiting for the next
			// item.
			while ((curItem = items.getNext(pauser)) != null)
			{
				ClientFile fromFile, toFile;
				try
				{
					// Root 0 is the primary, so copy from primary to secondary
					if (curItem.getRootNum() == 0)
						{
							fromFile = primaryRoot.getChild(backupSetUser, curItem.getFilePath());
							toFile = secondaryRoot.getChild(backupSetUser, curItem.getFilePath());
						}
						else
						{
							fromFile = secondaryRoot.getChild(backupSetUser, curItem.getFilePath());
							toFile = primaryRoot.getChild(backupSetUser, curItem.getFilePath());
						}

				} catch (IOException e)
				{
					preflightLogger.error(new ErrorLogMessage("Caught IOException get files to synchronized"), e);
					// An item whose files cannot be resolved is skipped and counted as an error.
					numErrors ++;
					continue;
				}
				try
				{
					FilePath fromPath;
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
						fromPath = fromFile.getFilePath(backupSetUser);
					else
						fromPath = fromFile.getFilePath();
					// Progress is reported before the operation, so conflicts and deletes show as
					// the current item too.
					progress.setProgressFile(fromPath, fromFile.totalLength(), (FileBackupStatus)curItem.getProperty("status"), fromFile.isDirectory(), curItem.getQueuePosition());
					switch(curItem.getOperation())
					{
					// Conflicted items are left untouched on both sides and counted both as
					// conflicts and as errors.
					case kConflictOperation:
						copyingLogger.warn(new WarnLogMessage("Skipping conflicted file {0}", fromFile));
						numConflicts++;
						numErrors++;
						break;
					case kCopyOperation:
						boolean isFile = false;
						if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
						{
							isFile = fromFile.isFile(backupSetUser);
						}
						else
						{
							isFile = fromFile.isFile();
						}
						// Anything that is not a plain file takes the directory branch.
						if (isFile)
						{
							progress.setProgressFile(fromPath, fromFile.totalLength(), (FileBackupStatus)curItem.getProperty("status"), false, curItem.getQueuePosition());
							copyingLogger.info(new InfoLogMessage("Copying {0} to {1}", new Serializable[]{fromFile, toFile}));
							if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
								copier.copyFile(backupSetUser, fromFile, false, toFile, false, true, pauser, progress);
							else
								copier.copyFile(fromFile, false, toFile, false, true, pauser, progress);
							// The length is read after copying; the running total feeds the byte
							// progress given to fileCopied.
							bytesSynchronized += fromFile.length();
						}
						else
						{
							if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
							{
								// An existing directory is left as it is; a new one gets the
								// source's metadata, and then its modification time is set to now.
								if (!toFile.exists(backupSetUser))
								{
									copyingLogger.info(new InfoLogMessage("Creating directory {0}", new Serializable[]{toFile}));
									toFile.mkdir(backupSetUser);
									ClientFileMetaData md = fromFile.getMetaData(backupSetUser);
									toFile.setMetaData(backupSetUser, md);
									md = toFile.getMetaData(backupSetUser);
									toFile.setLastModified(System.currentTimeMillis());
								}
							}
							else
							{
								if (!toFile.exists())
								{
									copyingLogger.info(new InfoLogMessage("Creating directory {0}", new Serializable[]{toFile}));
									toFile.mkdir();
									ClientFileMetaData md = fromFile.getMetaData();
									toFile.setMetaData(md);	// Be sure to copy the resource fork and any other attributes
									md = toFile.getMetaData();
									toFile.setLastModified(System.currentTimeMillis());
								}
							}
						}
						// Failing to update the backup time on either side aborts the whole
						// synchronization instead of counting a single error.
						try
						{
							if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
								updateBackupTime(backupSetUser, fromFile);
							else
								updateBackupTime(fromFile);
						} catch (IOException e)
						{
							copyingLogger.error(new ErrorLogMessage("Could not set backup time on file {0} - aborting synchronization", fromFile));
							pauser.abort(AbortReason.kAbortedDueToErrors);
						}
						try
						{
							if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
								updateBackupTime(backupSetUser, toFile);
							else
								updateBackupTime(toFile);
						} catch (IOException e)
						{
							copyingLogger.error(new ErrorLogMessage("Could not set backup time on file {0} - aborting synchronization", toFile));
							pauser.abort(AbortReason.kAbortedDueToErrors);
						}

						progress.fileCopied(fromFile, objectsToSynchronize, bytesToSynchronize, bytesSynchronized);
						break;
					case kDeleteOperation:
						// fromFile is the file on the side the item came from, and the boolean
						// tells disposeOfMissingItem which side's root and trash folder to use.
						disposeOfMissingItem(fromFile, curItem.getRootNum() == 0, pauser);
						break;
					default:
						preflightLogger.error(new ErrorLogMessage("Unown operation in get files to synchronized"));
						numErrors ++;
						break;
					}
				} catch (IOException e)
				{
					copyingLogger.error(new ErrorLogMessage("Caught IOException synchronizing {0} with {1}", fromFile, toFile), e);
					numErrors ++;
				}
				// Marks the queue item as done once it has been handled or its error counted.
				curItem.finished();
			}
		} catch (AbortedException e)
		{
			// An abort ends the loop quietly apart from this log line; execute's own abort check
			// then reports it.
			copyingLogger.error(new ErrorLogMessage("Synchronization aborted"));
		} 
		catch (Exception e)
		{
			copyingLogger.fatal(new FatalLogMessage("Synchronization action failed with unexpected exception"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors);
		} catch (Error e)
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
	 * Reads the file's metadata as the given user and writes it back with setMetaData. run calls
	 * it for both ends of each copied item, and an IOException here makes run abort the
	 * synchronization.
	 */
	void updateBackupTime(User backupSetUser, ClientFile updateFile) throws IOException
	{
		ClientFileMetaData updateMD = updateFile.getMetaData(backupSetUser);

		Date backupTime = null;
		long updateTime;
		if (backupTime != null)
		{
			updateTime = backupTime.getTime()/1000;
		}
		else
		{
			updateTime = 0;
		}
		if ((updateTime & 0x01) == 0)
		{
			updateTime++;	// Make the least significant bit an odd number
		}
		updateFile.setMetaData(backupSetUser, updateMD);
	}
	
	/**
	 * Same as the user variant, but without a user; run uses it on systems other than Windows.
	 */
	void updateBackupTime(ClientFile updateFile) throws IOException
	{
		ClientFileMetaData updateMD = updateFile.getMetaData();

		Date backupTime = null;
		long updateTime;
		if (backupTime != null)
		{
			updateTime = backupTime.getTime()/1000;
		}
		else
		{
			updateTime = 0;
		}
		if ((updateTime & 0x01) == 0)
		{
			updateTime++;	// Make the least significant bit an odd number
		}
		updateFile.setMetaData(updateMD);
	}
	
	@Override
	public void onError(Logger logger)
	{
		
	}

	@Override
	public boolean logToOwnFile()
	{
		return true;
	}

	/**
	 * Matches the four phases whose loggers execute fetches: preflight, scanning, copying and
	 * postflight.
	 */
	@Override
	public int getNumberOfLoggingPhases()
	{
		return 4;
	}
	
	/**
	 * Handles an item that is missing from one side according to the primary's missing-item
	 * option; any unlisted value does nothing. It runs on the copy thread, and an IOException that
	 * escapes reaches run, which counts it as an error.
	 */
	protected void disposeOfMissingItem(ClientFile deleteFile, boolean primaryFile, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		User backupSetUser = engine.getExecutingPlan().getOwner();

		switch(getSynchronizationSet().getPrimary().getOptions().getMissingItemAction())
		{
		case 256:	// leave the item in place
			copyingLogger.info(new InfoLogMessage("Leaving file {0}", new Serializable[]{deleteFile}));
			break;
		case 512:	// delete the item
			copyingLogger.info(new InfoLogMessage("Deleting file {0}", new Serializable[]{deleteFile}));
			deleteFileOrDirectory(deleteFile, pauser);
			progress.fileRemoved(deleteFile);
			break;
		case 1024:	// move the item to the trash
			FilePath rootPath, trashPath;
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
			// Raised when that side has no trash folder, so the item stays in place and run counts
			// an error.
			if (trashPath == null)
				throw new IOException("No trash directory for " + deleteFile);
			FilePath deleteFilePath = FilePath.getFilePath((File) deleteFile);
			// Example: root /A and item /A/docs/x.txt give docs/x.txt, so the item goes to
			// T/docs/x.txt inside that side's trash folder T, with T/docs created first.
			FilePath relPath = deleteFilePath.getPathRelativeTo(rootPath);
			FilePath destinationPath = trashPath.getChild(relPath);
			ClientFile destinationDir = SystemInfo.getSystemInfo().getClientFileForPath(destinationPath.getParent());
			try
			{
				destinationDir.mkdirs(backupSetUser);
				ClientFile destinationDirCF = SystemInfo.getSystemInfo().getClientFileForPath(destinationDir.getAbsolutePath());
				ClientFile destinationFile = destinationDirCF.getChild(backupSetUser, destinationPath.getName());
				
				progress.fileRemoved(deleteFile);
				copyingLogger.info(new InfoLogMessage("Moving file {0} to trash", new Serializable[]{deleteFile}));
				deleteFile.renameTo(backupSetUser, destinationFile);
				ClientFileMetaData md = destinationFile.getMetaData(backupSetUser);
				md.setOwner(trashCanOwner);
			} catch (IOException e)
			{
				copyingLogger.error(new ErrorLogMessage("Caught I/OException moving {0} to trash dir {1} - deleting file", deleteFile, destinationPath), e);
				deleteFileOrDirectory(deleteFile, pauser);
			}
			catch (UserNotFoundException e)
			{
				copyingLogger.error(new ErrorLogMessage("Caught UserNotFoundException moving {0} to trash dir {1} user = {2} - deleting file", deleteFile, destinationPath, trashCanOwner), e);
				deleteFileOrDirectory(deleteFile, pauser);
			}
			progress.fileRemoved(deleteFile);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Directories go to recursive deletion; a plain file is deleted only if it still exists, so a
	 * file that is already gone causes nothing.
	 */
	protected void deleteFileOrDirectory(ClientFile deleteFile, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		User backupSetUser = engine.getExecutingPlan().getOwner();

		if (deleteFile.isDirectory(backupSetUser))
			deleteDirectory(deleteFile, pauser);
		else
			if (deleteFile.exists(backupSetUser))
			{
				copyingLogger.info(new InfoLogMessage("Deleting file {0} from destination", new Serializable[]{deleteFile.getAbsolutePath()}));
				deleteFile.delete(backupSetUser);
			}
	}
		
		/**
		 * Tries a plain delete first, which succeeds for an empty directory. Otherwise it deletes
		 * each listed child, recursing into subdirectories, and then deletes the directory itself.
		 * Pause and abort are checked before listing and before each child, so large trees can be
		 * stopped part way.
		 */
		public void deleteDirectory(ClientFile directoryToDelete, PauserControlleeIF pauser) throws IOException, AbortedException {
			ClientFile curFileToDelete;
			
			User backupSetUser = engine.getExecutingPlan().getOwner();

			copyingLogger.info(new InfoLogMessage("Deleting directory {0} from destination", new Serializable[]{directoryToDelete.getAbsolutePath()}));
			if (directoryToDelete.delete(backupSetUser))
				return;
			pauser.checkPauseAndAbort();
			String[] filesToDelete = directoryToDelete.list(backupSetUser);
			// A null listing skips straight to the final delete attempt.
			if (filesToDelete != null)
			{
				for (int curFileNum = 0; curFileNum < filesToDelete.length; curFileNum++)
				{
					pauser.checkPauseAndAbort();
					curFileToDelete = directoryToDelete.getChild(filesToDelete[curFileNum]);
					// Child checks and file deletes here use the calls without a user, unlike the
					// top-level delete and the listing.
					if (curFileToDelete.isDirectory())
						this.deleteDirectory(curFileToDelete, pauser);
					else
					{
						progress.fileRemoved(curFileToDelete);
						copyingLogger.info(new InfoLogMessage("Deleting file {0} from destination", new Serializable[]{curFileToDelete.getAbsolutePath()}));
						curFileToDelete.delete();
					}
				}
			}
			directoryToDelete.delete(backupSetUser);
		}

	@Override
	public boolean useTreeLogFile()
	{
		return true;
	}

	@Override
	public boolean isHealthy()
	{
		// Healthy only while the set handle resolves to a set.
		return getSynchronizationSet() != null;
	}
}
