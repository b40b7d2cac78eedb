/*
 * Base for serializable actions run by an execution engine. The six-argument execute resets the
 * script environment with the verbose and summary log paths and then calls the abstract
 * four-argument execute, which subclasses implement along with onSuccess, onError and
 * logToOwnFile. executeScripts runs a list of scripts in order through SystemInfo's
 * ScriptExecutor. When a failing script is marked abort-on-error, it aborts the pauser with
 * kFailed and throws. The logger, pauser, engine and environment fields are transient, so after
 * deserialization they are null until they are set again.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.ScriptFailedFailureReason;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.scripting.Script;
import com.qualatia.util.scripting.ScriptExecutor;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class ExecutionAction implements Serializable
{

	static final long serialVersionUID = -6423718263428369661L;
	boolean continueAfterError;
	
	protected transient iGeekLogger logger = null;
	protected transient ExecutionEnginePauseAbort pauser;
	protected transient ExecutionEngine engine;
	protected transient Properties scriptEnvironment;
	protected String summaryLogFilePath;
	protected String verboseLogFilePath;
	public static final String kScriptOperationSetNameEnvironmentName = "OPERATION_SET_NAME";
	public static final String kScriptOperationSetIDEnvironmentName = "OPERATION_SET_ID";
	public static final String kScriptSummaryLogFileEnvironmentName = "SUMMARY_LOG_FILE";
	public static final String kScriptVerboseLogFileEnvironmentName = "VERBOSE_LOG_FILE";
	public static final String kScriptDestinationPathEnvironmentName = "DESTINATION";
	public static final String kScriptSourcePathEnvironmentName = "SOURCE_";
	public static final String kScriptOperationEndStatus = "OPERATION_END_STATUS";
	public static final String kScriptOperationNumberOfErrors = "OPERATION_NUMBER_OF_ERRORS";
	public static final String kScriptOperationFailureReason = "OPERATION_FAILURE_REASON";
	
	/**
	 * These are status codes for how an operation ended; executeScripts passes kFailed to
	 * pauser.abort when a script forces an abort.
	 */
	public static final int kFinishedSuccessfully = 0;
	public static final int kFinishedWithErrors = 1;
	public static final int kFailed = 2;
	
	public boolean execute(Logger inLogger, ExecutionEngine inEngine, User executionInitiatorUser, 
			String verboseLogFilePath, String summaryLogFilePath, ExecutionEnginePauseAbort pauser) throws AbortedException
	{
		// A new Properties on each call drops entries left from an earlier run; a null log path
		// simply leaves its variable unset.
		scriptEnvironment = new Properties();
		this.verboseLogFilePath = verboseLogFilePath;
		this.summaryLogFilePath = summaryLogFilePath;
		if (verboseLogFilePath != null)
			scriptEnvironment.setProperty(kScriptVerboseLogFileEnvironmentName, verboseLogFilePath);
		if (summaryLogFilePath != null)
			scriptEnvironment.setProperty(kScriptSummaryLogFileEnvironmentName, summaryLogFilePath);
		return execute(inLogger, inEngine, executionInitiatorUser, pauser);
	}
	
    public abstract boolean execute(Logger inLogger, ExecutionEngine inEngine, 
    			User executionInitiatorUser, ExecutionEnginePauseAbort pauser) throws AbortedException;
    public abstract void onSuccess(Logger inLogger);
    public abstract void onError(Logger inLogger);
    
    public void setContinueAfterError(boolean newVal)
    {
    	continueAfterError = newVal;
    }
    
    public boolean getContinueAfterError()
    {
    	return continueAfterError;
    }
    
    public abstract boolean logToOwnFile();
    
    /**
     * Uses the logger field without a null check, so it must be assigned before this is called;
     * backupSet is used only for its name in the abort message.
     */
    public void executeScripts(BackupSet backupSet, Script[] scriptsToExecute, Properties environment, 
    			User executeAsUser, ExecutionEnginePauseAbort pauser) throws IOException, AbortedException
    {
		ScriptExecutor scriptExecutor = SystemInfo.getSystemInfo().getScriptExecutor();
		for (int curScriptNum = 0; curScriptNum < scriptsToExecute.length; curScriptNum++)
		{
			Script curScript = scriptsToExecute[curScriptNum];
			String [] scriptArguments = (String [])curScript.getProperty("arguments");
			logger.warn(new WarnLogMessage("Executing script {0}", new Serializable[]{curScript.getName()}));
			// Starts at -1, so a script that throws and so never returns a code still counts as
			// failed below.
			int retVal = -1;
			try {
				retVal = scriptExecutor.executeScript(curScript, scriptArguments, 
						environment, executeAsUser, logger, pauser);
				if (retVal == 0)
				{
					logger.warn(new WarnLogMessage("Script {0} finished successfull", new Serializable[]{curScript.getName()}));
				}
				else
				{
					logger.warn(new WarnLogMessage("Script {0} finished with exit code {1}", new Serializable[]{curScript.getName(), new Integer(retVal)}));
				}
			} catch (Throwable e) {
				logger.error(new ErrorLogMessage("Exception caught while executing script {0}", new Serializable[]{curScript.getName()}), e);
			}
			// A nonzero code stops the loop only for abort-on-error scripts; for other scripts it
			// is only logged and the next script runs.
			if (retVal != 0)
			{
				if (curScript.isAbortOnError())
				{
					FatalLogMessage fatalLogMessage = new FatalLogMessage("Aborting backup set {0} due to error {1} returned by script {2}", new Serializable[]{backupSet.getName(), new Integer(retVal), curScript.getName()});
					logger.fatal(fatalLogMessage);
					// The pauser receives the failure reason before the exception is thrown, so
					// the scripts after this one in the array never run.
					pauser.abort(ExecutionAction.kFailed, new ScriptFailedFailureReason(curScript.getName(), retVal));
                    throw new AbortedException(fatalLogMessage.toString());
				}
			}
		}
    }
}
