/*
 * Deletes stored ExecutionPlanStatus objects and five groups of log files that started before a
 * cutoff, which is midnight today minus the configured retention days. execute reads the
 * preferences and computes the cutoff. It then purges statuses, then runs cleanLogFileSet on each
 * log group in its own try block, so an IOException in one group does not stop the others. Unless
 * it is aborted, execute returns a finished-successfully status even when some deletions were
 * logged as errors.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.LogFileInfo;
import com.qualatia.indelible.client.executor.LogFileManager;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.FileTreeRemover;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * LogFileCleanUpAction removes log files and ExecutionPlanStatus objects that are older than the configured retention period.
 *
 */
public class LogFileCleanUpAction extends ExecutionAction
{
	private static final long serialVersionUID = 3350004199147295959L;
	/**
	 * Set at the start of execute and used by cleanLogFileSet, so cleanLogFileSet depends on
	 * execute having run first.
	 */
	Logger myLogger;
	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.ExecutionAction#execute(com.qualatia.indelible.client.logging.LocalLoggerGroup, com.qualatia.indelible.client.executor.ExecutionEngine, com.qualatia.util.User, com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort, com.qualatia.indelible.server.PerformanceInfo)
	 */
	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup loggersForPhases,
			ExecutionEngine inEngine, User executionInitiatorUser, ExecutionEnginePauseAbort pauser, PerformanceInfo performanceInfo) throws AbortedException
	{
		myLogger = loggersForPhases.getDefaultLogger();
		engine = inEngine;
		this.pauser = pauser;
		Date startDate = new Date();

		LogFileManager lfm = new LogFileManager();
		ExecutionPlanStatusStorage epss = ObjectStorage.getExecutionPlanStatusStorage();

		// Purging happens only when the property is exactly "Y", which is also the default.
		boolean purgeOldLogs = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.PurgeLogFilesAutomatically", "Y").equals("Y");
		if (purgeOldLogs)
		{
			// A missing retention value gives 14 days, and a non-numeric one also falls back to
			// 14.
			int daysToRetain = 14;
			try
			{
			String daysToRetainStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.DaysToRetainLogFiles", "14");
			daysToRetain = Integer.parseInt(daysToRetainStr);
			} catch (NumberFormatException e)
			{
				daysToRetain = 14;
			}

			GregorianCalendar calcCalendar = new GregorianCalendar();
			calcCalendar.setTime(new Date());

			// Make sure we're starting at the beginning of the day
			calcCalendar.set(Calendar.HOUR_OF_DAY, 0);
			calcCalendar.set(Calendar.MINUTE, 0);
			calcCalendar.set(Calendar.SECOND, 0);
			calcCalendar.set(Calendar.MILLISECOND, 0);
			// For example, a run at 15:30 on day 20 with 14 days retained gives a cutoff of 00:00
			// on day 6. Anything started before that midnight is deleted, while entries from day 6
			// itself are kept. Subtracting from DAY_OF_YEAR rolls back across month and year ends.
			calcCalendar.add(Calendar.DAY_OF_YEAR, -daysToRetain);

			Date deleteDate = calcCalendar.getTime();

			myLogger.warn(new WarnLogMessage("Deleting log files prior to {0, date}", deleteDate));

			try
			{
				// An exception from getObjects or from any deleteObject skips the remaining
				// statuses, but log file cleanup still goes ahead.
				ArrayList<ExecutionPlanStatus> statuses = epss.getObjects();

				for (ExecutionPlanStatus curStatus:statuses)
				{
					if (curStatus.getPlanStarted().before(deleteDate))
					{
						epss.deleteObject(curStatus.getOID());
						myLogger.warn(new WarnLogMessage("Removing old execution plan status for {0} started at {1}", 
							curStatus.getPlanName(), curStatus.getPlanStarted()));
					}
				}
			} catch (RemoteException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} 
			
			// The groups run in this order: executor, user interface, verbose backup, summary
			// backup, then tree logs. AbortedException is not caught here, so an abort ends
			// execute at once.
			LogFileInfo currentCleanSet[] = lfm.getExecutorLogs();
			try
			{
				cleanLogFileSet(currentCleanSet, deleteDate);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (UserNotFoundException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			
			currentCleanSet = lfm.getUserInterfaceLogs();
			try
			{
				cleanLogFileSet(currentCleanSet, deleteDate);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (UserNotFoundException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}

			currentCleanSet = lfm.getVerboseBackupLogs();
			try
			{
				cleanLogFileSet(currentCleanSet, deleteDate);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (UserNotFoundException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}

			currentCleanSet = lfm.getSummaryBackupLogs();
			try
			{
				cleanLogFileSet(currentCleanSet, deleteDate);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (UserNotFoundException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}

			currentCleanSet = lfm.getTreeLogs();
			try
			{
				cleanLogFileSet(currentCleanSet, deleteDate);
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (UserNotFoundException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			myLogger.warn(new WarnLogMessage("Finished deleting old log files"));
		}
		else
		{
			myLogger.warn(new WarnLogMessage("Purging old log files disabled"));
		}

		return new ExecutionActionStatus(0, startDate, new Date(), ExecutionActionCompletionStatus.kFinishedSuccessfully, null);

	}

	/**
	 * Only entries whose start is strictly before deleteDate are removed. Directories are removed
	 * through FileTreeRemover, whose scan takes the pauser and can throw AbortedException, while
	 * plain files are deleted directly.
	 */
	void cleanLogFileSet(LogFileInfo[] currentCleanSet, Date deleteDate) throws AbortedException, IOException, UserNotFoundException
	{
		for (int curLogFileNum = 0; curLogFileNum < currentCleanSet.length; curLogFileNum++)
		{
			LogFileInfo curLogFileInfo = currentCleanSet[curLogFileNum];
			if (curLogFileInfo.getStart().before(deleteDate))
			{
				File curLogFile = curLogFileInfo.getLogFile();
				myLogger.warn(new WarnLogMessage("Deleting log file {0}", new Serializable[] { curLogFile.getName() }));
				if (curLogFile.isDirectory())
				{
					FileTreeRemover treeRemover = new FileTreeRemover(myLogger);
					treeRemover.setSourceRoot(SystemInfo.getSystemInfo().getClientFileForFile(curLogFile));
					treeRemover.scan(pauser);
				}
				else
					curLogFile.delete();
			}
		}
	}
	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.ExecutionAction#onSuccess(org.apache.log4j.Logger)
	 */
	@Override
	public void onSuccess(Logger logger) 
	{
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.ExecutionAction#onError(org.apache.log4j.Logger)
	 */
	@Override
	public void onError(Logger logger) 
	{
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.ExecutionAction#logToOwnFile()
	 */
	@Override
	public boolean logToOwnFile() 
	{
		// Messages go to the logger group's default logger rather than a file of the action's own.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.ExecutionAction#getNumberOfLoggingPhases()
	 */
	@Override
	public int getNumberOfLoggingPhases() 
	{
		// The action logs in a single phase, which matches the single default logger used in
		// execute.
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.ExecutionAction#useTreeLogFile()
	 */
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
