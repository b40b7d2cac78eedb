/*
 * Records the outcome of one finished action: error count, start and end times, the destinations
 * involved and a completion message. Only the completion status can be changed afterwards. The
 * first two constructors turn their destination argument into an array and pass everything to the
 * third.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.logging.LogMessage;

import java.io.Serializable;
import java.util.Date;

public class ExecutionActionStatus implements Serializable {
	private final int numberErrors;
	private final Date startedTime;
	private final Date finishedTime;
	/**
	 * Not final, unlike the other fields, so setCompletionStatus can revise the result after
	 * construction.
	 */
	private ExecutionAction.ExecutionActionCompletionStatus completionStatus;
	private final BackupDest [] backupDest;
	private final LogMessage completionMessage;
	static final long serialVersionUID = 5495197104414708881L;
	
	public ExecutionActionStatus(int numberErrors, Date startedTime,
			Date finishedTime, ExecutionAction.ExecutionActionCompletionStatus completionStatus, LogMessage completionMessage) {
		// No destination becomes an empty array rather than null.
		this(numberErrors, startedTime, finishedTime, new BackupDest[0], completionStatus, completionMessage);
	}
	
	/**
	 * A single destination always becomes a one-element array, even when the argument is null.
	 */
	public ExecutionActionStatus(int numberErrors, Date startedTime,
			Date finishedTime, BackupDest backupDest, ExecutionAction.ExecutionActionCompletionStatus completionStatus, LogMessage completionMessage) {
		this(numberErrors, startedTime, finishedTime, new BackupDest[]{backupDest}, completionStatus, completionMessage);
	}
	
	public ExecutionActionStatus(int numberErrors, Date startedTime,
			Date finishedTime, BackupDest[] backupDest, ExecutionAction.ExecutionActionCompletionStatus completionStatus, LogMessage completionMessage) {
		super();
		this.numberErrors = numberErrors;
		this.startedTime = startedTime;
		this.finishedTime = finishedTime;
		this.completionStatus = completionStatus;
		this.backupDest = backupDest;
		this.completionMessage = completionMessage;
	}

	public Date getFinishedTime() {
		return finishedTime;
	}

	public int getNumberErrors() {
		return numberErrors;
	}

	public Date getStartedTime() {
		return startedTime;
	}

	public BackupDest[] getBackupDest() {
		// Only a null array passed to the third constructor reaches here; callers then get an
		// empty array instead.
		if (backupDest == null)
			return new BackupDest[0];
		return backupDest;
	}
	
	
	public ExecutionAction.ExecutionActionCompletionStatus getCompletionStatus() 
	{
		return completionStatus;
	}

	public void setCompletionStatus(
			ExecutionAction.ExecutionActionCompletionStatus completionStatus) 
	{
		this.completionStatus = completionStatus;
	}

	public LogMessage getCompletionMessage() {
		return completionMessage;
	}
}
