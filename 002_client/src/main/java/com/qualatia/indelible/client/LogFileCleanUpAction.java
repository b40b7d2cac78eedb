/*
 * Deletes old executor and backup log files when automatic purging is enabled in the client
 * preferences. execute reads the retention period and computes a cutoff at local midnight that
 * many days back. It then passes that cutoff, with each of four log sets from a LogFileManager, to
 * cleanLogFileSet, which deletes every file whose start time falls before the cutoff. The logger
 * given to execute is kept in a field because cleanLogFileSet logs through it, so execute must set
 * it before any cleaning runs.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.LogFileInfo;
import com.qualatia.indelible.client.executor.LogFileManager;
import com.qualatia.util.User;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Deletes log files older than the configured retention period
 */
public class LogFileCleanUpAction extends ExecutionAction 
{

	private static final long serialVersionUID = 3350004199147295959L;
	/**
	 * Set by execute and read by cleanLogFileSet, so it is null until execute has run.
	 */
	Logger myLogger;
	public boolean execute(Logger logger, ExecutionEngine inEngine, User executionInitiatorUser, ExecutionEnginePauseAbort pauser) throws AbortedException 
	{
		myLogger = logger;
		engine = inEngine;
		LogFileManager lfm = new LogFileManager();

		int daysToRetain = 14;
		// Only the exact string "Y" enables purging. The default is "Y", so a missing property
		// purges, while "y" or "N" skips straight to returning true.
		String purgeOldLogFiles = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.PurgeLogFilesAutomatically", "Y");
		if (purgeOldLogFiles.equals("Y"))
		{
			try
			{
			String daysToRetainStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.DaysToRetainLogFiles", "14");
			// A value that is not an integer, such as "two weeks", falls back to the 14-day
			// default in the catch block.
			daysToRetain = Integer.parseInt(daysToRetainStr);
			}
			catch (NumberFormatException e)
			{
				daysToRetain = 14;
			}
			GregorianCalendar calcCalendar = new GregorianCalendar();
			calcCalendar.setTime(new Date());
			// Truncating to midnight makes the cutoff independent of the hour the action runs:
			// with 14 days, a run at any time on the 20th gives midnight on the 6th.
			calcCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
			calcCalendar.set(GregorianCalendar.MINUTE, 0);
			calcCalendar.set(GregorianCalendar.SECOND, 0);
			calcCalendar.set(GregorianCalendar.MILLISECOND, 0);
			
			// A negative retention value moves the cutoff into the future, so every log started
			// before that future date is deleted.
			calcCalendar.add(GregorianCalendar.DAY_OF_YEAR, -daysToRetain);
			Date deleteDate = calcCalendar.getTime();
			myLogger.warn(new WarnLogMessage(Localizable.getString("LogFileCleanUpAction.deletingLogFilesMsg"), new Serializable[]{deleteDate}));
			
			LogFileInfo[] currentCleanSet = lfm.getExecutorLogs();
			cleanLogFileSet(currentCleanSet, deleteDate);

			currentCleanSet = lfm.getDataBackupLogs();
			cleanLogFileSet(currentCleanSet, deleteDate);

			currentCleanSet = lfm.getVerboseBackupLogs();
			cleanLogFileSet(currentCleanSet, deleteDate);

			currentCleanSet = lfm.getSummaryBackupLogs();
			cleanLogFileSet(currentCleanSet, deleteDate);

			myLogger.warn(new WarnLogMessage(Localizable.getString("LogFileCleanUpAction.finishedDeletingLogFilesMsg")));
		}
		return true;	// We always return true
	}

	void cleanLogFileSet(LogFileInfo[] currentCleanSet, Date deleteDate) 
	{
		for (int curLogFileNum = 0; curLogFileNum < currentCleanSet.length; curLogFileNum++)
		{
			LogFileInfo curLogFileInfo = currentCleanSet[curLogFileNum];
			// The before test is strict, so a log that started exactly at the cutoff is kept and
			// one that started a millisecond earlier is deleted.
			if (curLogFileInfo.getStart().before(deleteDate))
			{
				myLogger.warn(new WarnLogMessage(Localizable.getString("LogFileCleanUpAction.3"), new Serializable[]{curLogFileInfo.getLogFile().getName()}));
				curLogFileInfo.getLogFile().delete();
			}
		}
	}

	public void onSuccess(Logger logger) 
	{
	}

	public void onError(Logger logger) 
	{
	}

	public boolean logToOwnFile() 
	{
		return false;
	}

}
