/*
 * Executor action whose execute returns null. Its success and error hooks do nothing, it does not
 * log to its own file or a tree log file, it uses one logging phase, and it always reports itself
 * healthy.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.User;
import com.qualatia.util.pauseabort.AbortedException;

import org.apache.log4j.Logger;

public class SystemShutdownAction extends ExecutionAction 
{

	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup logger, ExecutionEngine inEngine,
			User executionInitiatorUser, ExecutionEnginePauseAbort pauser, PerformanceInfo performanceInfo) throws AbortedException 
	{
		return null;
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
	public boolean useTreeLogFile() 
	{
		return false;
	}
	@Override
	public boolean isHealthy() 
	{
		return true;
	}



}
