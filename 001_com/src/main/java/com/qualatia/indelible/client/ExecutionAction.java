/*
 * Defines the shared contract for a unit of work run by the execution engine, generic over the
 * enum that names its logging phases. The seven-argument execute records the log file paths,
 * exposes them to scripts through a fresh scriptEnvironment, and hands off to the subclass's
 * five-argument execute. executeScripts runs a list of scripts in order, logs each outcome, and
 * aborts the whole run through the pauser when a failing script demands it. Subclasses also report
 * logging layout, health and optional info objects through the abstract and default methods.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.logging.ScriptFailedFailureReason;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.scripting.Script;
import com.qualatia.util.scripting.ScriptExecutor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class ExecutionAction <T extends Enum<?>> implements Serializable
{
    static final long serialVersionUID = -6423718263428369661L;
    boolean continueAfterError;
    /**
     * Per-run transient state. loggerGroup must be set before executeScripts, which logs through
     * it for every script.
     */
    protected transient LocalLoggerGroup<T>loggerGroup = null;
    protected transient ExecutionEnginePauseAbort pauser;
    protected transient ExecutionEngine engine;
    protected transient Properties scriptEnvironment;
    protected transient FilePath summaryLogFilePath;
    protected transient FilePath verboseLogFilePath;
    /**
     * Names of environment variables given to scripts; only the two log-file names are filled in
     * by this class.
     */
    public static final String kScriptOperationSetNameEnvironmentName = "OPERATION_SET_NAME";
    public static final String kScriptOperationSetIDEnvironmentName = "OPERATION_SET_ID";
    public static final String kScriptSummaryLogFileEnvironmentName = "SUMMARY_LOG_FILE";
    public static final String kScriptVerboseLogFileEnvironmentName = "VERBOSE_LOG_FILE";
    public static final String kScriptDestinationPathEnvironmentName = "DESTINATION";
    public static final String kScriptSourcePathEnvironmentName = "SOURCE_";
    public static final String kScriptOperationEndStatus="OPERATION_END_STATUS";
    public static final String kScriptOperationNumberOfErrors="OPERATION_NUMBER_OF_ERRORS";
    public static final String kScriptOperationFailureReason="OPERATION_FAILURE_REASON";
    /**
     * Each status carries an integer code; kNoStatus uses -1, so it stays distinct from the three
     * finished codes 0 to 2.
     */
    public enum ExecutionActionCompletionStatus 
    { 
    	kFinishedSuccessfully(0) /* completed successfully */,
    	kFinishedWithErrors(1) /* completed without error but there was an error that should be reported */,
    	kFailed(2) /* failed (see completion message) */,
    	kNoStatus(-1); /* no status yet*/
    	private int status; 
    	ExecutionActionCompletionStatus(int status) { this.status = status; }
    	public int getStatus(){return status;}
    } ;
    
	public ExecutionActionStatus execute(LocalLoggerGroup<T>loggers, ExecutionEngine inEngine, User executionInitiatorUser,
			FilePath verboseLogFile, FilePath summaryLogFile, ExecutionEnginePauseAbort pauser, PerformanceInfo performanceInfo) throws AbortedException
	{
		// A new Properties is made on every call, so log paths from an earlier run do not carry
		// into this one; a null path leaves its variable unset.
		scriptEnvironment = new Properties();
		this.verboseLogFilePath = verboseLogFile;
		this.summaryLogFilePath = summaryLogFile;
		if (verboseLogFile != null)
			scriptEnvironment.setProperty(kScriptVerboseLogFileEnvironmentName,  verboseLogFile.toString());
		if (summaryLogFile != null)
			scriptEnvironment.setProperty(kScriptSummaryLogFileEnvironmentName,  summaryLogFile.toString());
		// Calling the five-argument execute directly skips this setup, leaving scriptEnvironment
		// and both log paths as they were.
		return execute(loggers, inEngine, executionInitiatorUser, pauser, performanceInfo);
		
	}
	public abstract ExecutionActionStatus execute(LocalLoggerGroup<T>loggers, ExecutionEngine inEngine, User executionInitiatorUser, ExecutionEnginePauseAbort pauser, PerformanceInfo performanceInfo) throws AbortedException;
	
	public abstract void onSuccess(Logger logger);
	
	public abstract void onError(Logger logger);
	
	public void setContinueAfterError(boolean newVal)
	{
		continueAfterError = newVal;
	}
	
	public boolean getContinueAfterError()
	{
		return continueAfterError;
	}
	/**
	 * Does this logging go to a separated log file or is it displayed as one big log for the overall backup set
	 */
	public abstract boolean logToOwnFile();
	
	public void executeScripts(BackupSet backupSet, Script [] scriptsToExecute, Properties environment, User executeAsUser, T loggerPhase, ExecutionEnginePauseAbort pauser) throws IOException, AbortedException
	{
		ScriptExecutor scriptExecutor = SystemInfo.getSystemInfo().getScriptExecutor();
		
		// Scripts run in array order; a failure without abort-on-error is logged, and the loop
		// moves on to the next script.
		for (int curScriptNum = 0; curScriptNum < scriptsToExecute.length; curScriptNum++)
		{
			Script curScript = scriptsToExecute[curScriptNum];
			String [] scriptArguments = (String[]) (String[])curScript.getProperty("arguments");
			loggerGroup.getLoggerForPhase(loggerPhase).warn(new WarnLogMessage("Executing script {0}", new Serializable[]{curScript.getName()}));
			// Starts at -1, so a script that throws counts as failed in the abort check below even
			// though the exception is caught.
			int retVal = -1;
			try
			{
				retVal = scriptExecutor.executeScript(curScript, scriptArguments, environment, executeAsUser, loggerGroup.getLoggerForPhase(loggerPhase), pauser);
				if (retVal == 0)
					loggerGroup.getLoggerForPhase(loggerPhase).warn(new WarnLogMessage("Script {0} finished successfull", new Serializable[]{curScript.getName()}));
				else
					loggerGroup.getLoggerForPhase(loggerPhase).warn(new WarnLogMessage("Script {0} finished with exit code {1}",curScript.getName(), retVal));
			} catch (Throwable e)
			{
				loggerGroup.getLoggerForPhase(loggerPhase).error(new ErrorLogMessage("Exception caught while executing script {0}", new Serializable[]{curScript.getName()}), e);
			}
			// For example, a script that exits with 3, or throws, stops the loop here only if
			// isAbortOnError is true; exit code 0 never aborts.
			if (retVal != 0 && curScript.isAbortOnError())
			{
				// backupSet is dereferenced only on this abort path, for its name.
				FatalLogMessage fatalLogMessage = new FatalLogMessage("Aborting backup set {0} due to error {1} returned by script {2}", backupSet.getName(), retVal, curScript.getName());
				loggerGroup.getLoggerForPhase(loggerPhase).fatal(fatalLogMessage);
				
				// The pauser passed in, not the pauser field, is aborted with the script name and
				// exit code before the exception is thrown.
				pauser.abort(AbortReason.kAbortedDueToErrors, new ScriptFailedFailureReason(curScript.getName(), retVal));
				throw new AbortedException(fatalLogMessage.toString());
			}
		}
		
	}
	public abstract boolean useTreeLogFile();
	
	public abstract int getNumberOfLoggingPhases();
	
	/**
	 * Returns null by default; subclasses override it to expose result objects.
	 */
	public Object getExecutionInfo()
	{
		return null;
	}
	
	public Object getActionInfo()
	{
		return null;
	}
	public abstract boolean isHealthy();
	
}
