/*
 * Collects progress callbacks from the scan, copy, removal and disc-burning stages of a backup,
 * restore or synchronization run. It keeps running counters and forwards status messages to a
 * per-phase logger and to the shared control implementation. Most update methods send a message
 * only when more than 250 ms have passed since the last send, tracked by a timestamp per message
 * kind, while the counters change whether or not a message goes out. The completion methods turn
 * those counters into a final message and wrap it in an execution-action status whose start time
 * is the construction time. When a tree log appender exists, selected files are also recorded in
 * its inventory with a backup-status property.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.BackupExecutionActionStatus;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.RestoreExecutionActionStatus;
import com.qualatia.indelible.client.SynchronizationExecutionActionStatus;
import com.qualatia.indelible.client.SynchronizationSet;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.ControlImplBase;
import com.qualatia.indelible.client.logging.BackupCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.BackupCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.BackupFileProgress;
import com.qualatia.indelible.client.logging.BurnAbortingMessage;
import com.qualatia.indelible.client.logging.DirectoryFileCheckedProgress;
import com.qualatia.indelible.client.logging.DiscBurnProgress;
import com.qualatia.indelible.client.logging.DiscEraseProgress;
import com.qualatia.indelible.client.logging.DiscPrepareProgress;
import com.qualatia.indelible.client.logging.DiscVerifyProgress;
import com.qualatia.indelible.client.logging.IndelibleLogAppender;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.IndelibleTreeLogAppender;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFile;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.logging.OperationFailureReason;
import com.qualatia.indelible.client.logging.PreflightProgress;
import com.qualatia.indelible.client.logging.RemoveFileMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.ScanningForOldVersionProgress;
import com.qualatia.indelible.client.logging.SessionCloseProgress;
import com.qualatia.indelible.client.logging.SessionOpenProgress;
import com.qualatia.indelible.client.logging.SynchronizationCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.SynchronizationCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.TrackCloseProgress;
import com.qualatia.indelible.client.logging.TrackOpenProgress;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileCopyProgressIndicator;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.discburning.BurnProgressIndicator;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.msgpack.IntegerMsgPackSerializer;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Aggregates the status updates from the backup operation and passes them on to the phase loggers and the control implementation
 * 
 */
public class BackupServerProgressIndicator extends FileCopyProgressIndicator implements BurnProgressIndicator, BackupServerProgressIndicatorIF
{
	/**
	 * Key of the Integer property that the constructor registers on the inventory and that
	 * fileSelected sets on each selected item.
	 */
	public static final String kBackupStatusPropertyName = "backupStatus";
	public static final String kFileBackupInfoPropertyName = "backupInfo";
    /**
     * Phase-keyed loggers; copy-time updates go to kCopyingPhase, preflight to kScanningPhase,
     * completion messages to kPostflightPhase, old-version cleanup to the default logger.
     */
    protected LoggerGroup<BackupLoggerPhases> loggersForPhases;
    /**
     * Path of the file currently being copied, set by setProgressFile and reported in every
     * throttled updateProgress message.
     */
    private FilePath progressFile;
    private long queuePosition;
	/**
	 * Overwritten by updatePreflightProgress on every call, so after scanning it holds the last
	 * selected count unless setTotalFilesToBeBackedup sets it later.
	 */
	private int	totalFilesToBeBackedup;
	private int totalFilesBackedUp;
	private int totalFilesRemoved;
	/**
	 * Per-volume count, incremented alongside totalFilesBackedUp and reset only by
	 * clearFilesOnThisVolume.
	 */
	private int	filesOnThisVolume;
	private long	totalBytesToBeBackedup;
	/**
	 * Running byte total across all files, unlike the superclass byte counters, which
	 * setProgressFile resets for each file.
	 */
	private long	totalBytesCopied;
    private long	lastPreflightUpdateMessageSent = 0;
	/**
	 * Starts at 0, so the first message of each kind is sent at once. This one timestamp is shared
	 * by updateProgress, oldVersionFileRemoved, fileRemoved and
	 * updateOldVersionCleanupScanningProgress, so a send by any of them holds back the others for
	 * 250 ms.
	 */
	private long	lastUpdateMessageSent = 0;
	private long	lastFileCompletedMessageSent = 0;
	private long	lastDirectoryFileCheckedMessageSent = 0;
	private long	lastCDPreparingMessageSent = 0;
	private long	lastCDErasingMessageSent = 0;
	private long	lastCDVerifyingMessageSent = 0;
	private User				initiatingUser;
	/**
	 * Taken from the static ControlImplBase.controlImpl at construction; every status message is
	 * also passed to its logMessage.
	 */
	protected ControlImplBase	cib;
	/**
	 * Construction time, used as the start date in every completion status this object returns.
	 */
	private Date				startDate;
	/**
	 * Null when the root logger has no tree log appender; fileSelected then records nothing.
	 */
	protected InventoryManager fileStatusInventoryMgr;
    protected IndelibleLogAppender appender;
    protected IndelibleTreeLogFile itlf;
    protected PerformanceInfo performanceInfo;

