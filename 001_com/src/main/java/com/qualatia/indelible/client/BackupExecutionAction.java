/*
 * Runs one backup of a backup set from start to finish. It resolves the set, mounts source and
 * destination volumes, runs the before-scripts, builds the scanner's include and exclude rules,
 * and opens one backup server session for the whole run. execute drives the run and hands each
 * source to processSrcs, processFileListSrc or processVolumeOrDirectorySrc. For a directory
 * source, a scanner thread fills a file copy queue while a list processor thread feeds that queue
 * to the session. setupBackupServer must run before any source is processed, because it assigns
 * the shared backupSession field that the scanner, the prepare thread and processQueue all use.
 * Afterwards the session is finalized or discarded, the after-scripts run, and a completion status
 * is built from the transient counters and flags that these threads share.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.BackupScanner;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.Executor;
import com.qualatia.indelible.client.executor.NoSpaceForPrestagingError;
import com.qualatia.indelible.client.logging.CouldNotStartBackupServerFailureReason;
import com.qualatia.indelible.client.logging.DestinationDoesNotExistFailureReason;
import com.qualatia.indelible.client.logging.InternalErrorReason;
import com.qualatia.indelible.client.logging.KeysChangedReason;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.logging.NotEnoughPrestageSpaceReason;
import com.qualatia.indelible.client.logging.OperationFailureReason;
import com.qualatia.indelible.client.logging.SourceDoesNotExistFailureReason;
import com.qualatia.indelible.client.logging.UserAbortReason;
import com.qualatia.indelible.client.objectstorage.FastStartManager;
import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.QueueStorageImpl;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.indelible.indeliblefs.IndelibleEntity;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationClient;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.oid.QueueID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.BackupSession;
import com.qualatia.indelible.server.BackupSessionBase;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.FileBackupStatusMsgPack;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.indelible.server.UserCancelledCDDVDWriterSelectionException;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLike;
import com.qualatia.util.FileList;
import com.qualatia.util.FileListIterator;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.msgpack.LongMsgPackSerializer;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.rules.NameRule;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.SubDirectoryOfRule;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A single instance keeps per-run state in transient fields that execute resets at its start, so
 * the same action can be executed again; only the fields listed in serialPersistentFields survive
 * serialization.
 */
public class BackupExecutionAction extends ExecutionAction<BackupLoggerPhases> implements Serializable
{
	static final long serialVersionUID=-28030598509345070L;
	/**
	 * Property keys attached to the copy queue in processVolumeOrDirectorySrc; kRestartInfo is
	 * instead a per-session property that scan stores when the queue fills and
	 * processVolumeOrDirectorySrc reads and then clears.
	 */
	public static final String kBackupDestinationPathPropertyName = "BackupExecutionAction.destinationPath";
	public static final String kBackupSourcePathPropertyName = "BackupExecutionAction.sourcePath";
	public static final String kBackupSetOIDPropertyName = "BackupExecutionAction.backupSetOID";
	public static final String kRestartInfo = "BackupExecutionAction.restartInfo";
	/**
	 * setBackupSet fills one of these two: a saved set, one with an OID, is kept only as a handle
	 * and fetched again on every getBackupSet call, while an unsaved set is held directly.
	 */
	IndelibleObjectHandle<BackupSet> setToBackupHandle;
	BackupSet setToBackup;
	/**
	 * Reset to zero at the start of execute; objectsToBackup and bytesToBackup are overwritten
	 * from the scanner after each source is scanned, while numberOfErrors accumulates across
	 * sources and caught failures.
	 */
	transient int objectsToBackup, numberOfErrors;
    transient long bytesToBackup, bytesBackedUp;
    
    /**
     * Runs backupSession.prepareToWriteFiles on its own thread so it overlaps the start of
     * scanning; every failure becomes an abort on the shared pauser carrying a reason, so the main
     * path sees it at its next pause/abort check rather than as a thrown exception.
     */
    private final class PrepareToWriteFilesRunnable implements
			Runnable
	{
		iGeekLogger logger;
    	ExecutionEnginePauseAbort pauser;
		
		public PrepareToWriteFilesRunnable(iGeekLogger logger, ExecutionEnginePauseAbort pauser)
		{
			this.logger = logger;
			this.pauser = pauser;
		}

		public void run()
		{
	        try
	        {
	        	// Reads the enclosing action's backupSession field when the thread runs, so the
	        	// session must already be set up before this runnable's thread is started.
	        	backupSession.prepareToWriteFiles();
	        }catch (UserCancelledCDDVDWriterSelectionException e)
	        {
	        	logger.error(new ErrorLogMessage("User cancelled CD/DVD selection"));
	        	pauser.abort(AbortReason.kUserInitiatedAbort, new UserAbortReason());
	        }catch (NoSpaceForPrestagingError e)
	        {
	        	logger.error(new ErrorLogMessage("Not enough space to prestage files"));
	        	pauser.abort(AbortReason.kAbortedDueToErrors, new NotEnoughPrestageSpaceReason());
	        }catch (Throwable t)
	        {
	        	logger.error(new ErrorLogMessage("Caught exception while preparing to write files"), t);
	        	pauser.abort(AbortReason.kAbortedDueToErrors, new InternalErrorReason());
	        }
		}
		
	}

	/**
	 * The source currently being processed; processFileListSrc replaces it with a source for each
	 * volume root, and execute's cleanup sets it back to null.
	 */
	transient BackupSrc curSrc = null;
	transient BackupDest curBackupDest = null;
	transient BackupSession backupSession = null;
	/**
	 * items is the scanner's queue for the current source and is what getCopyQueue returns;
	 * fastStartQueue holds a queue saved for this set and source when checkAndSetupFastStart
	 * decides to reuse it.
	 */
	transient FileCopyQueue items = null, fastStartQueue = null;
	transient boolean scanning, copying, wasAborted, failed;
	/**
	 * ignoreFastStartInfo and forceBaseLine are caller options; fastStartWasEnabled records
	 * whether FastStartManager accepted the set in execute, and it gates the fast start path for
	 * every source.
	 */
	private boolean ignoreFastStartInfo;
	private boolean forceBaseLine;
	private boolean fastStartWasEnabled;
	/**
	 * Recomputed for each source in processVolumeOrDirectorySrc and passed to the session's
	 * prepareForBackup.
	 */
	private int incrementalLevel;
	private transient iGeekLogger preflightLogger, scanningLogger, copyingLogger, postflightLogger;
	//	State to keep if suspended
	private boolean suspended;
	/**
	 * processSrcs records suspendedSrcNum when the abort type is kSuspended and starts from it
	 * when suspended is true; none of these fields are in serialPersistentFields, so serialization
	 * does not keep them.
	 */
	private ScannerRestartInfo suspendedRestartInfo;
	private QueueID suspendedQueue;
	private int suspendedSrcNum;
	// Only these fields are serialized
	private static final ObjectStreamField[] serialPersistentFields = {
		new ObjectStreamField("setToBackupHandle", IndelibleObjectHandle.class),
		new ObjectStreamField("setToBackup", BackupSet.class),
		new ObjectStreamField("ignoreFastStartInfo", boolean.class),
		new ObjectStreamField("forceBaseLine", boolean.class),
		new ObjectStreamField("fastStartWasEnabled", boolean.class),
		new ObjectStreamField("incrementalLevel", int.class)
	};
	
	public void setBackupSet(BackupSet setToBackup)
	{
		// A null OID means the set has not been saved, so it is kept directly; otherwise only a
		// handle to its OID is kept and the set is read back through it when needed.
		ObjectID setToBackupOID = setToBackup.getOID();
		if (setToBackupOID == null)
			this.setToBackup = setToBackup;
		else
		{
			this.setToBackupHandle = new IndelibleObjectHandle<BackupSet>(setToBackupOID);
		}
	}
	
	/**
	 * Prefers the directly held set and otherwise fetches through the handle each time it is
	 * called; when that fetch throws, the error is logged with the OID and null is returned.
	 * RemoteException is a subclass of IOException, so its separate catch only gives it first
	 * match.
	 */
	public BackupSet getBackupSet()
	{
		if (setToBackup != null)
			return setToBackup;
		if (setToBackupHandle == null)
			return null;
		try {
			return setToBackupHandle.getObject();
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Exception caught retrieving backup set for id {0}", setToBackupHandle.getOID()), e);
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Exception caught retrieving backup set for id {0}", setToBackupHandle.getOID()), e);
		}
		return null;
	}

	public boolean isForceBaseLine() 
	{
		return forceBaseLine;
	}

	public void setForceBaseLine(boolean forceBaseLine) 
	{
		this.forceBaseLine = forceBaseLine;
	}

	public boolean isIgnoreFastStartInfo() 
	{
		return ignoreFastStartInfo;
	}

	public void setIgnoreFastStartInfo(boolean ignoreFastStartInfo) 
	{
		this.ignoreFastStartInfo = ignoreFastStartInfo;
	}
	
