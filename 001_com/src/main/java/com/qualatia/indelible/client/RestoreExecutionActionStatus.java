/*
 * Status record for a finished restore: a single backup destination, the restore source, is passed
 * to the parent along with the error count, start and finish times, completion code and message.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.ExecutionAction.ExecutionActionCompletionStatus;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.logging.LogMessage;

import java.util.Date;

public class RestoreExecutionActionStatus extends ExecutionActionStatus
{
	private static final long serialVersionUID = 5574076521746091512L;

	public RestoreExecutionActionStatus(int numberErrors,
			Date startedTime, Date finishedTime, BackupDest restoreSource,
			ExecutionActionCompletionStatus completionStatus, LogMessage completionMessage)
	{
		super(numberErrors, startedTime, finishedTime, restoreSource, completionStatus, completionMessage);
	}
}
