/*
 * Execution action that checks whether an update is available and, if so, asks the running
 * executor's control to show the update information. It writes no log file of its own and no tree
 * log, uses one logging phase, always reports itself healthy, and leaves its success and error
 * hooks empty.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.Executor;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;

import java.util.Date;

import org.apache.log4j.Logger;

public class CheckForUpdatesAction extends ExecutionAction
{
	private static final long serialVersionUID = -7304801735470193670L;
	private Logger myLogger;
	
	public CheckForUpdatesAction()
	{
		
	}

	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup loggersForPhases, 
			ExecutionEngine inEngine,
			User executionInitiatorUser, ExecutionEnginePauseAbort pauser,
			PerformanceInfo performanceInfo) throws AbortedException 
	{
		Date startDate = new Date();
		myLogger = loggersForPhases.getDefaultLogger();
		engine = inEngine;
		this.pauser = pauser;
		
		// The preference defaults to "Y" and is compared after upper-casing, so a missing key or
		// "y" both run the check; any other value skips it.
		if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "Y").toUpperCase().equals("Y"))
		{
			if (UpdateManager.isUpdateAvailable())
			{
				Executor.runningExecutor.getExecutorControlImpl().showUpdateInfo(true);
			}
		}
		// Always reports success with zero errors, whether or not the check ran or found an
		// update.
		return new ExecutionActionStatus(0, startDate, new Date(), ExecutionAction.ExecutionActionCompletionStatus.kFinishedSuccessfully, null);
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
		return false;
	}

	@Override
	public boolean useTreeLogFile() 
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

}