    public BackupServerProgressIndicator(LoggerGroup<BackupLoggerPhases> inLogger, User initiatingUser, PerformanceInfo performanceInfo)
    {
        loggersForPhases = inLogger;
        // Captures whatever control implementation is installed now; a later replacement of the
        // static field is not seen by this object.
        cib = ControlImplBase.controlImpl;
        this.initiatingUser = initiatingUser;
        this.performanceInfo = performanceInfo;
        startDate = new Date();

        try
        {
            inLogger.getDefaultLogger();
            // Hack in order to grab the IndelibleTreeLogFile for the session

            IndelibleTreeLogAppender itla = (IndelibleTreeLogAppender)IndelibleLogger.getRootLogger().getAppender("indelibleTreeLogger");
            // Without the tree appender, itlf and fileStatusInventoryMgr stay null, and the
            // completion statuses carry a null itlf.
            if (itla != null)
            {
                itlf = itla.getLogFile();
                fileStatusInventoryMgr = itlf.getInventoryManager();

                // Registers the status property with its XML and MsgPack handlers before any item
                // can carry it, so fileSelected can store an Integer under this name.
                fileStatusInventoryMgr.getInventory().addPropertyInfo(new PropertyInfo(kBackupStatusPropertyName, Integer.class, 
                        IntegerSerializeHandler.class, IntegerParseHandler.class, IntegerMsgPackSerializer.class));
            }
        } catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            // An inventory failure aborts construction with an InternalError after the cause is
            // logged, so no caller ever gets a half-initialized indicator.
            throw new InternalError("Could not create file status inventory");
        }
    }
	
	/**
	 * Must be called for each file before its updateProgress calls, because it resets the per-file
	 * byte counters to the file's length and zero and sets the path those messages report.
	 */
	public void setProgressFile(FilePath progressFile, long totalLength, FileBackupStatus status, boolean isDirectory, long queuePosition)
	{
		this.progressFile = progressFile;
        this.queuePosition = queuePosition;
		setBytesToCopy(totalLength);
		setBytesCopied(0);
		// Passes the file and its status to the copying-phase logger, so that logger's later
		// status lines refer to this file.
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).setWorkingFile(progressFile, status, isDirectory);
	}

	public void setTotalFilesToBeBackedup(int inTotalFiles)
	{
		totalFilesToBeBackedup = inTotalFiles;
        // Also hands the total to performanceInfo so its rate and estimate figures use the same
        // denominator.
        performanceInfo.setTotalFilesToBeCopied(totalFilesToBeBackedup);
	}
	
	public int getTotalFilesToBeBackedUp()
	{
		return totalFilesToBeBackedup;
	}
	
	public void setTotalBytesToBeBackedup(long inTotalBytes)
	{
		totalBytesToBeBackedup = inTotalBytes;
        performanceInfo.setTotalBytesToBeCopied(totalBytesToBeBackedup);
	}
	
	public long getTotalBytesToBeBackedUp()
	{
		return totalBytesToBeBackedup;
	}
	
	/**
	 * Called with the bytes copied since the previous call, not a running total; the superclass
	 * adds them to the per-file count and this method adds them to totalBytesCopied.
	 */
	public void updateProgress(long bytesCopiedNow)
	{
		super.updateProgress(bytesCopiedNow);
		totalBytesCopied += bytesCopiedNow;	
		long curTime = System.currentTimeMillis();
		// Throttle example: calls at 1000, 1100 and 1300 ms send at 1000, skip at 1100 (difference
		// 100 is not over 250), and send at 1300 (300 > 250). Skipped calls still update the
		// counters.
		if (curTime - lastUpdateMessageSent > 250)
		{
            // Reports both per-file progress (bytes to copy and copied for progressFile) and
            // overall progress (files and bytes), plus queuePosition from the last
            // setProgressFile.
            BackupFileProgress	curProgress = 
                new BackupFileProgress(progressFile.toString(), getBytesToCopy(), getBytesCopied(), 
                        totalFilesToBeBackedup, totalFilesBackedUp, totalBytesToBeBackedup, totalBytesCopied, queuePosition);
            loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(curProgress);
			cib.logMessage(curProgress);
			lastUpdateMessageSent = curTime;
		}
        // Performance tracking gets every call, unthrottled, with this call's byte delta and zero
        // completed files.
        if (performanceInfo != null)
        {
    		performanceInfo.fileCopyProgressUpdate(System.currentTimeMillis(), 
                    progressFile, bytesCopiedNow, 0, 
                    totalBytesCopied, totalFilesBackedUp);
        }
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.server.BackupServerProgressIndicatorIF#oldVersionFileRemoved(com.qualatia.util.FileLike)
	 */
	@Override
	public void oldVersionFileRemoved(FileLike fileRemoved)
	{
		// Shares lastUpdateMessageSent with copy progress, so removal messages during copying can
		// be held back by recent copy messages and the reverse.
		long curTime = System.currentTimeMillis();
		if (curTime - lastUpdateMessageSent > 250)
		{
			RemoveFileMessage	removeFileMessage = new RemoveFileMessage(fileRemoved.getAbsolutePath());
			loggersForPhases.getDefaultLogger().status(removeFileMessage);
			cib.logMessage(removeFileMessage);
			lastUpdateMessageSent = curTime;
		}
	}

	/**
	 * Unlike oldVersionFileRemoved, this counts the removal and marks the file as a deleted-file
	 * entry in the copying-phase logger before reporting it.
	 */
	public void fileRemoved(FileLike fileRemoved)
	{
		long curTime = System.currentTimeMillis();
		if (curTime - lastUpdateMessageSent > 250)
		{
			RemoveFileMessage	removeFileMessage = new RemoveFileMessage(fileRemoved.getAbsolutePath());
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).setWorkingFile(fileRemoved.getFilePath(), FileBackupStatus.kBackupDeletedFile, fileRemoved.isDirectory());
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(removeFileMessage);
			cib.logMessage(removeFileMessage);
			lastUpdateMessageSent = curTime;
		}
		// Counted outside the throttle so totalFilesRemoved includes every removal, even those
		// that sent no message.
		totalFilesRemoved ++;
	}
	
	public void updatePreflightProgress(FileLike preflightFile, long filesScanned,
			long filesSelected, long bytesSelected)
	{
		// The cast to int keeps only the low 32 bits, so a selected count above Integer.MAX_VALUE
		// wraps. The totals are replaced, not added to, because the scanner reports cumulative
		// figures.
		totalFilesToBeBackedup = (int)filesSelected;
		totalBytesToBeBackedup = bytesSelected;
		long curTime = System.currentTimeMillis();
		if (curTime - lastPreflightUpdateMessageSent > 250)
		{
			PreflightProgress	preflightProgress = new PreflightProgress(preflightFile, filesScanned, filesSelected, bytesSelected);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kScanningPhase).status(preflightProgress);
			cib.logMessage(preflightProgress);
			lastPreflightUpdateMessageSent = curTime;
		}   
        // Scan figures reach performanceInfo on every call, using the same curTime the throttle
        // checked.
        if (performanceInfo != null)
			performanceInfo.fileScanProgressUpdate(curTime, filesScanned, filesSelected, bytesSelected);
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.server.BackupServerProgressIndicatorIF#updateOldVersionCleanupScanningProgress(com.qualatia.util.FileLike, long, long)
	 */
	@Override
	public void updateOldVersionCleanupScanningProgress(FileLike scanningDir,
			long filesScanned, long filesRemoved)
	{
		// Reports to the default logger rather than a phase logger, and changes no counter; the
		// figures travel only in the message.
		long curTime = System.currentTimeMillis();
		if (curTime - lastUpdateMessageSent > 250)
		{
			ScanningForOldVersionProgress preflightProgress = new ScanningForOldVersionProgress(scanningDir, filesScanned, filesRemoved);
			loggersForPhases.getDefaultLogger().status(preflightProgress);
			cib.logMessage(preflightProgress);
			lastUpdateMessageSent = curTime;
		}	
	}

	/**
	 * Both counters rise on every call. The throttled message reports the file's length as both
	 * its size and its copied bytes, and takes the overall totals from the caller's arguments
	 * rather than from totalBytesCopied.
	 */
	public void fileCopied(FileLike curFile, int objectsToBackup,
			long bytesToBackup, long bytesBackedUp)
	{
		totalFilesBackedUp ++;
		filesOnThisVolume ++;
		long curTime = System.currentTimeMillis();
		if (curTime - lastFileCompletedMessageSent > 250)
		{
            BackupFileProgress	backupFileProgress = new BackupFileProgress(curFile.getAbsolutePath(), 
                    curFile.length(), curFile.length(), objectsToBackup,
					totalFilesBackedUp, bytesBackedUp,
					bytesBackedUp, queuePosition);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(backupFileProgress);
			cib.logMessage(backupFileProgress);
			lastFileCompletedMessageSent = curTime;
		}
		// Records one completed file and zero new bytes, because the bytes were already reported
		// through updateProgress.
		if (performanceInfo != null)
			performanceInfo.fileCopyProgressUpdate(System.currentTimeMillis(), 
					progressFile, 0, 1, 
					totalBytesCopied, totalFilesBackedUp);
	}

	/**
	 * Same as the FileLike overload, except that the path and length come from the package's path
	 * and metadata.
	 */
	public void fileCopied(FilePackage curFile, int objectsToBackup,
			long bytesToBackup, long bytesBackedUp)
	{
		totalFilesBackedUp ++;
		filesOnThisVolume ++;
		long curTime = System.currentTimeMillis();
		if (curTime - lastFileCompletedMessageSent > 250)
		{
			BackupFileProgress backupFileProgress = new BackupFileProgress(curFile.getFilePath().toString(), 
                    curFile.getMetaData().getFileLength(), curFile.getMetaData().getFileLength(), objectsToBackup, 
                    totalFilesBackedUp, bytesBackedUp, bytesBackedUp, queuePosition);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(backupFileProgress);
			cib.logMessage(backupFileProgress);
			lastFileCompletedMessageSent = curTime;
		}
		if (performanceInfo != null)
		{
			performanceInfo.fileCopyProgressUpdate(System.currentTimeMillis(), 
					progressFile, 0, 1, 
					totalBytesCopied, totalFilesBackedUp);
		}
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.server.BackupServerProgressIndicatorIF#directoryFileChecked(com.qualatia.util.FilePath, java.lang.String, int, int)
	 */
	@Override
	public void directoryFileChecked(FilePath directoryPath, String checkFileName,
			int fileNum, int totalFilesToCheck)
	{
		// Throttled on its own timestamp, so directory checking does not hold back copy or removal
		// messages.
		long curTime = System.currentTimeMillis();
		if (curTime - lastDirectoryFileCheckedMessageSent > 250)
		{
			DirectoryFileCheckedProgress directoryFileCheckedProgress = new DirectoryFileCheckedProgress(directoryPath.toString(),
					checkFileName, fileNum, totalFilesToCheck);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(directoryFileCheckedProgress);
			cib.logMessage(directoryFileCheckedProgress);
			lastDirectoryFileCheckedMessageSent = curTime;
		}
	}

	/**
	 * Burn progress, session and track open/close updates, and the abort notice are sent on every
	 * call with no throttle; only verify, erase and prepare are throttled.
	 */
	public void updateBurnProgress(float percentComplete) 
	{
		DiscBurnProgress	discBurnProgress = new DiscBurnProgress(percentComplete);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(discBurnProgress);
		cib.logMessage(discBurnProgress);
	}

	public void updateSessionCloseProgress(float percentComplete) {
		SessionCloseProgress sessionCloseProgress = new SessionCloseProgress(percentComplete);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(sessionCloseProgress);
		cib.logMessage(sessionCloseProgress);
	}

	public void updateSessionOpenProgress(float percentComplete) {
		SessionOpenProgress sessionOpenProgress = new SessionOpenProgress(percentComplete);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(sessionOpenProgress);
		cib.logMessage(sessionOpenProgress);
	}

	public void updateTrackCloseProgress(float percentComplete) {
		TrackCloseProgress trackCloseProgress = new TrackCloseProgress(percentComplete);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(trackCloseProgress);
		cib.logMessage(trackCloseProgress);
	}

	public void updateTrackOpenProgress(float percentComplete) {
		TrackOpenProgress trackOpenProgress = new TrackOpenProgress(percentComplete);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(trackOpenProgress);
		cib.logMessage(trackOpenProgress);
	}

	/**
	 * Verify, erase and prepare each keep their own timestamp, so interleaved disc stages do not
	 * hold back one another.
	 */
	public void updateVerifyProgress(float percentComplete)
	{
		long curTime = System.currentTimeMillis();
		if (curTime - lastCDVerifyingMessageSent > 250)
		{		
			DiscVerifyProgress discVerifyProgress = new DiscVerifyProgress(percentComplete);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(discVerifyProgress);
			cib.logMessage(discVerifyProgress);
			lastCDVerifyingMessageSent = curTime;
		}
	}

	public void updateErasingProgress(float percentComplete)
	{
		long curTime = System.currentTimeMillis();
		if (curTime - lastCDErasingMessageSent > 250)
		{		
			DiscEraseProgress discEraseProgress = new DiscEraseProgress(percentComplete);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(discEraseProgress);
			cib.logMessage(discEraseProgress);
			lastCDErasingMessageSent = curTime;
		}
	}

	public void updatePreparingProgress(float percentComplete) {
		long curTime = System.currentTimeMillis();
		if (curTime - lastCDPreparingMessageSent > 250)
		{		
			DiscPrepareProgress	discPrepareProgress = new DiscPrepareProgress(percentComplete);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(discPrepareProgress);
			cib.logMessage(discPrepareProgress);
			lastCDPreparingMessageSent = curTime;
		}
	}

	public void burnAborting() {
		BurnAbortingMessage burnAbortingMessage = new BurnAbortingMessage();
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).status(burnAbortingMessage);
		cib.logMessage(burnAbortingMessage);
		
	}

	/**
	 * Requires finishedSet to be a BackupSet with at least one destination; only the first
	 * destination is placed in the status. The error count is fixed at 0.
	 */
	public BackupExecutionActionStatus backupCompletedSuccessfully(OperationSet finishedSet)
	{
		BackupCompletedSuccessfullyMessage	finishMessage = new BackupCompletedSuccessfullyMessage(finishedSet, new Date(), 
			totalFilesBackedUp, totalBytesCopied, totalFilesToBeBackedup, initiatingUser);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase).status(finishMessage);
		cib.logMessage(finishMessage);
		// A set of another type fails with ClassCastException here, and an empty destination array
		// fails with ArrayIndexOutOfBoundsException, after the finish message has already been
		// logged.
		BackupDest finishedDest = ((BackupSet)finishedSet).getBackupDestinations()[0];
		return new BackupExecutionActionStatus((OperationSetID) finishedSet.getOID(), 0, startDate, new Date(), finishedDest, ExecutionAction.ExecutionActionCompletionStatus.kFinishedSuccessfully, itlf, totalFilesBackedUp, totalFilesToBeBackedup, totalFilesRemoved, totalBytesCopied, finishMessage);
	}

	/**
	 * wasAborted and reason appear only in the message; the status code depends only on failed,
	 * which chooses kFailed over kFinishedWithErrors.
	 */
	public BackupExecutionActionStatus backupCompletedWithErrors(OperationSet finishedSet, int numberOfErrors,
			FilePath verboseLogFilePath, FilePath summaryLogFilePath, boolean wasAborted, boolean failed, OperationFailureReason reason) 
	{
		// One timestamp serves as the finish time for both the message and the status, so they
		// agree.
		Date finishedDate = new Date();
		BackupCompletedWithErrorsMessage	finishMessage = new BackupCompletedWithErrorsMessage(finishedSet, finishedDate, 
			totalFilesToBeBackedup, totalFilesBackedUp, totalBytesCopied, numberOfErrors, 
			verboseLogFilePath, summaryLogFilePath, wasAborted, failed, reason, initiatingUser);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase).status(finishMessage);
		cib.logMessage(finishMessage);
		BackupDest finishedDest = ((BackupSet)finishedSet).getBackupDestinations()[0];
		BackupExecutionActionStatus returnStatus;
		if (!failed)
			returnStatus = new BackupExecutionActionStatus((OperationSetID) finishedSet.getOID(), numberOfErrors, startDate, finishedDate, finishedDest, ExecutionAction.ExecutionActionCompletionStatus.kFinishedWithErrors, itlf, totalFilesBackedUp, totalFilesToBeBackedup, totalFilesRemoved, totalBytesCopied, finishMessage);
		else
			returnStatus = new BackupExecutionActionStatus((OperationSetID) finishedSet.getOID(), numberOfErrors, startDate, finishedDate, finishedDest, ExecutionAction.ExecutionActionCompletionStatus.kFailed, itlf, totalFilesBackedUp, totalFilesToBeBackedup, totalFilesRemoved, totalBytesCopied, finishMessage);	
		return returnStatus;
	}

	/**
	 * Restores reuse the backup counters for their file and byte figures, and the status takes its
	 * source from the finished restore description instead of an operation set ID.
	 */
	public RestoreExecutionActionStatus restoreCompletedSuccessfully(RestoreDescription finishedRestore) {
		Date finishedDate = new Date();
		RestoreCompletedSuccessfullyMessage	finishMessage = new RestoreCompletedSuccessfullyMessage(finishedDate, 
				totalFilesToBeBackedup, totalFilesBackedUp, totalBytesCopied, initiatingUser);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase).status(finishMessage);
			cib.logMessage(finishMessage);
		return new RestoreExecutionActionStatus(0, startDate, finishedDate, finishedRestore.getRestoreSource(), ExecutionAction.ExecutionActionCompletionStatus.kFinishedSuccessfully, finishMessage);
	}

	public RestoreExecutionActionStatus restoreCompletedWithErrors(RestoreDescription finishedRestore, int numberOfErrors,
			FilePath verboseLogFilePath, FilePath summaryLogFilePath, boolean wasAborted, boolean failed, OperationFailureReason reason) {
		Date finishedDate = new Date();
		RestoreCompletedWithErrorsMessage	finishMessage = new RestoreCompletedWithErrorsMessage(finishedDate, 
				totalFilesToBeBackedup, totalFilesBackedUp, totalBytesCopied, numberOfErrors, 
				verboseLogFilePath, summaryLogFilePath, wasAborted, failed, reason, initiatingUser);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase).status(finishMessage);
		cib.logMessage(finishMessage);
		// As with backups, failed alone chooses kFailed over kFinishedWithErrors; numberOfErrors
		// is placed in the status.
		return new RestoreExecutionActionStatus(numberOfErrors, startDate, finishedDate, finishedRestore.getRestoreSource(), failed ? ExecutionAction.ExecutionActionCompletionStatus.kFailed : ExecutionAction.ExecutionActionCompletionStatus.kFinishedWithErrors, finishMessage);
	}

	/**
	 * The status records both the primary and secondary ends of the synchronization set, along
	 * with the set's ID cast to OperationSetID.
	 */
	public SynchronizationExecutionActionStatus synchronizationCompletedSuccessfully(SynchronizationSet finishedSet) {
		Date finishedDate = new Date();
		SynchronizationCompletedSuccessfullyMessage	finishMessage = new SynchronizationCompletedSuccessfullyMessage(finishedSet, finishedDate, 
				totalFilesToBeBackedup, totalFilesBackedUp, totalBytesCopied, initiatingUser);
			loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase).status(finishMessage);
			cib.logMessage(finishMessage);
		return new SynchronizationExecutionActionStatus((OperationSetID) finishedSet.getOID(), 0, startDate, finishedDate, finishedSet.getPrimary(), finishedSet.getSecondary(), ExecutionAction.ExecutionActionCompletionStatus.kFinishedSuccessfully, finishMessage);
	}

	/**
	 * numberOfConflicts goes only into the message; the status keeps the error count and chooses
	 * kFailed or kFinishedWithErrors from failed.
	 */
	public SynchronizationExecutionActionStatus synchronizationCompletedWithErrors(SynchronizationSet finishedSet, int numberOfErrors, int numberOfConflicts,
			FilePath verboseLogFilePath, FilePath summaryLogFilePath, boolean wasAborted, boolean failed, OperationFailureReason reason) {
		Date finishedDate = new Date();
		SynchronizationCompletedWithErrorsMessage	finishMessage = new SynchronizationCompletedWithErrorsMessage(finishedSet, new Date(), 
				totalFilesToBeBackedup, totalFilesBackedUp, totalBytesCopied, numberOfErrors, numberOfConflicts,
				verboseLogFilePath, summaryLogFilePath, wasAborted, failed, reason, initiatingUser);
		loggersForPhases.getLoggerForPhase(BackupLoggerPhases.kPostflightPhase).status(finishMessage);
		cib.logMessage(finishMessage);
		return new SynchronizationExecutionActionStatus((OperationSetID) finishedSet.getOID(), numberOfErrors, startDate, finishedDate, finishedSet.getPrimary(), finishedSet.getSecondary(), failed ? ExecutionAction.ExecutionActionCompletionStatus.kFailed : ExecutionAction.ExecutionActionCompletionStatus.kFinishedWithErrors, finishMessage);
	}

	/**
	 * Lets the caller start a fresh per-volume count, for example when moving to a new disc,
	 * without touching the run totals.
	 */
	public void clearFilesOnThisVolume() {
		filesOnThisVolume = 0;		
	}

	public int getFilesOnThisVolume() {
		return filesOnThisVolume;
	}

	public int getTotalFilesBackedUp() {
		return totalFilesBackedUp;
	}

	public int getTotalFilesRemoved() {
		return totalFilesRemoved;
	}

	/**
	 * Called for each file the scan selects; it does nothing when there is no inventory.
	 */
	@Override
	public void fileSelected(ClientFile curFile, FileBackupStatus backupReason)
	{
		if (fileStatusInventoryMgr != null)
		{
			try
			{
				BackupItem statusItem;
				// Directories and files go through separate inventory calls, both at index 0 with
				// no operation on either side, and the returned item is then tagged.
				if (curFile.isDirectory())
					statusItem = fileStatusInventoryMgr.addDirectory(0, curFile.getFilePath(), BackupItemOperation.kNoOperation, BackupItemOperation.kNoOperation, null);
				else
					statusItem = fileStatusInventoryMgr.addFile(0, curFile.getFilePath(), BackupItemOperation.kNoOperation, BackupItemOperation.kNoOperation, null);
				// Stores the reason's numeric operation code as an Integer, matching the type
				// registered for this property in the constructor.
				statusItem.setProperty(kBackupStatusPropertyName, new Integer(backupReason.getOperationNum()));
			} catch (IOException e)
			{
				// A failed inventory write is logged and swallowed, so one bad entry does not stop
				// the scan; that file simply has no status item.
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
	}

	@Override
	public InventoryManager getFileStatusInventoryMgr()
	{
		return fileStatusInventoryMgr;
	}

	/**
	 * Scanning and copying flags live only in performanceInfo; these four methods hold no state of
	 * their own.
	 */
	@Override
	public void setScanning(boolean scanning)
	{
		performanceInfo.setScanning(scanning);
	}

	@Override
	public boolean isScanning()
	{
		return performanceInfo.isScanning();
	}

	@Override
	public void setCopying(boolean copying)
	{
		performanceInfo.setCopying(copying);
	}

	@Override
	public boolean isCopying()
	{
		return performanceInfo.isCopying();
	}

}
