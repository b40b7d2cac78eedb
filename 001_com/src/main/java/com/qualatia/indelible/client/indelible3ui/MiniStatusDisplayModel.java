/*
 * Turns executor log messages into display fields for a small status panel and announces changes
 * to listeners through property-change events. updateFromMessage checks each message's type,
 * copies its progress values into fields, and fires one "fieldsChanged" event whose value is a
 * bitmask of the k...Changed flags that were set. setExecutorStatus and setApplicationStatus fire
 * their own events, and every executor-status update also moves the application status to idle or
 * in-progress. A daemon thread started in the constructor runs idleLoop, which cycles through
 * three texts every three seconds while runIdle is set, and otherwise waits on this object until
 * startIdleLoop notifies it. Executor commands and the plan-name lookup go through the
 * ExecutorControl given to setExecutorControl.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ExecutorStatusMonitor;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.logging.BackupFileProgress;
import com.qualatia.indelible.client.logging.BurnAbortingMessage;
import com.qualatia.indelible.client.logging.CompareProgress;
import com.qualatia.indelible.client.logging.DirectoryFileCheckedProgress;
import com.qualatia.indelible.client.logging.DiscBurnProgress;
import com.qualatia.indelible.client.logging.DiscEraseProgress;
import com.qualatia.indelible.client.logging.DiscPrepareProgress;
import com.qualatia.indelible.client.logging.DiscVerifyProgress;
import com.qualatia.indelible.client.logging.InventoryParseProgress;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.client.logging.PreflightProgress;
import com.qualatia.indelible.client.logging.RemoveFileMessage;
import com.qualatia.indelible.client.logging.ScanningForOldVersionProgress;
import com.qualatia.indelible.client.logging.SessionCloseProgress;
import com.qualatia.indelible.client.logging.SessionOpenProgress;
import com.qualatia.indelible.client.logging.SubprocessStartProcess;
import com.qualatia.indelible.client.logging.TrackCloseProgress;
import com.qualatia.indelible.client.logging.TrackOpenProgress;
import com.qualatia.util.FilePath;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class MiniStatusDisplayModel extends IndelibleChangeModel implements LogMessageTarget, ExecutorStatusMonitor
{
	/**
	 * Property fired when a SubprocessStartProcess message arrives; no field changes with it.
	 */
	private static final String kSubprocessStartPropertyName = "subprocessStart";
	public static final String kExecutorStatusChangedPropertyName="executorStatus";
	public static final String kFieldsChangedPropertyName = "fieldsChanged";
	public static final String kSwitchIdleDisplayPropertyName = "switchIdle";
	
	/**
	 * Each flag is a distinct bit, so several can be OR-ed into one fieldsChanged event value. For
	 * example, a directory and file name change together give 0x0001 | 0x0002 = 0x0003, and
	 * listeners test single bits with &.
	 */
	public static final int kDirNameChanged = 0x0001;
	public static final int kFileNameChanged = 0x0002;
	public static final int kFileLengthChanged = 0x0004;
	public static final int kFileProgressChanged = 0x0008;
	public static final int kNumberOfFilesChanged = 0x0010;
	public static final int kCurrentFileNumChanged = 0x0020;
	public static final int kTotalLengthChanged = 0x0040;
	public static final int kTotalProgressChanged = 0x0080;
	public static final int kScanningDirChanged = 0x0100;
	public static final int kFilesScannedChanged = 0x0200;
	public static final int kFilesSelectedChanged = 0x0400;
	public static final int kFileRemovedChanged = 0x0800;
	public static final int kBurnProgressChanged = 0x1000;
	public static final int kBurnStateChanged = 0x2000;
	public static final int kFileCheckedNumChanged = 0x4000;
	public static final int kTotalFilesToCheckChanged = 0x8000;
	
	/**
	 * Values stored in burnState, one per disc phase message type handled in updateFromMessage.
	 */
	public static final int kPreparingState = 0;
	public static final int kErasingState = 1;
	public static final int kBurningState = 2;
	public static final int kFinishingState = 3;
	public static final int kVerifyingState = 4;
	public static final int kAbortingState = 5;
	public static final int kTrackOpenState = 6;
	public static final int kTrackCloseState = 7;
	public static final int kSessionOpenState = 8;
	public static final int kSessionCloseState = 9;
	
	private EngineStatus executorStatus;
	private String directoryName;
	private String fileName;
	private String removedFileName;
	private String scanningDir;
	/**
	 * Per-file and inventory sizes are in decimal megabytes (bytes / 1,000,000), while
	 * totalMegabytes and curMegabytes divide by 1024*1024.
	 */
	private int megabytesLength;
	private int megabytesProgress;
	private int totalNumberOfFiles;
	private int curFileNum;
	private int totalMegabytes;
	private int curMegabytes;
	private int fileCheckedNum;
	private int totalFilesToCheck;
	private long filesScanned;
	private long filesSelected;
	private double burnProgress;
	/**
	 * Stays -1 until the first disc phase message, so it matches none of the state constants
	 * before then.
	 */
	private int burnState = -1;
	
	public enum ApplicationStatus {kInitializing, kConnectingExecutor, kWaitingForExecutor, kAuthenticating, kAccessingBSS, kAccessingEPS, kInitWindows, kIdle, kOperationInProgress};
	private Long minusOneLong = new Long(-1L);
	private Thread idleThread;
	private ExecutorControl executorControl = null;
	private ApplicationStatus applicationStatus = ApplicationStatus.kInitializing;
	/**
	 * Written only under this object's monitor by startIdleLoop and stopIdleLoop; idleLoop waits
	 * on the monitor while it is false.
	 */
	private boolean runIdle = false;
	public enum MiniStatusDisplayMode { kInitializing, kIdle, kOperationInProgress };
	/**
	 * The thread starts at once, but idleLoop finds runIdle false and blocks in wait() until
	 * startIdleLoop is called.
	 */
	public MiniStatusDisplayModel()
	{
		idleThread = new Thread(new Runnable()
		{

			@Override
			public void run() {
				try
				{
				idleLoop();
				}
				catch (Throwable t)
				{
					// Any Throwable is printed and run returns, so the idle thread ends and idle
					// texts stop changing.
					t.printStackTrace();
				}
				
			}
			
		}, "Idle display thread");
		// A daemon thread does not keep the JVM running once all non-daemon threads have finished.
		idleThread.setDaemon(true);
		idleThread.start();
	}
	
	public static final String kApplicationStatusPropertyName = "applicationStatus";
	public void setApplicationStatus(ApplicationStatus applicationStatus)
	{
		// The old value is swapped under the lock and the event is fired after leaving it, so
		// listeners do not run while holding this object's monitor.
		ApplicationStatus oldApplicationStatus;
		synchronized(this)
		{
			oldApplicationStatus = this.applicationStatus;
			this.applicationStatus = applicationStatus;
		}
		firePropertyChange(this, kApplicationStatusPropertyName, oldApplicationStatus, this.applicationStatus);
	}
	
	public synchronized ApplicationStatus getApplicationStatus()
	{
		return applicationStatus;
	}
	
	public synchronized void setExecutorControl(ExecutorControl newExecutorControl)
	{
		// notify() wakes only one thread waiting on this monitor, and idleLoop also waits on this
		// monitor while idle display is stopped.
		executorControl = newExecutorControl;
		notify();
	}
	
	public String getBackupDirectoryName()
	{
		return directoryName;
	}
	
	public double getBurnProgress()
	{
		return burnProgress;
	}
	
	private LogMessage lastLogMessage = null;
	private long lastBackupUpdate = 0L;
	/**
	 * Called once per log message. Each instanceof block copies the fields of its message type and
	 * sets the matching flags, and a single event at the end reports all flags together.
	 */
	public void updateFromMessage(LogMessage logMessage)
	{
		int changeFlags = 0x0000;
		boolean stateChanged = false;
		// isInstance also matches subclasses of the previous message's class. When stateChanged is
		// true, the backup and inventory blocks report every field even if its value is equal to
		// the stored one.
		if (lastLogMessage == null || !(lastLogMessage.getClass().isInstance(logMessage)))
			stateChanged = true;
		
		if (logMessage instanceof BackupFileProgress)
		{
			lastBackupUpdate = System.currentTimeMillis();
			BackupFileProgress progressMessage = (BackupFileProgress)logMessage;
			// A path with more than one component is split into its last name and its parent path.
			// A single-component path becomes the file name, with an empty directory.
			String newDirectoryName = progressMessage.getFileName(), newFileName;
			FilePath displayNamePath = FilePath.getFilePath(progressMessage.getFileName());
			if (displayNamePath.getNumComponents() > 1)
			{
				newFileName = displayNamePath.getName();
				newDirectoryName = displayNamePath.getParent().toString();
			}
			else
			{
				newFileName = newDirectoryName;
				newDirectoryName = "";
			}

			if (!newDirectoryName.equals(directoryName) || stateChanged)
			{
				directoryName= newDirectoryName;
				changeFlags |= kDirNameChanged;
			}
			if (!newFileName.equals(fileName) || stateChanged)
			{
				fileName = newFileName;
				changeFlags |= kFileNameChanged;
			}
			// Decimal division truncates, so 2,500,000 bytes gives 2. Values under 1,000,000 show
			// as 0.
			int newMegabytesLength = (int) (progressMessage.getLength()/1000000L);
			if (newMegabytesLength != megabytesLength || stateChanged)
			{
				megabytesLength = newMegabytesLength;
				changeFlags |= kFileLengthChanged;
			}
			int newMegabytesProgress = (int) (progressMessage.getBytesCopied()/1000000L);
			if (newMegabytesProgress != megabytesProgress || stateChanged)
			{
				megabytesProgress = newMegabytesProgress;
				changeFlags |= kFileProgressChanged;
			}
			// File counts are updated only when the message reports a positive total, so a zero
			// total leaves the previous counts in place.
			if (progressMessage.getTotalFiles() > 0)
			{
				int newTotalNumberOfFiles = progressMessage.getTotalFiles();
				if (newTotalNumberOfFiles != totalNumberOfFiles || stateChanged)
				{
					totalNumberOfFiles = newTotalNumberOfFiles;
					changeFlags |= kNumberOfFilesChanged;
				}
				int newCurFileNum = progressMessage.getFileNumOutOfTotal();
				if (newCurFileNum != curFileNum || stateChanged)
				{
					curFileNum = newCurFileNum;
					changeFlags |= kCurrentFileNumChanged;
				}
			}
			if (progressMessage.getTotalBytes() > 0)
			{
				// Binary megabytes are used here, so 3,145,728 bytes gives 3.
				int newTotalMegabytes = (int) (progressMessage.getTotalBytes()/(1024*1024));
				if (newTotalMegabytes != totalMegabytes || stateChanged)
				{
					totalMegabytes = newTotalMegabytes;
					changeFlags |= kTotalLengthChanged;
				}

				int newCurMegabytes = (int) (progressMessage.getTotalBytesCopied() / (1024*1024));
				if (newCurMegabytes != curMegabytes || stateChanged)
				{
					curMegabytes = newCurMegabytes;
					changeFlags |= kTotalProgressChanged;
				}
			}
			// Backup progress clears any name left by an earlier RemoveFileMessage.
			removedFileName = null;
		}
		// Checked for every message type. If no backup progress has arrived within the last
		// second, both names are cleared and flagged; for example, a preflight message 1.5 s after
		// the last backup message blanks them. lastBackupUpdate starts at 0, so before any backup
		// message this always clears.
		if ((System.currentTimeMillis() - lastBackupUpdate) > 1000L)
		{
			directoryName = "";
			changeFlags |= kDirNameChanged;
			fileName = "";
			changeFlags |= kFileNameChanged;
		}
		
		if (logMessage instanceof PreflightProgress)
		{
			PreflightProgress progressMessage = (PreflightProgress)logMessage;
			scanningDir = progressMessage.getDirectoryScanningPath();
			// These three flags are set without comparing old and new values.
			changeFlags |= kScanningDirChanged | kFilesScannedChanged | kFilesSelectedChanged;
			filesScanned = progressMessage.getFilesScanned();
			filesSelected = progressMessage.getFilesSelected();
			removedFileName = null;
		}

		if (logMessage instanceof CompareProgress)
		{
			CompareProgress progressMessage = (CompareProgress)logMessage;
			scanningDir = progressMessage.getDirectoryScanningPath();
			changeFlags |= kScanningDirChanged | kFilesScannedChanged | kFilesSelectedChanged;
			filesScanned = progressMessage.getFilesScanned();
			removedFileName = null;
		}
		
		// Inventory parsing reuses the per-file length and progress fields and flags, so it shares
		// those display slots with backup progress.
		if (logMessage instanceof InventoryParseProgress)
		{
			InventoryParseProgress progressMessage = (InventoryParseProgress)logMessage;
			int newMegabytesLength = (int) (progressMessage.getTotalBytesToParse()/1000000L);
			if (newMegabytesLength != megabytesLength || stateChanged)
			{
				megabytesLength = newMegabytesLength;
				changeFlags |= kFileLengthChanged;
			}
			int newMegabytesProgress = (int) (progressMessage.getBytesParsed()/1000000L);
			if (newMegabytesProgress != megabytesProgress || stateChanged)
			{
				megabytesProgress = newMegabytesProgress;
				changeFlags |= kFileProgressChanged;
			}
		}
		
		// This block runs after the one-second stale-name clearing, so the directory set here
		// stays in the event.
		if (logMessage instanceof DirectoryFileCheckedProgress)
		{
			DirectoryFileCheckedProgress progressMessage = (DirectoryFileCheckedProgress)logMessage;
			directoryName = progressMessage.getDirectoryPath();
			fileCheckedNum = progressMessage.getFileNumber();
			totalFilesToCheck = progressMessage.getTotalNumberOfFiles();
			changeFlags |= kDirNameChanged | kFileCheckedNumChanged | kTotalFilesToCheckChanged;
		}
		if (logMessage instanceof ScanningForOldVersionProgress)
		{
			ScanningForOldVersionProgress progressMessage = (ScanningForOldVersionProgress)logMessage;
			scanningDir = progressMessage.getDirectoryScanningPath();
			changeFlags |= kScanningDirChanged | kFilesScannedChanged | kFilesSelectedChanged;
			filesScanned = progressMessage.getFilesScanned();
			// For this message type, filesSelected holds the count of files removed.
			filesSelected = progressMessage.getFilesRemoved();
			removedFileName = null;
		}
		if (logMessage instanceof RemoveFileMessage)
		{
			RemoveFileMessage removeMessage = (RemoveFileMessage)logMessage;
			removedFileName = removeMessage.getPathRemoved();
			changeFlags |= kFileRemovedChanged;
		}
		
		// Only a subprocess-start event is sent; no fields or flags change.
		if (logMessage instanceof SubprocessStartProcess)
		{
			firePropertyChange(kSubprocessStartPropertyName, true, false);
		}
		
		// In each disc phase block below, the state flag is set only when the phase changes, but
		// the progress flag is set on every message. A run of DiscBurnProgress messages therefore
		// reports kBurnStateChanged once, then only kBurnProgressChanged.
		if (logMessage instanceof DiscPrepareProgress)
		{
			if (burnState != kPreparingState)
			{
				burnState = kPreparingState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((DiscPrepareProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		if (logMessage instanceof DiscEraseProgress)
		{
			if (burnState != kErasingState)
			{
				burnState = kErasingState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((DiscEraseProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		if (logMessage instanceof DiscVerifyProgress)
		{
			if (burnState != kVerifyingState)
			{
				burnState = kVerifyingState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((DiscVerifyProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		if (logMessage instanceof DiscBurnProgress)
		{
			if (burnState != kBurningState)
			{
				burnState = kBurningState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((DiscBurnProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		if (logMessage instanceof TrackOpenProgress)
		{
			if (burnState != kTrackOpenState)
			{
				burnState = kTrackOpenState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((TrackOpenProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		if (logMessage instanceof TrackCloseProgress)
		{
			if (burnState != kTrackCloseState)
			{
				burnState = kTrackCloseState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((TrackCloseProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		if (logMessage instanceof SessionOpenProgress)
		{
			if (burnState != kSessionOpenState)
			{
				burnState = kSessionOpenState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((SessionOpenProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		if (logMessage instanceof SessionCloseProgress)
		{
			if (burnState != kSessionCloseState)
			{
				burnState = kSessionCloseState;
				changeFlags |= kBurnStateChanged;
			}
			burnProgress = ((SessionCloseProgress)logMessage).getPercentCompleted();
			changeFlags |= kBurnProgressChanged;
		}
		// Aborting changes only the state, so burnProgress keeps the last percentage reported.
		if (logMessage instanceof BurnAbortingMessage)
		{
			if (burnState != kAbortingState)
			{
				burnState = kAbortingState;
				changeFlags |= kBurnStateChanged;
			}
		}
		// The old value is 0, so the event's new value is the whole mask. A message that changes
		// nothing sends no event.
		if (changeFlags != 0)
			firePropertyChange(kFieldsChangedPropertyName, 0, changeFlags);
	}
	public int getCurFileNum()
	{
		return curFileNum;
	}
	public int getCurMegabytes()
	{
		return curMegabytes;
	}
	public String getFileName()
	{
		return fileName;
	}
	public int getMegabytesLength()
	{
		return megabytesLength;
	}
	public int getMegabytesProgress()
	{
		return megabytesProgress;
	}
	public int getTotalMegabytes()
	{
		return totalMegabytes;
	}
	public int getTotalNumberOfFiles()
	{
		return totalNumberOfFiles;
	}
	public int getFileCheckedNum() 
	{
		return fileCheckedNum;
	}
	public int getTotalFilesToCheck() {
		return totalFilesToCheck;
	}
	
	public EngineStatus getExecutorStatus()
	{
		return executorStatus;
	}
	
	/**
	 * The executor-status event fires only when the reference changes, but setApplicationStatus
	 * runs on every call. kIdle maps to idle, and any other status, including null, maps to
	 * operation in progress.
	 */
	public void setExecutorStatus(EngineStatus newExecutorStatus)
	{
		if (newExecutorStatus != executorStatus)
		{
			EngineStatus oldExecutorStatus = executorStatus;
			executorStatus = newExecutorStatus;
			firePropertyChange(this, kExecutorStatusChangedPropertyName, oldExecutorStatus, newExecutorStatus); 
		}
		if (newExecutorStatus == EngineStatus.kIdle)
			setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kIdle);
		else
			setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kOperationInProgress);
	}
	
	public ExecutorControl getExecutorControl()
	{
		return executorControl;
	}
	
	public String getScanningDirName()
	{
		return scanningDir;
	}
	
	public long getFilesSelected()
	{
		return filesSelected;
	}
	
	public long getFilesScanned()
	{
		return filesScanned;
	}
	
	public String getRemovedFileName()
	{
		return removedFileName;
	}
	
	public int getBurnState()
	{
		return burnState;
	}
	/**
	 * Returns "" when no ExecutorControl is set or when the remote call throws, and otherwise
	 * returns whatever the executor reports.
	 */
	public String getExecutingPlanName()
	{
		try
		{
			if (executorControl == null)
				return "";
			return executorControl.getExecutingPlanName();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught a remote exception retrieving executing plan name"), e);
			return "";
		}
	}
	
	public enum IdleShow {kNoBackups, kScheduledBackups, kSuspendedBackups, kLastBackupStatus };
	/**
	 * notifyAll wakes idleLoop if it is blocked in wait().
	 */
	public void startIdleLoop()
	{
		synchronized(this)
		{
			runIdle = true;
			notifyAll();
		}
	}
	
	/**
	 * idleLoop sees the cleared flag only after finishing its current step and three-second sleep,
	 * so one more text may be shown after this call.
	 */
	public void stopIdleLoop()
	{
		synchronized(this)
		{
			runIdle = false;
			notifyAll();
		}
	}

	/**
	 * Selects the text built on the next step. Cycling goes no backups, then scheduled backups,
	 * then last backup status, then back to the start.
	 */
	private IdleShow idleState = IdleShow.kNoBackups;
	private String idleDisplayString;

	/**
	 * Cycles the idle display text every few seconds while idle display is running,
	 * and waits while it is stopped.
	 */
	public void idleLoop()
	{
		// Each pass builds one text, fires it, and sleeps three seconds while running. When
		// stopped, it blocks on this object's monitor.
		while (true)
		{
			if (runIdle)
			{
				switch(idleState)
				{
				case kNoBackups:
					idleDisplayString = Internationalization.__("No backups running");
					idleState = IdleShow.kScheduledBackups;
					break;
				case kScheduledBackups:
					// Starts as an empty array, so a missing manager or a caught exception leads
					// to the "No scheduled backups" text.
					ScheduleInfo[] curScheduleInfo = new ScheduleInfo[0];
					try 
					{
						if (OperationSetManager.getOperationSetManager() != null)
							curScheduleInfo = OperationSetManager.getOperationSetManager().getScheduleInfo();
					} catch (RemoteException e1) 
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
					}
					catch (IOException e1)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
					}
					catch (UserNotFoundException e) 
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}

					if (curScheduleInfo.length > 0)
					{
						// Only the exact preference value "N" selects the 24-hour pattern. A
						// missing, empty or other value gives 12-hour time with AM/PM. The time
						// shown comes from the first entry of the array.
						String useAMPMStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.useAMPM");
						if (useAMPMStr != null && useAMPMStr.length() > 0 && useAMPMStr.equals("N"))
							idleDisplayString = MessageFormat.format(Internationalization.__("{0} scheduled backups, next scheduled at {1,date,MMMM dd, yyyy HH:mm}"), curScheduleInfo.length, curScheduleInfo[0].getNextExecutionTime());
						else
							idleDisplayString = MessageFormat.format(Internationalization.__("{0} scheduled backups, next scheduled at {1,date,MMMM dd, yyyy hh:mm aa}"), curScheduleInfo.length, curScheduleInfo[0].getNextExecutionTime());
					}
					else
					{
						idleDisplayString = Internationalization.__("No scheduled backups");
					}
					idleState = IdleShow.kLastBackupStatus;
					break;
				case kLastBackupStatus:
					try
					{
						ExecutionPlanStatus[] statuses = new ExecutionPlanStatus[0];
						if (OperationSetManager.getOperationSetManager() != null)
							statuses = OperationSetManager.getOperationSetManager().getStatuses();
						// Most recently finished first, unfinished plans last
						Arrays.sort(statuses, new Comparator<ExecutionPlanStatus>()
								{

									@Override
									public int compare(ExecutionPlanStatus o1, ExecutionPlanStatus o2) 
									{
										// Reference equality returns 0 when both dates are null or
										// are the same object. Non-null dates are compared in
										// reverse for newest first, and a null date sorts after
										// any non-null one.
										if (o1.getPlanFinished() == o2.getPlanFinished())
											return 0;
										if (o1.getPlanFinished() != null && o2.getPlanFinished() != null)
											return o2.getPlanFinished().compareTo(o1.getPlanFinished());
										else
											if (o1.getPlanFinished() == null)
												return 1;
											else
												return -1;
									}

								});
						// The first status that is not marked do-not-notify and has at least one
						// sub-status decides the text, and the break below then ends the loop. If
						// none qualifies, the previous idle text is kept.
						for (ExecutionPlanStatus checkStatus:statuses)
						{
							if (checkStatus.isDontNotifyUser())
								continue;
							if (checkStatus.getStatuses().length > 0)
							{
								// Only the first sub-status is examined. A completion status other
								// than the three cases below leaves idleDisplayString unchanged.
								switch(checkStatus.getStatuses()[0].getCompletionStatus())
								{
								case kFailed:
									idleDisplayString = MessageFormat.format(Internationalization.__("{0} failed at {1}"), checkStatus.getPlanName(), checkStatus.getPlanFinished());
									break;
								case kFinishedSuccessfully:
									idleDisplayString = MessageFormat.format(Internationalization.__("{0} completed at {1}"), checkStatus.getPlanName(), checkStatus.getPlanFinished());
									break;
								case kFinishedWithErrors:
									idleDisplayString = MessageFormat.format(Internationalization.__("{0} completed ({1} errors) at {2}"), checkStatus.getPlanName(), checkStatus.getNumErrors(), checkStatus.getPlanFinished());
									break;
								}
								break;
							}
						}
						
					} catch (IOException e1)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
					}
					// Reset here so the next pass starts the cycle again with the no-backups text.
					idleState = IdleShow.kNoBackups;
					break;
				}
				
				// The old value is null, and the event is sent after every step, even if the text
				// matches the previous cycle.
				firePropertyChange(this, kSwitchIdleDisplayPropertyName, null, idleDisplayString);
				try {
					// With three steps of three seconds each, a full cycle takes about nine
					// seconds.
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			synchronized(this)
			{
				// runIdle is re-checked while holding the lock, and startIdleLoop sets it under
				// the same lock before notifyAll, so a start that happens before this check is not
				// missed.
				if (!runIdle)
				{
					try
					{
						wait();
					} catch (InterruptedException e)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}
				}
			}
		}	
	}
	
	public String getIdleDisplayString()
	{
		return idleDisplayString;
	}
	
	public void pauseExecutor()
	{
		// There is no null check, so setExecutorControl must have been called first. A
		// RemoteException is logged and not passed on, so callers get no signal of failure.
		try {
			executorControl.pauseExecutor();
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	public void stopExecutor()
	{
		try {
			// Same precondition and error handling as pauseExecutor: the plan abort is requested
			// remotely, and failures are only logged.
			executorControl.abortCurrentPlan();
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	public void suspendExecutor()
	{
	}

	public void resumeExecutor()
	{
		// Requires executorControl to be set. A RemoteException is logged and swallowed.
		try {
			executorControl.resumeExecutor();
		} catch (RemoteException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}		
	}
	
}
