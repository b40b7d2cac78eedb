/*
 * Execution action that removes the oldest backup version from one destination. execute gets a
 * backup server for the destination and marks the engine as removing an old version. It then opens
 * a backup session wired to the caller's pauser and a new progress indicator, and calls
 * deleteOldestVersion. The destination must be set through setDestinationToClean first; a null
 * destination is logged and reported as failed.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.BackupSession;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.util.Date;

import org.apache.log4j.Logger;

public class OldVersionCleanupAction extends ExecutionAction {
	private static final long serialVersionUID = -1213734433527450731L;

	/**
	 * Destination whose oldest version is removed; null makes execute fail without contacting any
	 * server.
	 */
	BackupDest destinationToClean;
	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup loggersForPhases,
			ExecutionEngine inEngine, User executionInitiatorUser,
			ExecutionEnginePauseAbort pauser,
			PerformanceInfo performanceInfo)
			throws AbortedException
	{
		// Stored in the inherited engine field before any early return.
		engine = inEngine;
		Date startDate = new Date();
		if (destinationToClean == null)
		{
			loggersForPhases.getDefaultLogger().error(new ErrorLogMessage("OldVersionCleanupAction run with null destination to clean"));
			// Code 1 with kFailed marks failure here and in the catch; success returns 0 with
			// kFinishedSuccessfully.
			return new ExecutionActionStatus(1, startDate, new Date(), ExecutionActionCompletionStatus.kFailed, null);
		}
		BackupServerProgressIndicator progress = new BackupServerProgressIndicator(loggersForPhases, executionInitiatorUser, performanceInfo);
		
		// An abort is rethrown; any other exception during cleaning is logged and
		// the action returns kFailed.
		try
		{
			BackupServer cleaningServer = destinationToClean.getBackupServer(new Date(), 0, loggersForPhases, true);
			engine.setStatus(EngineStatus.kRemovingOldVersion);
			BackupSession cleaningSession = cleaningServer.startBackupSession(loggersForPhases, executionInitiatorUser);
			// Pauser and progress are set before deleteOldestVersion so the deletion can be paused
			// or aborted and reports progress.
			cleaningSession.setPauser(pauser);
			cleaningSession.setProgress(progress);
			cleaningSession.deleteOldestVersion();
		}
		catch (Exception e)
		{
			if (e instanceof AbortedException)
				throw (AbortedException) e;
			loggersForPhases.getDefaultLogger().error(new ErrorLogMessage("Caught exception while cleaning oldest version"), e);
			return new ExecutionActionStatus(1, startDate, new Date(), ExecutionActionCompletionStatus.kFailed, null);
		}
		return new ExecutionActionStatus(0, startDate, new Date(), ExecutionActionCompletionStatus.kFinishedSuccessfully, null);
	}

	@Override
	public void onSuccess(Logger logger) 
	{

	}

	@Override
	public void onError(Logger logger) 
	{

	}

	@Override
	public boolean logToOwnFile() {
		return true;
	}

	public BackupDest getDestinationToClean() {
		return destinationToClean;
	}

	public void setDestinationToClean(BackupDest destinationToClean) {
		this.destinationToClean = destinationToClean;
	}

	@Override
	public int getNumberOfLoggingPhases() {
		return 2;
	}
	@Override
	public boolean useTreeLogFile() {
		return false;
	}
	@Override
	public boolean isHealthy() 
	{
		return true;	// Disk usage is not checked
	}
}
