/*
 * Runs a one-phase executor action that scans a local file-system backup destination with an info
 * scanner, then reports how the scan ended. execute stores the engine and pause/abort controller
 * in inherited fields and runs the scan. A finally block then turns the flags set along the way
 * into a success message or a completed-with-errors message. That message goes both to the default
 * logger and to the shared control implementation. The lifecycle hooks do nothing, and the logging
 * settings are fixed.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ControlImplBase;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.InternalErrorReason;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.logging.OperationFailureReason;
import com.qualatia.indelible.client.logging.RemoveDestinationInfoCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.RemoveDestinationInfoCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.UserAbortReason;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class RemoveDestinationInfoAction extends ExecutionAction 
{
	private static final long serialVersionUID = -3079562094954222790L;
	private LocalFSBackupDest removeDestination;

	public RemoveDestinationInfoAction(LocalFSBackupDest removeDestination)
	{
		this.removeDestination = removeDestination;
	}
	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup loggers, ExecutionEngine inEngine,
			User executionInitiatorUser, ExecutionEnginePauseAbort pauser, PerformanceInfo performanceInfo) throws AbortedException 
	{
		Logger myLogger = loggers.getDefaultLogger();
		// These are kept in inherited fields for the run, and the same pauser is handed to the
		// scan below.
		engine = inEngine;
		this.pauser = pauser;
		Date startDate = new Date();
		myLogger.warn(new WarnLogMessage("Deleting destination information from {0}", removeDestination.getDestRoot()));
		IndelibleInfoScanner deleteScanner = new IndelibleInfoScanner(removeDestination, loggers.getDefaultLogger());
		boolean completed = false;
		boolean aborted = false;
		try
		{
			// The pauser can end the scan early by throwing AbortedException, which is caught
			// below and recorded as a user abort instead of propagating.
			deleteScanner.scan(pauser);
			completed = true;
		}
		catch(IOException e)
		{
			// I/O and missing-user failures go to this class's own log4j logger, not the group's
			// default logger. They leave both flags false, so the finally block reports an
			// internal error.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		catch (AbortedException e)
		{
			aborted = true;
		}
		finally
		{
			// This runs on every exit, including an unchecked exception from the scan, which is
			// also reported as an internal error before it continues upward. Only a user abort has
			// completedWithErrors false.
			LogMessage completionMessage;
			if (completed)
			{
				completionMessage = new RemoveDestinationInfoCompletedSuccessfullyMessage(removeDestination, new Date(), executionInitiatorUser);
				myLogger.warn(completionMessage);
				ControlImplBase.controlImpl.logMessage(completionMessage);
			}
			else
			{
				boolean completedWithErrors = false;
				OperationFailureReason failReason;
				if (aborted)
					failReason = new UserAbortReason();
				else
				{
					failReason = new InternalErrorReason();
					completedWithErrors = true;
				}
				completionMessage = new RemoveDestinationInfoCompletedWithErrorsMessage(removeDestination, new Date(), aborted, completedWithErrors, failReason, executionInitiatorUser);
				myLogger.warn(completionMessage);
				ControlImplBase.controlImpl.logMessage(completionMessage);
			}
		}
		myLogger.warn(new WarnLogMessage("Finished deleting destination information from {0}", removeDestination.getDestRoot()));
		// Every path that reaches here returns the same status: zero errors, finished successfully
		// and no message. The actual outcome is carried only by the completion message logged
		// above.
		return new ExecutionActionStatus(0, startDate, new Date(), ExecutionActionCompletionStatus.kFinishedSuccessfully, null);
	}

	@Override
	public void onSuccess(Logger myLogger) 
	{
		// Nothing to do
	}

	@Override
	public void onError(Logger myLogger) 
	{
		// Nothing to do
	}

	@Override
	public boolean logToOwnFile()
	{
		return false;
	}
	
	@Override
	public int getNumberOfLoggingPhases()
	{
		return 1;
	}
	@Override
	public boolean isHealthy() 
	{
		return true;
	}
	@Override
	public boolean useTreeLogFile() {
		return false;
	}

}
