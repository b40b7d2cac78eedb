/*
 * Status record for a synchronization run that also keeps the ID of the operation set that was
 * synchronized. The two destinations are wrapped in a two-element array, primary first, and passed
 * to the parent with the error count, times, completion code and message.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.client.ExecutionAction.ExecutionActionCompletionStatus;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.logging.LogMessage;

import java.util.Date;

public class SynchronizationExecutionActionStatus extends ExecutionActionStatus
{
	private static final long serialVersionUID = 5574076521746091512L;
	private OperationSetID synchronizeSetID;

	public SynchronizationExecutionActionStatus(OperationSetID synchronizeSetID, int numberErrors,
			Date startedTime, Date finishedTime, BackupDest primary, BackupDest secondary,
			ExecutionActionCompletionStatus completionStatus, LogMessage completionMessage)
	{
		super(numberErrors, startedTime, finishedTime, new BackupDest[]{primary, secondary}, completionStatus, completionMessage);
		this.synchronizeSetID = synchronizeSetID;
	}

	public OperationSetID getSynchronizeSetID() 
	{
		return synchronizeSetID;
	}
	

}