	/**
	 * Marks the session as copying while it drains items; on a user abort only wasAborted is set,
	 * and any other exception or Error becomes an abort due to errors on the pauser, so copy
	 * failures reach execute through the pauser rather than by exception. setCopying(false) is
	 * reached only when processQueue returns normally.
	 */
	public void processQueue(BackupScanner scanner)
	{
		try
		{
			backupSession.setCopying(true);
			backupSession.processQueue(items, scanner);
			backupSession.setCopying(false);
		}
		catch (AbortedException e)
		{
			if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
				wasAborted = true;
		}
		catch (Exception e)
		{
			copyingLogger.fatal(new FatalLogMessage("Backup failed with unexpected exception"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors);
		}
		catch (Error e)
		{
			copyingLogger.fatal(new FatalLogMessage("Backup failed with unexpected error"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors);
		}


	}
	
	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup<BackupLoggerPhases> regLogger,
			ExecutionEngine inEngine, User executionInitiatorUser, ExecutionEnginePauseAbort inPauser, PerformanceInfo performanceInfo)
	{
		// Loggers, pauser and engine are stored in fields because the helper methods, the
		// runnables and processQueue use them rather than receiving them as parameters.
		loggerGroup = regLogger;
		preflightLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kPreflightPhase);
		scanningLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kScanningPhase);
		copyingLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		postflightLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase);
		pauser = inPauser;
		engine = inEngine;
		
		// Counters and flags are reset here because they are transient per-run state and the same
		// instance can run again.
		bytesBackedUp = objectsToBackup = numberOfErrors = 0;
		bytesToBackup = 0;
		wasAborted = failed = false;
		Volume sourceVolume = null;
        BackupServerProgressIndicator progress = new BackupServerProgressIndicator(loggerGroup, executionInitiatorUser, performanceInfo);
		BackupSet backupSet = getBackupSet();
		Date startDate = new Date();
		// These values and later DESTINATION, SOURCE_n and the OPERATION_ end values are placed in
		// scriptEnvironment for the before- and after-scripts; OPERATION_SET_ID is set only for
		// saved sets.
		scriptEnvironment.setProperty("OPERATION_SET_NAME", backupSet.getName());
		if (backupSet.getOID() != null)
			scriptEnvironment.setProperty("OPERATION_SET_ID", backupSet.getOID().toString());
		BackupSrc[] srcs = backupSet.getBackupSrcs();
	    // Every source and destination gets the set owner before any mounting, because the Windows
	    // mount and existence checks below pass getBackupSetUser.
	    for (BackupSrc curSrc:srcs)
	    {
	    	curSrc.setBackupSetUser(backupSet.getOwner());
	    }
		BackupDest[] dests = backupSet.getBackupDestinations();
	    for (BackupDest curDest:dests)
	    {
	    	curDest.setBackupSetUser(backupSet.getOwner());
	    }
		// completed turns true only when processSrcs returns normally; discardSession starts true
		// so any failure discards the session, and it is cleared only when the run completed
		// without a user abort.
		boolean completed = false;
		boolean discardSession = true;
		boolean shouldEnableFastStart = false;
		OperationFailureReason failureReason = null;
		ExecutionActionStatus exitValue;
        
		try
		{
    	// The inner try handles failures and cleans up the session in its finally; the outer
    	// finally then builds the end status, runs the after-scripts and reports progress. An
    	// early return inside the inner try still passes through both finally blocks, but the
    	// status built at that return is what the caller receives.
    	try
    	{
		    IncrementalBackupInfoManager incrementalInfoManager = IncrementalBackupInfoManager.getManager(IndelibleClientPreferences.getProperties());
		    BackupScanner scanner = new BackupScanner(scanningLogger, progress);
		    
		    preflightLogger.warn(new WarnLogMessage("Starting backup ''{0}''", new Serializable[] { backupSet.getLongDescription().trim()}));
		    
		    VolumeManager curVolumeManager = SystemInfo.getSystemInfo().getVolumeManager();

		    // Only the first destination in the set is used by this method; an empty destination
		    // array makes this index fail.
		    curBackupDest = dests[0];
		    pauser.checkPauseAndAbort();
		    // The first mount pass ignores its result because the before-scripts may mount volumes
		    // themselves; the second pass after the scripts decides, and a failure there ends the
		    // run with a failed status.
		    checkAndMountVolumes(srcs, curVolumeManager);
		    executeScripts(backupSet, backupSet.getBeforeExecutionScripts(), scriptEnvironment, executionInitiatorUser, BackupLoggerPhases.kPreflightPhase, pauser);
		    if (!checkAndMountVolumes(srcs, curVolumeManager))
		    {
		    	FatalLogMessage completionMessage = new FatalLogMessage("Some volumes were not mounted after scripts were executed and mounts were attempted");
		    	preflightLogger.fatal(completionMessage);
		    	return new BackupExecutionActionStatus((OperationSetID)getBackupSet().getOID(), 1, startDate, new Date(), curBackupDest, ExecutionActionCompletionStatus.kFailed, null, completionMessage);
		    }
		    pauser.checkPauseAndAbort();
	        // When not on Windows, or when the destination needs no remote backup server, a local
	        // file system destination (not CD/DVD) is mounted now, its root must exist, and the
	        // root path is exported as DESTINATION.
	        if (SystemInfo.getSystemInfo().getOSType() != OSType.kWindows || !curBackupDest.needsRemoteBackupServer())
	        {
		        if (curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest))
		        {
		        	LocalFSBackupDest curLocalFSBackupDest = (LocalFSBackupDest)curBackupDest;
		        	Volume destVolume = curLocalFSBackupDest.getDestinationVolume();
		        	int mountStatus;
		        	if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
		        		mountStatus = curVolumeManager.mountVolume(curBackupDest.getBackupSetUser(), destVolume, 10000, false);
		        	else
		        		mountStatus = curVolumeManager.mountVolume(destVolume, 10000, false);

		        	// A nonzero mount status is treated as failure, and the run returns a failed
		        	// status at once.
		        	if (mountStatus != 0)
		        	{
		        		FatalLogMessage completionMessage = new FatalLogMessage("Could not mount volume {0} for destination {1}", destVolume, curBackupDest);
		        		preflightLogger.fatal(completionMessage);
		        		return new BackupExecutionActionStatus((OperationSetID)getBackupSet().getOID(), 1, startDate, new Date(), curBackupDest, ExecutionActionCompletionStatus.kFailed, null, completionMessage);
		        	}
		        	ClientFile destRootDir = curLocalFSBackupDest.getRoot();
		        	boolean dosExist = false;
		        	if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
		        		dosExist = destRootDir.exists(curBackupDest.getBackupSetUser());
					else
						dosExist = destRootDir.exists();
						
					if (!dosExist)
		        	{
		        		preflightLogger.error(new ErrorLogMessage("Destination root {0} does not exists - aborting", destRootDir.getAbsolutePath()));
		        		// The abort reason is recorded on the pauser before the throw, so the
		        		// AbortedException handler below copies it into failureReason and counts
		        		// one error.
		        		pauser.abort(AbortReason.kAbortedDueToErrors, new DestinationDoesNotExistFailureReason(destRootDir.getAbsolutePath()));
		        		throw new AbortedException("Destination root "+destRootDir.getAbsolutePath()+" does not exists");        		        			
		        	}
		        	scriptEnvironment.setProperty("DESTINATION", destRootDir.getAbsolutePath());		        	
		        }
	        }
	
	        // Stays empty unless the bootable-clone path below sets it; it is passed down to
	        // processVolumeOrDirectorySrc for making the destination bootable.
	        String sysDriveLetter = "";
	        sourceVolume = srcs[0].getSourceVolume();
			// A Windows clone of a single source to a local, non-optical destination, with a known
			// source volume: if the source is bootable, it is snapshotted, the destination is
			// partitioned and the scanner rules are rewritten; otherwise, and in every other case,
			// the set's rules are used unchanged.
			if (srcs.length == 1 && SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && curBackupDest.getOptions().isClone()
				&& curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest) && sourceVolume != null) 
			{
				LocalFSBackupDest curLocalFSBackupDest = (LocalFSBackupDest)curBackupDest;
				Volume destVolume = curLocalFSBackupDest.getDestinationVolume();
				if (sourceVolume.isBootable())
				{
					preflightLogger.info(new InfoLogMessage("Making clone backup of bootable volume to another volume - prepping volume {0} for booting", destVolume.getVolumeName()));
					// getLastUnusedDrive is called once to get the letter passed to
					// tackSnapshotImage and again after that call; only the first character of the
					// second result is kept as the destination system drive letter.
					String winDriveLetter = sourceVolume.getLastUnusedDrive();
					sourceVolume.tackSnapshotImage (winDriveLetter);	
					String destSysDriveLetter = sourceVolume.getLastUnusedDrive().substring(0, 1);    
					sysDriveLetter = destSysDriveLetter;
					String destDriveLetter = destVolume.getVolumeName().substring(0, 1);

					Thread.sleep(1000);
					sourceVolume.createPartitions(destDriveLetter, destSysDriveLetter);

					// The set's own rules are installed first, and rewritten copies are then
					// added, so the scanner holds both the original C: rules and the
					// snapshot-drive versions.
					scanner.setExcludeRules(backupSet.getExcludeRules());
					scanner.setIncludeRules(backupSet.getIncludeRules());
					
					Rule[] excRules = backupSet.getExcludeRules();
					if (excRules != null)
					{		
						for (int i=0; i<excRules.length; i++)
						{
							if (excRules[i] instanceof SubDirectoryOfRule)
							{
								ArrayList<String> ruleArray = new ArrayList<String>();
								// Only SubDirectoryOfRule rules whose text contains "C:" are
								// copied. The rule text is split on whitespace and the path is
								// taken from token 8 when the text contains "not" and from token 7
								// otherwise, so this relies on the token layout of
								// SubDirectoryOfRule.toString. For example, a path token "C:\Data"
								// becomes winDriveLetter followed by "\Data".
								if (excRules[i].toString().contains("C:"))
								{
									ruleArray.addAll(Arrays.asList(excRules[i].toString().split("\\s+")));

									if (excRules[i].toString().contains("not"))
									{	File rule = new File(ruleArray.get(8).replaceAll("C\\:", winDriveLetter));
										scanner.addExcludeRule(new SubDirectoryOfRule(rule, false));
									}
									else
									{	File rule = new File(ruleArray.get(7).replaceAll("C\\:", winDriveLetter));
										scanner.addExcludeRule(new SubDirectoryOfRule(rule, true));
									}	
								}
								ruleArray.clear();
							}
						}
					}
					
					// Include rules get the same C:-to-snapshot-drive rewriting as the exclude
					// rules above, using the same token positions.
					Rule[] incRules = backupSet.getIncludeRules();
					if (incRules != null)
					{		
						for (int i=0; i<incRules.length; i++)
						{
							if (incRules[i] instanceof SubDirectoryOfRule)
							{
								ArrayList<String> ruleArray = new ArrayList<String>();
								if (incRules[i].toString().contains("C:"))
								{
									ruleArray.addAll(Arrays.asList(incRules[i].toString().split("\\s+")));
									if (incRules[i].toString().contains("not"))
									{	File rule = new File(ruleArray.get(8).replaceAll("C\\:", winDriveLetter));
										scanner.addIncludeRule(new SubDirectoryOfRule(rule, false));
									}
									else
									{	File rule = new File(ruleArray.get(7).replaceAll("C\\:", winDriveLetter));
										scanner.addIncludeRule(new SubDirectoryOfRule(rule, true));
									}	
								}
								ruleArray.clear();
							}
						}
					}
					
					// Adds the Windows upgrade staging folders, CSC and System Volume Information
					// under the source root as excluded subdirectories, each staging folder in
					// both capitalizations.
					File excludeDir = new File(sourceVolume.getRoot(), "$WINDOWS.~BT");
					scanner.addExcludeRule(new SubDirectoryOfRule(excludeDir, true));
					excludeDir = new File(sourceVolume.getRoot(), "$Windows.~BT");
					scanner.addExcludeRule(new SubDirectoryOfRule(excludeDir, true));
					excludeDir = new File(sourceVolume.getRoot(), "$WINDOWS.~WS");
					scanner.addExcludeRule(new SubDirectoryOfRule(excludeDir, true));
					excludeDir = new File(sourceVolume.getRoot(), "$Windows.~WS");
					scanner.addExcludeRule(new SubDirectoryOfRule(excludeDir, true));
					excludeDir = new File(sourceVolume.getRoot(), "Windows\\CSC");
					scanner.addExcludeRule(new SubDirectoryOfRule(excludeDir, true));
					excludeDir = new File(sourceVolume.getRoot(), "System Volume Information");
					scanner.addExcludeRule(new SubDirectoryOfRule(excludeDir, true));

				}else
				{
					scanner.setExcludeRules(backupSet.getExcludeRules());
					scanner.setIncludeRules(backupSet.getIncludeRules());
				}
			}else
			{
				scanner.setExcludeRules(backupSet.getExcludeRules());
				scanner.setIncludeRules(backupSet.getIncludeRules());
			}
	
	        pauser.checkPauseAndAbort();
	        // These name exclusions are added for every run after the set's rules, on any OS and
	        // for any destination.
	        scanner.addExcludeRule(new NameRule(".fseventsd", true, false));
	        scanner.addExcludeRule(new NameRule(".Spotlight-V100", true, false));
	        scanner.addExcludeRule(new NameRule("$Recycle.Bin", true, true));
	        scanner.addExcludeRule(new NameRule("System Volume Information", true, true));
	        scanner.addExcludeRule(new NameRule("hiberfil.sys", true, true));
	        scanner.addExcludeRule(new NameRule("pagefile.sys", true, true));
	        scanner.addExcludeRule(new NameRule("swapfile.sys", true, true));
	
	        // On Windows with a remote backup server the destination was not mounted earlier, so
	        // only the info directory exclusions and fast start apply; in every other case the
	        // local destination is mounted and checked again here.
	        if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && curBackupDest.needsRemoteBackupServer())
	        {
	        	if (curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest))
				{
					LocalFSBackupDest curLocalFSBackupDest = (LocalFSBackupDest)curBackupDest;
					if (!curBackupDest.getOptions().isClone())
					{
						// Unless the destination is a clone, its info directory is excluded both
						// by name and by a path pattern that matches it at any depth, so a
						// destination inside the source does not scan its own info directory.
						scanner.addExcludeRule(new NameRule(curLocalFSBackupDest.getInfoDirName(), true, true));
						scanner.addExcludeRule(new NameRule(File.separator+"**"+File.separator+curLocalFSBackupDest.getInfoDirName()+File.separator+"**", true, true));
					}
					shouldEnableFastStart = true;	// TODO - should factor this out into a method
				}
	
	        }else
	        {
				if (curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest))	// It would be nice if we could share the code between the sys drive and the non-sys drive
				{
					LocalFSBackupDest curLocalFSBackupDest = (LocalFSBackupDest)curBackupDest;
		        	Volume destVolume = curLocalFSBackupDest.getDestinationVolume();
		        	int mountStatus;
		        	if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
		        		mountStatus = curVolumeManager.mountVolume(curBackupDest.getBackupSetUser(), destVolume, 10000, false);
		        	else
		        		mountStatus = curVolumeManager.mountVolume(destVolume, 10000, false);
					if (mountStatus != 0)
		        	{
		        		FatalLogMessage completionMessage = new FatalLogMessage("Could not mount volume {0} for destination {1}", destVolume, curBackupDest);
		        		preflightLogger.fatal(completionMessage);
		        		return new BackupExecutionActionStatus((OperationSetID)getBackupSet().getOID(), 1, startDate, new Date(), curBackupDest, ExecutionActionCompletionStatus.kFailed, null, completionMessage);
		        	}
					ClientFile destRootDir = curLocalFSBackupDest.getRoot();
					if (!destRootDir.exists())
		        	{
		        		// Unlike the earlier check, this path throws without setting an abort on
		        		// the pauser, so failureReason stays null; completed remains false, which
		        		// still ends the run as kFailed.
		        		preflightLogger.error(new ErrorLogMessage("Destination root {0} does not exists - aborting", destRootDir.getAbsolutePath()));
		        		throw new AbortedException("Destination root "+destRootDir.getAbsolutePath()+" does not exists");        		        			
		        	}
					if (!curBackupDest.getOptions().isClone())
					{
						scanner.addExcludeRule(new NameRule(curLocalFSBackupDest.getInfoDirName(), true, true));
						scanner.addExcludeRule(new NameRule(File.separator+"**"+File.separator+curLocalFSBackupDest.getInfoDirName()+File.separator+"**", true, true));
					}
					shouldEnableFastStart = true;	// TODO - should factor this out into a method
				}
				
	        }

	        // Fast start is enabled for CD/DVD only when incremental or versioned-removable,
	        // always for IndelibleFS destinations, for local file system destinations by the
	        // branches above, and never for an unsaved set.
	        if (curBackupDest instanceof LocalCDDVDBackupDest)
	        {
	        	if (curBackupDest.getOptions().isIncremental() || curBackupDest.getOptions().isVersionedRemovableDest())
	        		shouldEnableFastStart = true;
	        }
			if (curBackupDest instanceof IndelibleFSBackupDest)
			{
				shouldEnableFastStart = true;
			}
	
			if (backupSet.getOID() == null)	// Don't enable fast start if the backup set hasn't been saved
				shouldEnableFastStart = false;
			
	        scanning = true;
			try 
			{
				if (shouldEnableFastStart)
				{
					// fastStartWasEnabled is not reset in this method, so when fast start is not
					// requested, or setup throws, the value from an earlier run or from
					// deserialization remains.
					fastStartWasEnabled = FastStartManager.getFastStartManager().enableFastStart(backupSet);
				}
			} catch (FeatureNotSupportedException e) 
			{
				// Fast start not supported for this set - no big deal
			} catch (IOException e) 
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Fast start setup failed"));
			}
	
			processSrcs(incrementalInfoManager, scanner,
                    srcs, curBackupDest, executionInitiatorUser, progress, inEngine, sysDriveLetter);
			// completed is set before the final pause/abort check, so an abort requested during
			// the last moments of copying leaves completed true with wasAborted set, which yields
			// kFinishedWithErrors rather than kFailed.
			completed = true;
			pauser.checkPauseAndAbort();
			if (!wasAborted)
			{
				discardSession = false;
			}
    	}catch (IOException e)
    	{
			// An IOException counts one error but does not set failed; because completed is still
			// false, the outer finally marks the run failed anyway.
			postflightLogger.error(new ErrorLogMessage("IOException in backup execution"), e);
			numberOfErrors ++;
    	}catch (AbortedException e)        
    	{
            // A user abort only sets wasAborted, while an abort due to errors also counts an error
            // and sets failed; other abort types, such as a suspend, change neither flag, and any
            // reason set on the pauser becomes failureReason.
            if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
            {
            	wasAborted = true;
            }
            if (pauser.getAbortType() == AbortReason.kAbortedDueToErrors)
            {
            	numberOfErrors ++;

            	failed = true;
            }
            if (pauser.getAbortReason() != null)
            	failureReason = pauser.getAbortReason();
    	}catch (BackupFailedError e)
    	{
    		// BackupFailedError comes from setupBackupServer or the single-file path and carries
    		// its own reason, which becomes the reported failure reason.
    		postflightLogger.error(new ErrorLogMessage(e.getLocalizedMessage()));
    		numberOfErrors ++;
    		failureReason = e.getReason();
    	}catch (InterruptedException e)
    	{
			e.printStackTrace();
    	} catch (UserNotFoundException e) 
		{
    		postflightLogger.error(new ErrorLogMessage(e.getLocalizedMessage()));
    		numberOfErrors ++;
		} 
    	finally
    	{
    		try
    		{
    		// On Windows the clone snapshot is closed and the source volume cleaned up; an
    		// IOException here is logged so the remaining cleanup still runs.
    		if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
    		{
    			if (curBackupDest.getOptions().isClone())
    			{
    				srcs[0].getVolume().closeSnapshotImage ();
    			}
    			if (sourceVolume != null) {
    				sourceVolume.Cleanup();
    			}
    		}} catch (IOException e) {
    			postflightLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
    		}
    		// Releases the dismount inhibition taken for each source root by checkAndMountVolumes;
    		// sources without a root were never inhibited and are skipped.
    		for (int curSrcNum = 0; curSrcNum < srcs.length; curSrcNum++)
			{
				ClientFile backupSrcRoot = srcs[curSrcNum].getBackupSrcRoot();
				if (backupSrcRoot != null)
				{
					Volume curVolume = backupSrcRoot.getVolume();
					try {
						curVolume.allowDismount();
					} catch (IOException e) {
						postflightLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
					} 
				}
			}
    		curSrc = null;
    		try
    		{
    			if (backupSession != null)
    			{
    				// A session in which no files were backed up or removed is discarded even
    				// after a clean run; for example, an incremental run that found 0 changed
    				// files and 0 removals is thrown away rather than finalized.
    				if (progress.getTotalFilesBackedUp() == 0 && progress.getTotalFilesRemoved() == 0)
    					discardSession = true;
    				if (discardSession)
    					backupSession.discardSession();
    				else
    				{
    					backupSession.finalizeSession();
    				}
    			}
    		}catch (IOException e)
    		{
    			postflightLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
    		}catch (AbortedException e)
    		{
    			// Finalizing or discarding can itself be aborted, and that abort is classified
    			// exactly as in the main handler above; any other failure counts one error with an
    			// internal error reason.
    			if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
    			{
    				wasAborted = true;
    			}
    			if (pauser.getAbortType() == AbortReason.kAbortedDueToErrors)
    			{
    				numberOfErrors ++;
    				failed = true;
    			}
    			if (pauser.getAbortReason() != null)
    				failureReason = pauser.getAbortReason();		}
    		catch (Throwable e)
    		{
    			postflightLogger.error(new ErrorLogMessage("Backup failed in close"), e);
    			numberOfErrors ++;
    			failureReason = new InternalErrorReason();
    		}
    	}
    	// Cleared so that a later execute or getCopyQueue call does not see the previous run's
    	// session or queue.
    	backupSession = null;
    	items = null;
		}
		finally
		{
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
			{
				try
				{
					if (curBackupDest.getOptions().isClone())
					{
						srcs[0].getVolume().closeSnapshotImage ();
					}
				} catch (IOException e) {
					postflightLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				}
			}
    	
        // Execute any post-op scripts
        if (!completed)
        	failed = true;
        // Status rules: failed gives kFailed; otherwise an incomplete run, an abort or any error
        // gives kFinishedWithErrors; otherwise kFinishedSuccessfully. For example, a user abort
        // during scanning leaves completed false, so failed is set and the status is kFailed.
        ExecutionActionCompletionStatus endStatus = ExecutionActionCompletionStatus.kFinishedSuccessfully;
        if (failed)
        	endStatus = ExecutionActionCompletionStatus.kFailed;
        else if (!completed || wasAborted || numberOfErrors > 0)
        	endStatus = ExecutionActionCompletionStatus.kFinishedWithErrors;
        try
        {
        	// The status code and error count go to the after-scripts; a script failure adds one
        	// error after endStatus was computed, so it affects the progress report below but not
        	// the exported status.
        	scriptEnvironment.setProperty("OPERATION_END_STATUS", Integer.toString(endStatus.getStatus()));
        	scriptEnvironment.setProperty("OPERATION_NUMBER_OF_ERRORS", Integer.toString(numberOfErrors));
        	if (failureReason != null)
        		scriptEnvironment.setProperty("OPERATION_FAILURE_REASON", failureReason.getReason());
        	executeScripts(backupSet, backupSet.getAfterExecutionScripts(), scriptEnvironment, executionInitiatorUser, BackupLoggerPhases.kPostflightPhase, pauser);
        }
        catch (Throwable t)
        {
        	postflightLogger.error(new ErrorLogMessage("Caught error executing scripts"), t);
        	numberOfErrors ++;
        }
    	// On success the progress indicator builds the status; otherwise it gets the error count,
    	// log paths and flags, and fast start is disabled for the set when the run was incomplete
    	// or failed.
    	if (completed && !wasAborted && numberOfErrors <= 0)
    	{
    		exitValue = progress.backupCompletedSuccessfully(backupSet);
    		progress = null;
    	}
    	else
    	{
    		exitValue = progress.backupCompletedWithErrors(backupSet, numberOfErrors, inEngine.getVerboseLogFilePath(), 
    				inEngine.getSummaryLogFilePath(), wasAborted, failed, failureReason);
    		progress = null;
    		try 
    		{
				if (!completed || failed)
				{
					FastStartManager.getFastStartManager().disableFastStart(backupSet);
				}
			} catch (FeatureNotSupportedException e) {
				// Fast start not supported for this set - no big deal
			} 
    	}
		}
		return exitValue;
	
	}
	
	/**
	 * Mounts the volume of each source that has a root, using the set user on Windows, then blocks
	 * its dismount and exports SOURCE_n. It stops at the first failure: with three sources where
	 * the second fails, only the first is mounted, inhibited and exported as SOURCE_0, and false
	 * is returned. Sources without a root, such as file-list sources, are skipped.
	 */
	private boolean checkAndMountVolumes(BackupSrc [] srcs,
			VolumeManager curVolumeManager) throws AbortedException,
			IOException
	{
		for (int curSrcNum = 0; curSrcNum < srcs.length; curSrcNum++)
		{
        	// Checked for each source, so a pause or abort during mounting stops the loop with an
        	// AbortedException.
        	pauser.checkPauseAndAbort();
			ClientFile curBackupSrcRoot = srcs[curSrcNum].getBackupSrcRoot();
			if (curBackupSrcRoot != null)
			{
				Volume curVolume = curBackupSrcRoot.getVolume();
				
				int mountStatus;
				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
					mountStatus = curVolumeManager.mountVolume(srcs[curSrcNum].getBackupSetUser(), curVolume, 10000, false);
				else
				mountStatus = curVolumeManager.mountVolume(curVolume, 10000, false);

				if (mountStatus != 0)
				{
					preflightLogger.warn(new WarnLogMessage("Could not mount volume {0} for source {1}", curVolume, srcs[curSrcNum]));
					return false;
				}
				curVolume.inhibitDismount();
			}
        	if (curBackupSrcRoot != null)
        		scriptEnvironment.setProperty("SOURCE_"+curSrcNum, curBackupSrcRoot.getAbsolutePath());
		}
		return true;
	}


	/**
	 * Runs every source through one backup server session and one version time; createNewFolder is
	 * forced when there is more than one source, so each source lands in its own named folder.
	 */
	private void processSrcs(IncrementalBackupInfoManager incrementalInfoManager,
					    		BackupScanner scanner, BackupSrc[] srcs, BackupDest curBackupDest, User trashCanOwner,
					    		BackupServerProgressIndicator progress,
					    		ExecutionEngine engine, String destSysDriveLetter)
					    				throws IOException, AbortedException,
					    				BackupFailedError, InterruptedException, UserNotFoundException
	{
		boolean createNewFolder = srcs.length > 1 || curBackupDest.getOptions().createNewFolders();
		Date backupVersionTime = new Date();

		try {
			// Must precede the source loop because it assigns backupSession, which every
			// per-source step uses; a key mismatch is turned into an AbortedException.
			setupBackupServer(curBackupDest, backupVersionTime, trashCanOwner, progress, engine, pauser);
		} catch (KeysDontMatchException e2) {
			preflightLogger.fatal(new FatalLogMessage("Different encryption key from saved key - cannot overwrite saved keys, aborting"));
			throw new AbortedException(Internationalization.__("Different encryption key from saved key - cannot overwrite saved keys, aborting"));
		}

		int startSrc = 0;
		// When resuming a suspended run, sources before the recorded index are skipped.
		if (suspended)
		{
			// TODO - set up to restart

			startSrc = suspendedSrcNum;
		}

		for (int curSrcNum = startSrc; curSrcNum < srcs.length; curSrcNum++)
		{
			curSrc = srcs[curSrcNum];
			try
			{
				if (curSrc.getFileList() != null)
				{
					processFileListSrc(curSrc, incrementalInfoManager, scanner, createNewFolder, curBackupDest, trashCanOwner, backupVersionTime, progress, destSysDriveLetter);
				}
				else
				{
					processVolumeOrDirectorySrc(curSrc.getBackupSrcRoot(), incrementalInfoManager, scanner, createNewFolder, true, curBackupDest, trashCanOwner, backupVersionTime, progress, destSysDriveLetter);
				}
			}
			finally
			{
				// The finally runs even when the source throws, so the index of the source during
				// which a suspend happened is recorded before the exception leaves.
				if (pauser.isAbort() && pauser.getAbortType() == AbortReason.kSuspended)
				{
					suspendedSrcNum = curSrcNum;
				}
			}
		}
	}

				/**
				 * Turns a file list into a temporary inventory and backs it up one volume at a
				 * time. Each listed path is added under the index of its volume; for example,
				 * paths on volumes A, B, A get indices 0, 1, 0. Each volume is then processed with
				 * that volume's inventory entry as scan root, with new folders always created and
				 * queue expansion turned off.
				 */
				private void processFileListSrc(BackupSrc src,
						IncrementalBackupInfoManager incrementalInfoManager,
						BackupScanner scanner, boolean createNewFolder,
						BackupDest curBackupDest, User trashCanOwner,
						Date backupVersionTime,
						BackupServerProgressIndicator progress,
						String destSysDriveLetter) throws IOException,
						AbortedException, RemoteException,
						BackupFailedError, InterruptedException, UserNotFoundException
				{
			ArrayList<Volume> volumes = new ArrayList<Volume>();
			FileList fileList = src.getFileList();
			Inventory temporaryInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory();
			try {
				temporaryInventory.open();
			} catch (CorruptedFileException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				// A corrupted temporary inventory raises InternalError, which none of execute's
				// handlers catch, so it leaves execute after the finally blocks run.
				throw new InternalError(Internationalization.__("Could not create new temporary inventory"));
			}
			// Declares the status and total length properties on the inventory, with the handlers
			// used to serialize them as XML and msgpack.
			temporaryInventory.addPropertyInfo(new PropertyInfo("status", FileBackupStatus.class, IntegerSerializeHandler.class, IntegerParseHandler.class, FileBackupStatusMsgPack.class));
			temporaryInventory.addPropertyInfo(new PropertyInfo("totalLength", Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
			InventoryManager listManager = new InventoryManager(temporaryInventory, scanningLogger);

			listManager.addDirectory(0, FilePath.getFilePath("/"), BackupItemOperation.kNoOperation, null);
			FileListIterator listIterator = fileList.getIterator(trashCanOwner);
			while (listIterator.hasNext())
			{
				FilePath addPath = listIterator.next(pauser);
				preflightLogger.debug(new DebugLogMessage("Adding {0} from filelist", addPath));

				// Each listed path is resolved to a client file only to find its volume and
				// whether it is a directory; nothing is read from it here.
				ClientFile addFile = (ClientFile) SystemInfo.getSystemInfo().getClientFileForPath(addPath);
				Volume addVolume = addFile.getVolume();
				int volumeNum;
				if ((volumeNum = volumes.indexOf(addVolume)) < 0)
				{
					volumes.add(addVolume);
					volumeNum = volumes.indexOf(addVolume);
				}
				if (addFile.isDirectory())
					listManager.addDirectory(volumeNum, addPath, BackupItemOperation.kNoOperation, null);
				else
					listManager.addFile(volumeNum, addPath, BackupItemOperation.kNoOperation, null);
				Thread.yield();
			}
			for (int curVolumeNum = 0; curVolumeNum < volumes.size(); curVolumeNum++)
			{
				Volume curVolume = volumes.get(curVolumeNum);
				BackupSrc newSrc = new BackupSrc(curVolume.getRoot(), trashCanOwner);
				FileLike scanRoot = listManager.getItemByPath(curVolumeNum, curVolume.getRoot().getFilePath(), false, false, false, null);
				// curSrc is replaced by a source for the volume root so the per-source code sees a
				// normal volume source; the original file-list source is not restored afterwards.
				curSrc = newSrc;
				processVolumeOrDirectorySrc(scanRoot, incrementalInfoManager, scanner, true, false, curBackupDest, trashCanOwner, backupVersionTime, progress, destSysDriveLetter);
			}
				}

	private void processVolumeOrDirectorySrc(FileLike scanRoot,
			IncrementalBackupInfoManager incrementalInfoManager,
			BackupScanner scanner, boolean createNewFolder, boolean expandQueue,
			BackupDest curBackupDest, User trashCanOwner,
			Date backupVersionTime,
			BackupServerProgressIndicator progress,
			String destSysDriveLetter)
			throws IOException, AbortedException,
			BackupFailedError, InterruptedException, UserNotFoundException
	
	{
		// Backs up one source. A directory is scanned into a copy queue while another thread
		// copies from it, and incremental data is recorded when that finishes; a single file is
		// checked and copied directly.
		boolean useFastStart = false;
		engine.setStatus(EngineStatus.kStartingOperation);
		boolean makeBootable = false;
		Volume sourceVolume = null;
		Volume destVolume = null;
		// CD/DVD destinations never overlap scanning with copying; otherwise the preference is
		// compared case-insensitively, with "Y" as the default, so any other value such as "N"
		// makes copying wait for scanning to finish.
		boolean overlapScanningAndCopying = false;
		if (curBackupDest.getDestinationType() == DestinationType.kCDDVDDestination)
		{
			overlapScanningAndCopying = false;
		}
		else if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.overlapScanningAndCopying", "Y").toUpperCase().equals("Y"))	// Default to overlap
		{
			overlapScanningAndCopying = true;
		}
		// Incremental destinations use the set's level; versioned removable destinations use level
		// 1, or 0 when a baseline is forced. When both options are on, the second block's level
		// and date win.
		incrementalLevel = 0;
		if (curBackupDest.getOptions().isIncremental())
		{
			incrementalLevel = getBackupSet().getIncrementalLevel();

			// Find out when this volume was last backed up.
			setIncrementalDate(curSrc, incrementalLevel, incrementalInfoManager);
		}
		if (curBackupDest.getOptions().isVersionedRemovableDest())
		{
			incrementalLevel = 1;
			if (forceBaseLine)
			{
				preflightLogger.warn(new WarnLogMessage("New baseline forced by user"));
				incrementalLevel = 0;
			}
			setIncrementalDate(curSrc, incrementalLevel, incrementalInfoManager);
		}

		String destinationFolderName = null;

		// Set up the volume        
		if (curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest))
		{
			((LocalFSBackupDest)curBackupDest).getRoot().getVolume().enablePermissions();
		}

		// The source root comes from curSrc, not from scanRoot, so for file-list sources it is the
		// volume root set by processFileListSrc.
		FileLike curSourceRoot = setupSourceRoot(curSrc);

		// Make sure the source actually exists
		if (!curSourceRoot.exists())
		{
			preflightLogger.error(new ErrorLogMessage("Source {0} does not exist", curSourceRoot.getAbsolutePath()));
			pauser.abort(AbortReason.kAbortedDueToErrors, new SourceDoesNotExistFailureReason(curSourceRoot));
		}

		pauser.checkPauseAndAbort();

		// Determine the name of the folder to put the backup in
		if (curSourceRoot.isDirectory())
		{
			useFastStart = checkAndSetupFastStart(curBackupDest);

			// For a volume root the folder is named after the volume, and on Windows it becomes
			// "Drive-" plus the first character of the volume name, for example "Drive-D" for a
			// volume named "D:". Any other directory uses its own name, and the name stays null
			// when no new folder is wanted.
			if (createNewFolder)
			{
				ClientFile srcRoot = curSrc.getBackupSrcRoot();

				sourceVolume = srcRoot.getVolume();
				if (sourceVolume.getRoot().getAbsolutePath().equals(srcRoot.getAbsolutePath()))
				{
					destinationFolderName = srcRoot.getVolume().getVolumeName();
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
					{
						destinationFolderName = "Drive-"+(destinationFolderName.charAt(0));
					}
				}
				else if (srcRoot.isDirectory())
					destinationFolderName = curSrc.getBackupSrcRoot().getName();
			} else if (curBackupDest.getOptions().isClone() && curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest)) {
				ClientFile destRoot = ((LocalFSBackupDest)curBackupDest).getDestRoot();
				destVolume = destRoot.getVolume();
				if (destRoot.getAbsolutePath().equals(destVolume.getRoot().getAbsolutePath()))
				{
					sourceVolume = curSrc.getSourceVolume();
					if (sourceVolume != null && sourceVolume.isBootable())
					{
						preflightLogger.info(new InfoLogMessage("Making clone backup of bootable volume to another volume - prepping volume {0} for booting", destVolume.getVolumeName()));
						makeBootable = true;
					}
				}
			}
			backupSession.setDestinationFolderName(destinationFolderName);

			if (curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest))
			{
				preflightLogger.warn(new WarnLogMessage("Doing backup from {0} to {1}", curSourceRoot.getAbsolutePath(), ((LocalFSBackupDest)curBackupDest).getDestRoot()));
				LocalFSBackupDest curLocalFSBackupDest = (LocalFSBackupDest)curBackupDest;
				if (curLocalFSBackupDest.getOptions().isVersioned())
				{
					// Old versions are purged only for versioned local destinations and only when
					// the preference is "Y" in any case; the default "N" keeps all versions.
					String removeOldVersionsAutomatically = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.RemoveOldVersions", "N");
					if (removeOldVersionsAutomatically.toUpperCase().equals("Y"))
					{
						purgeOldVersions(curLocalFSBackupDest, createNewFolder,
								destinationFolderName, curSrc);
					}
				}
			}
			// The session is prepared for this source and level before scanning starts, because
			// the scanner and the prepare thread both use it.
			backupSession.prepareForBackup(curSrc, incrementalLevel, BackupLoggerPhases.kCopyingPhase);

			backupSession.setScanning(true);

			scanner.setExpandQueue(expandQueue);
			// With fast start, the scanner begins from the saved queue's root and is given the
			// real source path; otherwise it walks scanRoot.
			if (!useFastStart)
				scanner.setSource(curSrc, scanRoot);
			else
			{
				scanner.setSource(curSrc, fastStartQueue.getRoot(0), scanRoot.getFilePath());
			}
			// The queue is tagged with the set OID (only for saved sets), the source path and, for
			// local destinations, the destination path.
			items = scanner.getBackupItems();
			if (setToBackupHandle != null)
				items.setProperty(kBackupSetOIDPropertyName, setToBackupHandle.getOID());
			items.setProperty(kBackupSourcePathPropertyName, curSourceRoot.getFilePath());
			if (curBackupDest instanceof LocalFSBackupDest && !(curBackupDest instanceof LocalCDDVDBackupDest))
				items.setProperty(kBackupDestinationPathPropertyName, ((LocalFSBackupDest)curBackupDest).getDestRoot().getFilePath());
			items.setStallMark(-1);
			items.setStartMark(1000);
			scanner.setBackupSession(backupSession);
			scanner.setUpdatePreflightScanning(true);
			// The prepare and scanner threads start together. The prepare thread is always joined
			// before the list processor starts, so copying never begins before prepareToWriteFiles
			// has finished. Without overlap, the scanner is joined and its failures checked first;
			// with overlap, that join happens after copying has started.
			Thread listProcessorThread;
			try
			{
				PrepareToWriteFilesRunnable prepareToWriteFilesRunnable = new PrepareToWriteFilesRunnable(preflightLogger, pauser);
				Thread prepareToWriteThread = new Thread(prepareToWriteFilesRunnable, "PrepareToWrite Thread");
				prepareToWriteThread.start();

				ScannerRunnable scannerRunnable = new ScannerRunnable(this, backupSession, scanner, progress);

				Thread scannerThread = new Thread(scannerRunnable, getBackupSet().getName()+" scanner");
				scannerThread.start();
				if (!overlapScanningAndCopying)
				{
					try {
						scannerThread.join();
					} catch (InterruptedException e) {
					}
					// The scanner's outcome is checked only after join, so its recorded failures
					// surface on this thread before the scan totals are logged.
					scannerRunnable.checkAndThrowExceptionsOrErrors();
					scanningLogger.warn(new WarnLogMessage("Finished scanning source {0} - {1} files and directories scanned, {2} selected", 
							curSrc.toString(), new Long(scanner.getFilesScanned()), new Long(scanner.getItemsToProcess())));
				}
				try 
				{
					prepareToWriteThread.join();
				} catch (InterruptedException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
				listProcessorThread = new Thread(new ProcessQueueRunnable(this, scanner), getBackupSet().getName()+" list processor");
				progress.setCopying(true);
				listProcessorThread.start();
				if (overlapScanningAndCopying)
				{
					try {
						scannerThread.join();
					} catch (InterruptedException e) {
					}
					scannerRunnable.checkAndThrowExceptionsOrErrors();
					scanningLogger.warn(new WarnLogMessage("Finished scanning source {0} - {1} files and directories scanned, {2} selected", 
							curSrc.toString(), new Long(scanner.getFilesScanned()), new Long(scanner.getItemsToProcess())));
				}
				ScannerRestartInfo restartInfo;
				// Set by scan when the queue filled up; the property is cleared first, then
				// scanning resumes from the saved point and adds to the queue while copying runs.
				if ((restartInfo = (ScannerRestartInfo) ((BackupSessionBase) backupSession).getPerSessionProperty(kRestartInfo)) != null)
				{
					((BackupSessionBase) backupSession).setPerSessionProperty(kRestartInfo, null);
					scanner.setUpdatePreflightScanning(false);
					scanner.setScanOnly(false);
					scanner.setStartPoint(restartInfo);
					scanner.scan(true, pauser);
				}
				backupSession.setScanning(false);

				// Taken after every scan pass, including the resumed one, so the totals cover the
				// whole source.
				objectsToBackup = (int) scanner.getItemsToProcess();
				bytesToBackup = scanner.getBytesToProcess();
			}
			finally
			{
				// The queue is marked finished and scanning flags are cleared even when scanning
				// threw.
				scanning = false;
				progress.setScanning(false);
				backupSession.setScanning(false);
				items.setFinished();
			}

			if (useFastStart)
			{
				// A fast start queue is used once; it is deleted from storage after this source's
				// scan.
				ObjectStorage.getQueueStorage().deleteObject(fastStartQueue.getOID());
			}
			// A queue without a root means nothing was selected, so the totals are set to zero
			// instead of the scanner counts.
			BackupItemDirectory root = items.getRoot();
			if (root != null)
			{
				progress.setTotalFilesToBeBackedup(objectsToBackup);
				progress.setTotalBytesToBeBackedup(bytesToBackup);
			}
			else
			{
				progress.setTotalFilesToBeBackedup(0);
				progress.setTotalBytesToBeBackedup(0);
			}
			try
			{
				// Incremental data is recorded, and the queue closed and deleted, only after the
				// copying thread has been joined without interruption; an interrupted join skips
				// all of these. The session's error count is added in either case.
				listProcessorThread.join();
				// Flag this volume or directory as backed up
				if (curBackupDest.getOptions().isIncremental())
					finishedIncremental(curSrc, backupVersionTime, getBackupSet().getIncrementalLevel(), incrementalInfoManager);

				// Versioned removable destinations always record level 1, even when a forced
				// baseline scanned at level 0.
				if (curBackupDest.getOptions().isVersionedRemovableDest())
					finishedIncremental(curSrc, backupVersionTime, 1, incrementalInfoManager);

				items.close();
				ObjectStorage.getFileOperationQueueStorage().deleteObject(items.getOID());
				backupSession.finalizeSource();
			}
			catch (InterruptedException e)
			{
			}
			finally
			{
				this.numberOfErrors += backupSession.getNumberOfErrors();
			}
			// On Windows the source volume writes boot data to the destination using the system
			// drive letter chosen in execute; elsewhere the destination volume is given the
			// source's boot info retargeted to it. The letter is empty unless execute took the
			// bootable-clone path.
			if (makeBootable)
			{
				postflightLogger.warn(new WarnLogMessage("Making destination volume {0} bootable", destVolume.getDeviceName()));
				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				{
					sourceVolume.makeBootable(destVolume.getBootInfo(), destSysDriveLetter);
				}
				else
				{
					destVolume.makeBootable(sourceVolume.getBootInfo().retargetBootInfo(destVolume, destSysDriveLetter), destSysDriveLetter);
				}
			}

			postflightLogger.warn(new WarnLogMessage("Completed backup of {0} to {1} - {2} files copied", curSourceRoot.getAbsolutePath(), curBackupDest.toString(), new Integer(objectsToBackup)));
		}
		else
		{
			// A source that is a single file is not scanned. The backup server set up for the
			// run is used, and the file is checked against the session and copied directly, adding one
			// file and its length to the totals.
			ClientFile backupFile = (ClientFile)curSourceRoot;

			Date startTime = new Date();
			// processSrcs normally sets up the session already, so a new server is started only
			// when none exists.
			if (backupSession == null)
			{
			try {
				setupBackupServer(curBackupDest, startTime, trashCanOwner, progress, engine, pauser);
			} catch (KeysDontMatchException e1) {
				preflightLogger.fatal(new FatalLogMessage("Different encryption key from saved key - cannot overwrite saved keys, aborting"));
				throw new BackupFailedError("Different encryption key from saved key - cannot overwrite saved keys, aborting", new KeysChangedReason());
			}
			}

			// A single file has no destination folder name, and its session is prepared in the
			// preflight phase.
			backupSession.setDestinationFolderName(null);
			backupSession.prepareForBackup(curSrc, incrementalLevel, BackupLoggerPhases.kPreflightPhase);

			try
			{
				// The same failure handling as PrepareToWriteFilesRunnable, done inline; the
				// following pause/abort check turns any abort requested here into an
				// AbortedException.
				backupSession.prepareToWriteFiles();
			}catch (UserCancelledCDDVDWriterSelectionException e)
			{
				preflightLogger.error(new ErrorLogMessage("User cancelled CD/DVD selection"));
				pauser.abort(AbortReason.kUserInitiatedAbort, new UserAbortReason());
			}catch (NoSpaceForPrestagingError e)
			{
				preflightLogger.error(new ErrorLogMessage("Not enough space to prestage files"));
				pauser.abort(AbortReason.kAbortedDueToErrors, new NotEnoughPrestageSpaceReason());
			}catch (Throwable t)
			{
				preflightLogger.error(new ErrorLogMessage("Caught exception while preparing to write files"), t);
				pauser.abort(AbortReason.kAbortedDueToErrors, new InternalErrorReason());
			}
			pauser.checkPauseAndAbort();

			// The file is checked with backupRequiredForDirectory and an empty child list;
			// kNoBackup skips the copy, the incremental record and the error count.
			FileBackupStatus backupStatus = backupSession.backupRequiredForDirectory(backupFile.getFilePath(), backupFile.getMetaData(), new String[0]);

			if (backupStatus != FileBackupStatus.kNoBackup)
			{
				engine.setStatus(EngineStatus.kBackupCopying);
				FilePath sourcePath = backupFile.getFilePath();
				ClientFileMetaData sourceMD = backupFile.getMetaData();
				// Adds one file and its length to the running totals rather than replacing them,
				// since other sources in the run may already have added theirs.
				progress.setTotalFilesToBeBackedup(progress.getTotalFilesToBeBackedUp()+1);
				progress.setTotalBytesToBeBackedup(progress.getTotalBytesToBeBackedUp() + backupFile.length());
				progress.setProgressFile(sourcePath, sourceMD.getFileLength(), backupStatus, sourceMD.isDirectory(), 0L);

				// On Windows the directory and mount point checks use the destination's set user
				// through the curBackupDest field, and the file package is built for
				// trashCanOwner.
				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				{
					if (backupFile.isDirectory(this.curBackupDest.getBackupSetUser()))
					{
						String [] sourceList = backupFile.list();
						backupSession.backupDirectory(sourcePath, sourceList, sourceMD, backupFile.isMountPoint(this.curBackupDest.getBackupSetUser()), backupStatus);
					} else
					{
						FilePackage sourceFilePackage = FilePackage.getFilePackage(trashCanOwner, sourcePath, backupFile, true);
						backupSession.backupFile(sourceFilePackage, backupStatus);
					}
				}
				else
				{
					if (backupFile.isDirectory())
					{
						String [] sourceList = backupFile.list();
						backupSession.backupDirectory(sourcePath, sourceList, sourceMD, backupFile.isMountPoint(), backupStatus);
					} else
					{
						FilePackage sourceFilePackage = FilePackage.getFilePackage(sourcePath, backupFile);
						backupSession.backupFile(sourceFilePackage, backupStatus);
					}
				}
				// Progress is reported and incremental data is recorded, using this file's start
				// time, only after the copy call returns.
				progress.fileCopied(backupFile, 1, backupFile.length(), backupFile.length());
				if (curBackupDest.getOptions().isIncremental())
					finishedIncremental(curSrc, startTime, getBackupSet().getIncrementalLevel(), incrementalInfoManager);
				this.numberOfErrors += backupSession.getNumberOfErrors();
			}
		}
	}

	/**
	 * Scanning step used by the scanner runnable. When the queue fills, the scanner restarts from
	 * that point in scan-only mode to finish counting, and the restart point is stored in the
	 * session so processVolumeOrDirectorySrc can resume feeding the queue once copying has
	 * started. Failures are turned into pauser aborts, as in processQueue.
	 */
	void scan(BackupSession backupSession, BackupScanner scanner,
			BackupServerProgressIndicator progress)
			{
		try
		{
			progress.setScanning(true);
			backupSession.setScanning(true);
			try
			{
				scanner.scan(false, pauser);
			}
			catch (QueueFullException e)
			{
				ScannerRestartInfo restartInfo = e.getPathQueueFullAt();
				scanner.setStartPoint(restartInfo);
				scanner.setScanOnly(true);
				scanner.scan(true, pauser);
				((BackupSessionBase)backupSession).setPerSessionProperty(kRestartInfo, restartInfo);
			}
			// Totals are written to the shared fields and overwritten again after any resumed
			// scan.
			objectsToBackup = (int) scanner.getItemsToProcess();
			bytesToBackup = scanner.getBytesToProcess();
		}
		catch (AbortedException e)
		{
			if (pauser.getAbortType() == AbortReason.kUserInitiatedAbort)
				wasAborted = true;
		}
		catch (Exception e)
		{
			copyingLogger.fatal(new FatalLogMessage("Backup failed with unexpected exception"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors);
		}
		catch (Error e)
		{
			copyingLogger.fatal(new FatalLogMessage("Backup failed with unexpected error"), e);
			pauser.abort(AbortReason.kAbortedDueToErrors);
		}

			}

	/**
	 * Deletes the oldest versions until no more than versionsToKeep remain; a missing, unparsable,
	 * zero or negative value disables purging. For example, with 5 versions available and 3 to
	 * keep, deleteOldestVersion runs twice.
	 */
	private void purgeOldVersions(LocalFSBackupDest curLocalFSBackupDest,
			boolean multipleSrcs, String destinationFolderName, BackupSrc backupSource)
					throws IOException, AbortedException, UserNotFoundException
					{
		String versionsToKeepStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.versionsToKeep", "0");
		int versionsToKeep;
		try
		{
			versionsToKeep = Integer.parseInt(versionsToKeepStr);
		}
		catch (NumberFormatException e)
		{
			versionsToKeep = 0;
		}
		if (versionsToKeep > 0)
		{
			ClientFile subDir = curLocalFSBackupDest.getRoot();
			if (curLocalFSBackupDest.getOptions().createNewFolders() || multipleSrcs)
			{
				FilePath subDirPath = FilePath.getFilePath(curLocalFSBackupDest.getRoot()).getChild(destinationFolderName);
				subDir = (ClientFile) SystemInfo.getSystemInfo().getClientFileForPath(subDirPath);
				preflightLogger.debug("subdir = "+subDir.getAbsolutePath());
			}
			int versionsAvailable = curLocalFSBackupDest.getAvailableVersions(backupSource).length;
			while (versionsAvailable > versionsToKeep)
			{
				engine.setStatus(EngineStatus.kRemovingOldVersion);
				backupSession.deleteOldestVersion();
				versionsAvailable--;
				// The loop counts down its own counter, so it ends even when a deletion fails; a
				// mismatch with the destination's actual count is logged, not raised.
				if (versionsAvailable != curLocalFSBackupDest.getAvailableVersions(backupSource).length)
					preflightLogger.error(new ErrorLogMessage("Failed removing oldest version"));
			}
		}
					}

	/**
	 * Decides whether this source can reuse a saved fast start queue, assigning fastStartQueue as
	 * a side effect. A saved queue is closed and deleted instead when fast start info is ignored,
	 * a baseline is forced, the destination is incremental at level 0, or the destination is a
	 * simple-copy CD/DVD.
	 */
	private boolean checkAndSetupFastStart(BackupDest curBackupDest)
	{
		if (!fastStartWasEnabled)
			return false;
		boolean useFastStart = false;
		try
		{
			FastStartManager fsm = FastStartManager.getFastStartManager();
			fastStartQueue = fsm.getFastStartQueueForSetAndSrc(getBackupSet(), curSrc, 2);
			if ((ignoreFastStartInfo || forceBaseLine
					|| ((curBackupDest.getOptions().isIncremental() && getBackupSet().getIncrementalLevel() == 0))
					|| (curBackupDest.getOptions().isSimpleCopy() && curBackupDest instanceof LocalCDDVDBackupDest)) && fastStartQueue != null)
			{
				fastStartQueue.close();
				((QueueStorageImpl)ObjectStorage.getQueueStorage()).deleteObject(fastStartQueue.getOID());
				fastStartQueue = null;
			}
			if (fastStartQueue != null)
			{
				// Reaching here means the saved queue will replace a full scan of the source.
				preflightLogger.error(new ErrorLogMessage("Found Fast Start info - skipping complete scan"));
				useFastStart = true;
			}
		}
		catch (FeatureNotSupportedException e)
		{
			// OK, just do a regular copy
		} catch (IOException ie)
		{
			// A storage failure only logs and falls back to a normal scan; useFastStart stays
			// false.
			preflightLogger.error(new ErrorLogMessage("Got IOException trying to retrieve fast start queue - continuing with regular scanning"), ie);
		}
		return useFastStart;
	}

	/**
	 * Sets the base to the root itself for a directory and to the parent path for a file, then
	 * enables permissions on its volume; returns null when the source has no root.
	 */
	private FileLike setupSourceRoot(BackupSrc curSrc)
			throws IOException
			{
		ClientFile curSourceRoot = curSrc.getBackupSrcRoot();
		if (curSourceRoot != null)
		{
			if (curSourceRoot.isDirectory())
			{
				curSourceRoot.setBase(curSourceRoot);
			}
			else
				curSourceRoot.setBase(curSourceRoot.getFilePath().getParent());
			curSourceRoot.getVolume().enablePermissions();
		}
		return curSourceRoot;
			}

	/**
	 * Stores on the source the date that the scan compares against. Level 0 uses the earliest
	 * possible date, so everything counts as changed. Otherwise the times recorded for the
	 * directory replace those for the volume. For example, at level 2 with dates [t0, t1, t2] and
	 * t1 later than t2, t1 is used; with only [t0, t1], t1 is used; with nothing recorded, the
	 * earliest date is used.
	 */
	private void setIncrementalDate(BackupSrc src,
			int level,
			IncrementalBackupInfoManager incrementalInfoManager)
	{
		Date setDate;
		if (level == 0)
			setDate = new Date(Long.MIN_VALUE);
		else
		{
			Volume srcVolume = src.getSourceVolume();
			Date[] datesForLevels = null;
			if (srcVolume != null)
				datesForLevels = incrementalInfoManager.backupTimes(srcVolume);
			ClientFile srcDirectory = src.getSourceDirectory();
			if (srcDirectory != null)
				datesForLevels = incrementalInfoManager.backupTimes(srcDirectory);
			// The level is checked only after the lookups, so a negative level still fails before
			// any date is chosen.
			if (level < 0)
				throw new IllegalArgumentException("Negative incremental levels not allowed");
			if (datesForLevels != null &&
					(datesForLevels.length -1 >= level &&
					( datesForLevels.length <= level || datesForLevels[level] != null)))
			{
				// Either as recently as the level we want or more recent
				if (	datesForLevels[level - 1] != null && 
					(datesForLevels[level-1].getTime() > datesForLevels[level].getTime()))
				{
					setDate = datesForLevels[level - 1];
				}
				else
					setDate = datesForLevels[level];
			}
			else
				if (datesForLevels != null && datesForLevels.length - 1 >= level-1 &&
				datesForLevels[level - 1] != null)
				{
					// If there is no recording for the level we want, use the next
					// lowest level
					setDate = datesForLevels[level-1];
				}
				else
					setDate =  new Date(Long.MIN_VALUE);
		}
		src.setLastBackupDate(setDate);
	}

	/**
	 * Records the completion time at this level for the source volume and for the source
	 * directory, whichever the source has.
	 */
	private void finishedIncremental(BackupSrc src, Date time, int level, IncrementalBackupInfoManager infoManager)
			throws IOException
	{
		Volume srcVolume = src.getSourceVolume();
		if (srcVolume != null)
		{
			infoManager.backupCompleted(srcVolume, level, time);
		}
		ClientFile srcDirectory = src.getSourceDirectory();
		if (srcDirectory != null)
		{
			infoManager.backupCompleted(srcDirectory, level, time);
		}

	}

	/**
	 * Starts a backup server and session for the destination and stores the session in
	 * backupSession. A local destination gets its server directly. A remote one needs a user
	 * keystore file in the user's preferences directory: it is created once with a new entity ID
	 * and the local security server certificate, and made owner read-only. If that fails, the run
	 * aborts.
	 */
	void setupBackupServer(BackupDest curBackupDest, Date versionTime, User trashCanOwner,
			BackupServerProgressIndicator progress, ExecutionEngine engine, ExecutionEnginePauseAbort pauser) throws AbortedException, IOException, KeysDontMatchException 
			{
		BackupServer backupServer;
		if (!curBackupDest.needsRemoteBackupServer())
		{
			backupServer = curBackupDest.getBackupServer(versionTime, getBackupSet().getIncrementalLevel(), loggerGroup, false);
		}
		else
		{
			User executeAsUser = trashCanOwner;
            ClientFile userPreferencesDirCF = SystemInfo.getSystemInfo().getClientFileForFile(SystemInfo.getSystemInfo().getPreferencesDirectoryForUser(executeAsUser));
            if (userPreferencesDirCF == null)
            	throw new IOException("Could not find user preferences directory "+SystemInfo.getSystemInfo().getPreferencesDirectoryForUser(executeAsUser)+" for user "+executeAsUser.getUserName());
            ClientFile userCertFile = userPreferencesDirCF.getChild("com.qualatia.indelible.userKeyStore");
            if (!userCertFile.exists())
            {
            	boolean securityClientInitialized = false;
				try 
				{
					EntityAuthenticationClient.initIdentity(userCertFile, (EntityID)ObjectStorage.getOIDFactory().getNewOID(IndelibleEntity.class), Executor.runningExecutor.getLocalSecurityServer().getServerCertificate());
					securityClientInitialized = true;
					ClientFileMetaData certFileMD = userCertFile.getMetaData();
					certFileMD.setOwner(executeAsUser);
					certFileMD.setOwnerReadOnly();
					userCertFile.setMetaData(certFileMD);
				} catch (NoSuchAlgorithmException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (CertificateException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (KeyStoreException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (NoSuchProviderException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (UserNotFoundException e) 
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
            	// Any of the logged security exceptions leaves the flag false, so they all become
            	// one AbortedException here.
            	if (!securityClientInitialized)
            		throw new AbortedException("Could not initialize security client for "+executeAsUser.getUserName()+", aborting");
            }
			backupServer = engine.launchBackupServer(curBackupDest, versionTime, getBackupSet().getIncrementalLevel(), trashCanOwner, executeAsUser, loggerGroup, progress, false);
		}
		// A missing server or session ends the run with BackupFailedError and a could-not-start
		// reason, which execute reports as the failure reason.
		if (backupServer == null)
		{
			throw new BackupFailedError("Could not start backup server, aborting", new CouldNotStartBackupServerFailureReason());
		}
		backupSession = backupServer.startBackupSession(loggerGroup, trashCanOwner);
		if (backupSession == null)
		{
			throw new BackupFailedError("Could not get backup session, aborting", new CouldNotStartBackupServerFailureReason());
		}
		// The session gets the set, pauser, progress, engine and version time before use, since
		// processQueue, the prepare thread and the scanner rely on them.
		backupSession.setExecutingOperationSet(getBackupSet());
		backupSession.setPauser(pauser);
		backupSession.setProgress(progress);
		backupSession.setEngine(engine);
		backupSession.setVersionTime(versionTime, getBackupSet().getIncrementalLevel());
			}

	@Override
	public void onError(Logger logger) 
	{
	}

	@Override
	public void onSuccess(Logger logger) 
	{
	}

	@Override
	public String toString() 
	{
		// Fetches the set through getBackupSet twice, so a handle-backed set is read from storage
		// for both the check and the name.
		if (getBackupSet() != null)
			return MessageFormat.format(Internationalization.__("Backup {0}"), getBackupSet().getName());
		return Internationalization.__("Backup Action Not Set");
	}


	@Override
	public boolean logToOwnFile() 
	{
		return true;
	}

	/*
	 * A backup set read back with an OID is replaced by a handle that retrieves it by OID.
	 */
	
    private void readObject(java.io.ObjectInputStream ois)
    		throws IOException, ClassNotFoundException 
	{
    	// Restores only the fields in serialPersistentFields; all transient state stays at
    	// defaults until execute resets it.
    	ois.defaultReadObject();

    	if (setToBackup != null && setToBackup.getOID() != null)
    	{
    		setToBackupHandle = new IndelibleObjectHandle<BackupSet>(setToBackup.getOID());
    		setToBackup = null;
    	}
	}

	@Override
	public int getNumberOfLoggingPhases() {
		// Matches the four BackupLoggerPhases used here: preflight, scanning, copying and
		// postflight.
		return 4;
	}

	@Override
	public boolean useTreeLogFile() 
	{
		return true;
	}

	/**
	 * Returns the queue of the source being processed; it is null before the first directory
	 * source and after execute finishes.
	 */
	public FileCopyQueue getCopyQueue()
	{
		return items;
	}

	@Override
	public boolean isHealthy() {
		// Healthy only while the set can be resolved; for a handle-backed set this performs a
		// storage fetch on every call.
		return getBackupSet() != null;
	}
}
