/*
 * Removes the oldest backup version from one backup destination as an execution action. The
 * destination must be set through setDestinationToClean before execute runs. execute then opens a
 * backup server for it, starts a session, attaches the pauser and asks the session to delete its
 * oldest version.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.BackupSession;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;

import java.util.Date;

import org.apache.log4j.Logger;

public class OldVersionCleanupAction extends ExecutionAction 
{
	private static final long serialVersionUID = -1213734433527450731L;
	
	BackupDest destinationToClean;
	
	@Override
	public boolean execute(Logger logger, ExecutionEngine inEngine, User executionInitiatorUser, ExecutionEnginePauseAbort pauser) throws AbortedException {

		engine = inEngine;
		// Without a destination the action logs an error and reports failure; this is the only
		// path that returns false.
		if (destinationToClean == null)
		{
			logger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "OldVersionCleanupAction.0"));
			return false;
		}
		// The cast sits outside the try, so a logger that is not an iGeekLogger throws
		// ClassCastException out of execute.
		iGeekLogger inLogger = (iGeekLogger)logger;
		BackupServerProgressIndicator progress = new BackupServerProgressIndicator(inLogger, executionInitiatorUser);
		try
		{
			BackupServer cleaningServer = destinationToClean.getBackupServer(new Date(), 0, executionInitiatorUser, inLogger, progress, true);
			engine.setStatus(9);
			BackupSession cleaningSession = cleaningServer.startSession();
			// The pauser is attached before deleteOldestVersion starts, so it applies to that
			// call.
			cleaningSession.setPauser(pauser);
			cleaningSession.deleteOldestVersion();
			
			
		} catch (Exception e)
		{
			// Any failure while opening the server or cleaning is logged, and the action still
			// returns true.
			logger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "OldVersionCleanupAction.1"), e);
			
		}
		
		
		return true;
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
	public boolean logToOwnFile() 
	{
		return true;
	}
	public BackupDest getDestinationToClean() {
		return destinationToClean;
	}
	public void setDestinationToClean(BackupDest destinationToClean) {
		this.destinationToClean = destinationToClean;
	}

}
