/*
 * Runs queued execution plans one at a time on a daemon thread per engine, and reports the
 * engine's status to a shared monitor as idle, starting or running. A plan is handed to another
 * process when the subclass asks for it. Other threads feed the engine through queuePlan and steer
 * the running plan through pause, resume, abort and shutdown; all of them meet on the engine's own
 * monitor and the current pauser. For a plan run in this process, executeInProcess builds per-plan
 * log4j appenders and phase loggers and runs the plan with a fresh pauser. It then tears the
 * logging down, sends start and finish notifications, and updates or deletes the plan in the plan
 * store. setEngineNum must be called before start, because the thread name and the status monitor
 * come from it.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ExecutionActionStatus;
import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.PreferencesModel;
import com.qualatia.indelible.client.logging.CompletedMessage;
import com.qualatia.indelible.client.logging.CompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.IndelibleLoggerFactory;
import com.qualatia.indelible.client.logging.IndelibleTreeLogAppender;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFile;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.LogFileCorruptedError;
import com.qualatia.util.logging.LogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.logging.iGeekLevel;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauseAbortIF;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.pauseabort.PauserControllerIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Subclasses decide which plans go to another process, how that is done, and how a backup server
 * is launched; queueing, logging and notification handling live here.
 */
public abstract class ExecutionEngine implements Runnable
{
	public static final String kIndelibleTreeLoggerName = "indelibleTreeLogger";
	/**
	 * Plans waiting to run, oldest first; guarded by this engine's monitor, which queuePlan,
	 * getQueue and the run loop all hold while touching it.
	 */
	Vector<ExecutionPlan> executionQueue;
	/**
	 * Set by the run loop and cleared after each iteration; the getters other threads call read it
	 * without locking.
	 */
	protected ExecutionPlan 		currentPlan;
	ExecutionAction<?>			currentAction;
	Thread 						executionThread;
	protected Logger				logger;
	String						myName;
	protected int				engineNum;
	protected EngineStatusMonitor	engineStatusMonitor;
	protected ExecutorControl		executorControl;
	SimpleDateFormat			verboseLogFileNameFormatter;
	SimpleDateFormat			summaryLogFileNameFormatter;
	SimpleDateFormat			indelibleLogFileNameFormatter;
	/**
	 * Pauser of the most recent in-process plan, made anew in executeInProcess; it is null until
	 * then, so pause, resume and abort do nothing before the first plan.
	 */
	protected PauseAbortIF		pauser = null;
	ExecutionPlanStorageIF		eps;
	/**
	 * True when the engine itself runs in a subprocess; then plans are never passed on again and
	 * each pauser starts paused.
	 */
	protected boolean			isOtherProcess = false;
	protected int loggingPort = 0;
	protected SubprocessControl subControl;
	/**
	 * Set around each plan by setRunning under the monitor; waitForFinished and shutdown wait on
	 * it.
	 */
	protected boolean	running = false;
	/**
	 * Paths of the current plan's logs, exposed through the getters and passed to the plan.
	 */
	FilePath	verboseLogFilePath, summaryLogFilePath, indelibleLogFilePath;
	protected boolean	shuttingDown = false;
	
	/**
	 * One sender, reused for every start and finish email of this engine.
	 */
	EmailNotification emailNotification = new EmailNotification();
	
	public ExecutionEngine(ExecutionPlanStorageIF eps, ExecutorControl executorControl)
	{
		executionQueue = new Vector<ExecutionPlan>();
		currentAction = null;
		logger = Logger.getLogger(getClass());
		// The three formatters share one timestamp pattern, so the logs of one plan differ only in
		// their extension.
		verboseLogFileNameFormatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss.'execlog'");
		summaryLogFileNameFormatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss.'summarylog'");
		indelibleLogFileNameFormatter = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss.'indlog'");
		this.eps = eps;
		this.executorControl = executorControl;
	}
	
	/**
	 * Daemon thread, so the loop does not keep the JVM alive; myName must already have been set by
	 * setEngineNum.
	 */
	public void start()
	{
		executionThread = new Thread(this, myName);
		executionThread.setDaemon(true);
		executionThread.start();		
	}
	
	void setEngineNum(int inNum, EngineStatusMonitor inExecutorStatus)
	{
		engineNum = inNum;
		engineStatusMonitor = inExecutorStatus;
		myName = "Execution Engine "+inNum;
	}
	
	void setIsOtherProcess(boolean inIsOtherProcess)
	{
		isOtherProcess = inIsOtherProcess;
	}
	
	/**
	 * Takes plans off the head of the queue one by one until shutdown is requested; a throwable
	 * from one plan is logged and the loop goes on with the next.
	 */
	public void run()
	{
		logger.info(new InfoLogMessage("{0} started at {1}", myName, new Date()));
		try
		{
			while (shuttingDown == false)
			{
				try
				{
					synchronized(this)
					{
						// When nothing is queued, the engine reports idle and waits on its
						// monitor; queuePlan, setSubprocessControl and shutdown wake it with
						// notifyAll.
						if (executionQueue.isEmpty())
						{
							try 
							{
								logger.error(new ErrorLogMessage("Setting status to idle"));
								engineStatusMonitor.setEngineStatus(engineNum, EngineStatus.kIdle);
								logger.debug(new DebugLogMessage("{0} going idle", myName));
								wait();
							} 
							catch (InterruptedException e) 
							{
								logger.debug(new DebugLogMessage("{0} interrupted", myName));
							}
						}
						
						// Checked again because a wake-up can come with nothing queued, as from
						// shutdown or setSubprocessControl; currentPlan then stays null and the
						// iteration does nothing.
						if (!executionQueue.isEmpty())
						{
							currentPlan = executionQueue.elementAt(0);
							executionQueue.remove(0);
						}
					}
					if (!shuttingDown && currentPlan != null)
					{
						setRunning(true);
						engineStatusMonitor.setEngineStatus(engineNum, EngineStatus.kStartingOperation);
						try
						{
							// Plans are passed to another process only from the main process;
							// inside a subprocess every plan runs here.
							if (isOtherProcess == false && shouldExecuteInOtherProcess(currentPlan))
							{
								executeInOtherProcess();
							}
							else
							{
								executeInProcess();
							}
						}
						catch (Throwable t)
						{
							logger.error(new ErrorLogMessage("Caught unexpected exception executing plan"), t);
						}
					}
				}
				finally
				{
					// Clearing in finally lets waitForFinished and shutdown see the engine as free
					// even when the plan threw.
					setRunning(false);
					currentPlan = null;
				}
			}
		}
		catch (Throwable t)
		{
			logger.error(new ErrorLogMessage("Caught unexpected exception"), t);
		}
	}

	protected abstract boolean shouldExecuteInOtherProcess(ExecutionPlan executionPlan);

	/**
	 * Returns early, without running the plan, if its logs cannot be set up. Otherwise it always
	 * goes on to logging teardown, notifications and the plan store update, whatever the plan's
	 * outcome.
	 */
	private void executeInProcess() throws IOException 
	{
		Date now = new Date();
		logger.info(new InfoLogMessage("Executing plan {0} at {1}", currentPlan.getName(), now));
		boolean executionPlanSuccess = true;
		FileAppender verboseAppender = null, summaryAppender = null;
		String verboseLogFileName = null;
		String summaryLogFileName = null;
		String indelibleLogFileName = null;
		IndelibleLogger [] loggersForPhases = new IndelibleLogger[currentPlan.getNumberOfLoggingPhases()];
		IndelibleTreeLogAppender[] appenders = new IndelibleTreeLogAppender[currentPlan.getNumberOfLoggingPhases()];

		ClientFile indelibleLogFile = null;
		IndelibleLogger curLogger;

		if (currentPlan.logToOwnFile())
		{
			boolean createLogs = true;
			File logDir = new File(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.LogFileDirectory"));

			// Names come from the current second. If a tree log of that name already exists, the
			// loop sleeps one second and builds all three names from the next second; only the
			// tree log's existence is checked.
			while (createLogs)
			{
				Date logDate = new Date();
				verboseLogFileName = verboseLogFileNameFormatter.format(logDate);
				summaryLogFileName = summaryLogFileNameFormatter.format(logDate);
				indelibleLogFileName = indelibleLogFileNameFormatter.format(logDate);
				File verboseLogFile = new File(logDir, verboseLogFileName);
				File summaryLogFile = new File(logDir, summaryLogFileName);
				// The tree log is a ClientFile under the same directory, so its path is built from
				// getAbsolutePath rather than from a File.
				indelibleLogFile = SystemInfo.getSystemInfo().getClientFileForFile(logDir).getChild(indelibleLogFileName);
				verboseLogFilePath = FilePath.getFilePath(verboseLogFile);
				summaryLogFilePath = FilePath.getFilePath(summaryLogFile);
				indelibleLogFilePath = FilePath.getFilePath(indelibleLogFile.getAbsolutePath());
				if (indelibleLogFile.exists())
				{
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						// Do nothing
					}
				}
				else
					createLogs = false;
			}

			logger.debug(new DebugLogMessage("Creating verbose log file {0} and terse log file {1}", verboseLogFilePath, summaryLogFilePath));
			boolean createVerboseLogFile = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.createVerboseLogFiles", "N").equals("Y");
			// An unknown level name falls back to INFO.
			Level logLevel = Level.toLevel(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.VerboseLogFileLevel", "INFO"), Level.INFO); 
			try
			{
				curLogger = (IndelibleLogger) Logger.getLogger("executionEngine.ExecutionPlan", new IndelibleLoggerFactory());
				curLogger.setAdditivity(false);
				// The logger level is the less severe of the configured level and STATUS, so
				// STATUS and more severe messages always pass the logger itself and the appender
				// thresholds do the filtering.
				if(iGeekLevel.STATUS.isGreaterOrEqual(logLevel))
					curLogger.setLevel(logLevel);
				else
					curLogger.setLevel(iGeekLevel.STATUS);
				boolean createTextLogs = false;
				// Plain text logs are made when the plan has no tree log, or when the preference
				// asks for them beside it.
				if (currentPlan.useTreeLogFile() == false || IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.createTextLogFiles", "N").equals("Y"))
				{
					createTextLogs = true;
				}
				if(createTextLogs)
				{
					if (createVerboseLogFile)
					{
						// Also attached to the root logger, so messages from any class during the
						// plan reach the verbose log, filtered at the configured level.
						verboseAppender = new FileAppender();
						verboseAppender.setFile(verboseLogFilePath.toString());
						verboseAppender.setBufferedIO(true);
						verboseAppender.setBufferSize(8192);
						verboseAppender.setLayout(new PatternLayout("%d %-5p [%t]: %m%n"));
						verboseAppender.setEncoding(VendorProperties.getLogFileEncoding());
						verboseAppender.setThreshold(logLevel);
						verboseAppender.activateOptions();
						Logger.getRootLogger().addAppender(verboseAppender);
						curLogger.addAppender(verboseAppender);
					}
					// The summary log keeps only WARN and above, which is why progress lines such
					// as the one for executing actions are logged at WARN.
					summaryAppender = new FileAppender();
					summaryAppender.setFile(summaryLogFilePath.getPath());
					summaryAppender.setLayout(new PatternLayout("%d %-5p [%t]: %m%n"));
					summaryAppender.setEncoding(VendorProperties.getLogFileEncoding());
					summaryAppender.setThreshold(Level.WARN);
					summaryAppender.activateOptions();
					curLogger.addAppender(summaryAppender);
				}
				if (currentPlan.useTreeLogFile())
				{
					// One tree log file serves all phases; each phase gets its own logger named by
					// phase number, writing through its own appender to that phase of the file and
					// to the shared text appenders.
					IndelibleTreeLogFile treeLogFile = new IndelibleTreeLogFile(indelibleLogFile, 10000, currentPlan.getNumberOfLoggingPhases());
					for (int curPhaseNum = 0; curPhaseNum < currentPlan.getNumberOfLoggingPhases(); curPhaseNum++)
					{
						IndelibleLogger phaseLogger = (IndelibleLogger) Logger.getLogger("executionEngine.ExecutionPlan.phase"+curPhaseNum, new IndelibleLoggerFactory());
						phaseLogger.setAdditivity(false);
						if(iGeekLevel.STATUS.isGreaterOrEqual(logLevel))
							phaseLogger.setLevel(logLevel);
						else
							phaseLogger.setLevel(iGeekLevel.STATUS);
						IndelibleTreeLogAppender curIndelibleTreeLogAppender = new IndelibleTreeLogAppender(treeLogFile, curPhaseNum);
						curIndelibleTreeLogAppender.setName(kIndelibleTreeLoggerName);
						// Without verbose logging, the tree log keeps only warnings and above,
						// matching the summary log.
						if (createVerboseLogFile)
							curIndelibleTreeLogAppender.setThreshold(logLevel);
						else
							curIndelibleTreeLogAppender.setThreshold(Level.WARN);
						phaseLogger.addAppender(curIndelibleTreeLogAppender);
						phaseLogger.addAppender(summaryAppender);
						if (createVerboseLogFile)
							phaseLogger.addAppender(verboseAppender);
						loggersForPhases[curPhaseNum] = phaseLogger;
						if (curPhaseNum == 0)
						{
							// Need the indelible logger to catch messages from the client.  Only do this for phase 0
							Logger.getLogger("com.qualatia.indelible.client").addAppender(curIndelibleTreeLogAppender);
						}
						appenders[curPhaseNum] = curIndelibleTreeLogAppender;
					}
				}
				else
				{
					// Without a tree log, every phase writes to the same plan logger.
					for (int curPhaseNum = 0; curPhaseNum < currentPlan.getNumberOfLoggingPhases(); curPhaseNum++)
					{
						loggersForPhases[curPhaseNum] = curLogger;
					}
				}
			}
			catch (Throwable e)
			{
				// Any failure while wiring the logs ends the method here, so the plan is not run,
				// no notification is sent and the plan store is not updated.
				logger.error(new ErrorLogMessage("Unable to create log file {0}", verboseLogFilePath), e);
				return;
			}

			logger.debug(new DebugLogMessage("Log file {0} created", verboseLogFilePath));
		}
		else
		{
			verboseLogFilePath = summaryLogFilePath = indelibleLogFilePath = null;	// No log of its own, not the last plan's
			curLogger = (IndelibleLogger) Logger.getLogger("executionEngine.ExecutionPlan");
			for (int curPhaseNum = 0; curPhaseNum < currentPlan.getNumberOfLoggingPhases(); curPhaseNum++)
			{
				loggersForPhases[curPhaseNum] = curLogger;
			}
		}
		// Holds one logger per phase; with a tree log, index i is the logger for phase i.
		LocalLoggerGroup<BackupLoggerPhases> loggers = new LocalLoggerGroup<BackupLoggerPhases>(loggersForPhases);

		
		// Logged at WARN so it passes the summary and tree thresholds; the engine's own logger
		// gets a debug copy.
		curLogger.warn(new WarnLogMessage("Executing actions for {0}", currentPlan.getName()));
		logger.debug(new DebugLogMessage("Executing actions for {0}", currentPlan.getName()));
		ExecutionPlanStatus planStatus = null;
		try
		{
			
			// A new pauser is made for each plan. pause, resume and abort from other threads act
			// on the plan that is current at the time.
			// In another process the pauser is paused before it is handed out, so the executor's resume can't come first.
			ExecutionEnginePauseAbort newPauser = new ExecutionEnginePauseAbort(curLogger, engineNum, engineStatusMonitor);
			if(isOtherProcess)
				newPauser.pause();
			pauser = newPauser;
			// The plan runs as its execute-as user when the subclass would have given it another
			// process; RevertToSelf below always follows, whether execute returned or threw.
			if (shouldExecuteInOtherProcess(currentPlan))
			{
				SystemInfo.getSystemInfo().getSecurityManager().runAsUser(currentPlan.getExecuteAsUser());
			}

			handleStartNotifications(currentPlan, pauser);

			// The pauser given to the plan is the one that pause, resume and abort reach through
			// the field.
			planStatus = currentPlan.execute(loggers, this, verboseLogFilePath, summaryLogFilePath, indelibleLogFilePath, (ExecutionEnginePauseAbort)pauser);
		}
		catch (Exception e)
		{
			logger.fatal(new FatalLogMessage("Execution plan {0} failed with exception", currentPlan.getName()), e);
		} 
		catch (OutOfMemoryError e)
		{
			logger.fatal(new FatalLogMessage("Execution plan {0} failed with error", currentPlan.getName()), e);
			System.exit(-1);
		}catch (Error e)
		{
			logger.fatal(new FatalLogMessage("Execution plan {0} failed with error", currentPlan.getName()), e);
		}
		// The logs, the notifications and the plan store are the daemon's again.
		SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
		// Each phase's tree appender is detached from every logger that could hold it before being
		// closed, so later plans do not write into this plan's file.
		if (loggers != null)
		{
			for (int curPhaseNum = 0; curPhaseNum < loggersForPhases.length; curPhaseNum++)
			{
				if(appenders[curPhaseNum] != null)
				{
					loggersForPhases[curPhaseNum].removeAppender(appenders[curPhaseNum]);
					if (curPhaseNum == 0)
					{
						// TODO: We shouldn't be hardcoding these names all over the place!
						Logger.getRootLogger().removeAppender(appenders[curPhaseNum]);
						Logger.getLogger("com.qualatia.indelible.client").removeAppender(appenders[curPhaseNum]);
					}
					appenders[curPhaseNum].close();
					if (verboseAppender != null)
						loggersForPhases[curPhaseNum].removeAppender(verboseAppender);
					loggersForPhases[curPhaseNum].removeAppender(summaryAppender);
				}
			}
		}
		// The verbose appender was added to both the root and plan loggers, so it is removed from
		// both before closing.
		if (verboseAppender != null)
		{
			Logger.getRootLogger().removeAppender(verboseAppender);
			curLogger.removeAppender(verboseAppender);
			verboseAppender.close();
		}
		if (summaryAppender != null)
		{
			curLogger.removeAppender(summaryAppender);
			summaryAppender.close();
		}
		
		IndelibleTreeLogFile notificationTreeLogFile = null;
		// After the appenders are closed, the tree log is read back from disk so the finish email
		// can carry it; if it is corrupted, the error is logged and the email goes without it.
		if (currentPlan.useTreeLogFile())
		{
			try 
			{
				notificationTreeLogFile = new IndelibleTreeLogFile(indelibleLogFile);
			} catch (LogFileCorruptedError e) 
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}		// Load up the log file that we just created
		}
		
		try 
		{
			// A failure while notifying is logged and does not keep the plan store from being
			// updated.
			handleFinishNotifications(currentPlan, planStatus, notificationTreeLogFile, pauser);
		} catch (Exception e1) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception send notification email"), e1);
		}
		try
		{
			if (eps != null)
			{
				try 
				{
					// Immediate plans are removed from the store once run; other plans are stored
					// again with their new state. A FileNotFoundException from the store is
					// ignored.
					if (currentPlan instanceof ImmediateExecutionPlan)
					{
						eps.deleteExecutionPlan((ExecutionPlanID)currentPlan.getOID());
					}
					else
						eps.updateExecutionPlan(currentPlan, true);
				}
				catch(FileNotFoundException e)
				{
				}
			}
		} catch (RemoteException e)
		{
			logger.error(new ErrorLogMessage("Remote exception updating execution plan {0}", currentPlan.getName()), e);
		} catch (IOException e)
		{
			
			logger.error(new ErrorLogMessage("I/O exception updating execution plan {0}", currentPlan.getName()), e);
		}
	}
	
	/**
	 * Sends a start email only when the preference is Y in any letter case and shouldNotify allows
	 * it; the subject leads with the system name, the body with the plan name.
	 */
	private void handleStartNotifications(ExecutionPlan startPlan, PauserControlleeIF pauser) throws Exception {
		if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.sendEmailNotificationsWhenBackupStarts", "N").toUpperCase().equals("Y"))
		{
			if (shouldNotify(startPlan))
			{
				String systemID = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.emailNotificationSystemID", "My system");
				String subject = MessageFormat.format(Internationalization.__("{0}: {1} started at {2}"), systemID, startPlan.getName(), new Date());
				String messageText = MessageFormat.format(Internationalization.__("{0} started at {1} on {2}"), startPlan.getName(), new Date(), systemID);
				sendEmailNotification(startPlan, subject, messageText, null, pauser);
			}
		}
	}
	
	/**
	 * Lets the finish email go out after a plan aborted because of errors. For that reason the
	 * checks don't throw and the abort type reads as null, while other aborts and pauses still
	 * pass through to the wrapped pauser.
	 */
	class PauserWrapper implements PauseAbortIF {
		private PauseAbortIF wrappedPauser;
		
		public PauserWrapper(PauseAbortIF wrappedPauser)
		{
			this.wrappedPauser = wrappedPauser;
		}
		
		public synchronized void checkPauseAndAbort() throws AbortedException {
			if (wrappedPauser.getAbortType() == AbortReason.kAbortedDueToErrors)
				// Always set the pauser wrapper to blow by the verification if it's an error abort.  We need this
				// to be able to do things like send error messages.
				return;
			wrappedPauser.checkPauseAndAbort();
		}

		public synchronized void checkAbort() throws AbortedException {
			if (wrappedPauser.getAbortType() == AbortReason.kAbortedDueToErrors)
				// Always set the pauser wrapper to blow by the verification if it's an error abort.  We need this
				// to be able to do things like send error messages.
				return;
			wrappedPauser.checkAbort();
		}

		public AbortReason getAbortType() {
			if (wrappedPauser.getAbortType() == AbortReason.kAbortedDueToErrors)
				// Always set the pauser wrapper to blow by the verification if it's an error abort.  We need this
				// to be able to do things like send error messages.
				return null;
			return wrappedPauser.getAbortType();
		}

		public void pause() {
			wrappedPauser.pause();
		}

		public void resume() {
			wrappedPauser.resume();
		}

		public void abort(AbortReason reason) {
			wrappedPauser.abort(reason);
		}
		
		
	}
	
	/**
	 * Acts only when the first action status carries a CompletedMessage, and then sends the
	 * desktop notice whatever the email condition. hadErrors comes from a
	 * CompletedWithErrorsMessage and failed from its failed() flag, so failed implies hadErrors.
	 * Example: a run that finished with errors but did not fail sends mail under kErrors and
	 * kAlways, not under kBackupFail.
	 */
	private void handleFinishNotifications(ExecutionPlan finishedPlan, ExecutionPlanStatus planStatus, IndelibleTreeLogFile logFile, PauseAbortIF pauser) throws Exception
	{
		ExecutionActionStatus[] statuses = planStatus.getStatuses();
		LogMessage completionMessage = null;
		if (statuses != null && statuses.length > 0)
		{
			completionMessage = statuses[0].getCompletionMessage();
		}
		if (completionMessage != null && completionMessage instanceof CompletedMessage)
		{
			handleUserNotification((CompletedMessage) completionMessage);
			boolean hadErrors = false;
			boolean failed = false;
			if (completionMessage instanceof CompletedWithErrorsMessage)
			{
				hadErrors = true;
				failed = ((CompletedWithErrorsMessage)completionMessage).failed();
			}
			boolean shouldSendFinishEmail;
			// The condition defaults to Always when the preference is not set.
			PreferencesModel.SendFinishedEmailCondition finishCondition = PreferencesModel.SendFinishedEmailCondition.fromString(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.sendEmailNotificationsFinishedCondition", "Always"));
			switch (finishCondition)
			{
			case kAlways:
				shouldSendFinishEmail = true;
				break;
			case kBackupFail:
				if (failed)
					shouldSendFinishEmail = true;
				else
					shouldSendFinishEmail = false;
				break;
			case kErrors:
				if (hadErrors)
					shouldSendFinishEmail = true;
				else
					shouldSendFinishEmail = false;
				break;
			// Any other condition sends no email.
			default:
				shouldSendFinishEmail = false;
				break;

			}

			if (shouldSendFinishEmail)
			{
				// A user-initiated abort, as sent by abort and shutdown, suppresses the email.
				if (shouldNotify(finishedPlan) && pauser.getAbortType() != AbortReason.kUserInitiatedAbort)	// Don't notify if the user aborted the operation
				{
					PauserWrapper ourPauser = new PauserWrapper(pauser);
					
					// If we get an error aborting, still send the message saying we finished with errors
					String systemID = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.emailNotificationSystemID", "My system");
					String completionSubjectFormat, completionMessageFormat;
					// A failure takes precedence over "finished with errors" in the wording.
					if (hadErrors)
					{
						if (failed)
						{
							completionSubjectFormat = Internationalization.__("{0}: {1} failed at {2}");
							completionMessageFormat = Internationalization.__("{0} failed at {1} on {2}");
						}
						else
						{
							completionSubjectFormat = Internationalization.__("{0}: {1} finished with errors at {2}");
							completionMessageFormat = Internationalization.__("{0} finished with errors at {1} on {2}");
						}
					}
					else
					{
						completionSubjectFormat = Internationalization.__("{0}: {1} finished at {2}");
						completionMessageFormat = Internationalization.__("{0} finished at {1} on {2}");
					}
					String subject;
					subject = MessageFormat.format(completionSubjectFormat, systemID, finishedPlan.getName(), new Date());
					String messageText = MessageFormat.format(completionMessageFormat, finishedPlan.getName(), new Date(), systemID);
					sendEmailNotification(finishedPlan, subject, messageText, logFile, ourPauser);
				}
			}
		}
	}

	private void handleUserNotification(CompletedMessage completedMessage) 
	{
		// Desktop notices are on unless the preference holds something other than Y.
		if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.useNotificationCenter", "Y").equals("Y"))
			ExecutorPlatformSpecific.getPlatformSpecific().sendUserNotification(completedMessage);
	}

	private void sendEmailNotification(ExecutionPlan plan, String subject,
			String messageText, IndelibleTreeLogFile logFile, PauserControlleeIF pauser) throws IOException, Exception
	{
		// The mail is addressed to the plan's initiating user, with the preferences, the engine's
		// logger and the given pauser passed through.
		emailNotification.sendEmailNotification(plan.getExecutionInitiatorUser(), subject, messageText, logFile, IndelibleClientPreferences.getProperties(), logger, pauser);
	}
	
	/**
	 * Exposes the current plan's pauser to package callers through its controller interface.
	 */
	PauserControllerIF getPauser()
	{
		return pauser;
	}
	protected abstract void executeInOtherProcess();

	/**
	 * Wakes the run loop if it is idle; the plan runs after every plan queued before it.
	 */
	public synchronized void queuePlan(ExecutionPlan planToQueue)
	{
		executionQueue.add(planToQueue);
		notifyAll();
	}
	
	public synchronized void removePlan(ExecutionPlan planToRemove)
	{
		
	}
	
	/**
	 * Copies the queue under the monitor, so the caller gets a snapshot that later queueing does
	 * not change; the running plan is not in it.
	 */
	public synchronized ExecutionPlan [] getQueue()
	{
		ExecutionPlan [] returnPlans = new ExecutionPlan[executionQueue.size()];
		returnPlans = (ExecutionPlan[]) executionQueue.toArray(returnPlans);
		return returnPlans;
	}
	
	/**
	 * Counts waiting plans only; the running plan left the queue when it started.
	 */
	public int howBusy()
	{
		return executionQueue.size();
	}
	
	/**
	 * Pause, resume and abort reach whichever pauser executeInProcess last set; abort marks the
	 * stop as user-initiated, which also stops the finish email.
	 */
	public void pause()
	{
		if (pauser != null)
			pauser.pause();
	}
	
	public void resume()
	{
		if (pauser != null)
			pauser.resume();
	}
	
	public void abort()
	{
		if (pauser != null)
			pauser.abort(AbortReason.kUserInitiatedAbort);
	}
	
	public void setStatus(EngineStatus newStatus)
	{
		engineStatusMonitor.setEngineStatus(engineNum, newStatus);
	}
	
	/**
	 * The monitor returns statuses for all engines; this engine's entry is at engineNum.
	 */
	public EngineStatus getStatus()
	{
		return engineStatusMonitor.getEngineStatus(0L)[engineNum];
	}

	/**
	 * notifyAll wakes any thread waiting on this engine's monitor, including an idle run loop,
	 * which finds the queue still empty and waits again.
	 */
	public synchronized void setSubprocessControl(SubprocessControl newControl) 
	{
		subControl = newControl;
		notifyAll();
	}
	
	/**
	 * Returns only once running is false; the timeout bounds each wait, not the total, and
	 * interrupts are ignored.
	 */
	public synchronized void waitForFinished(long timeout)
	{
		while(running == true)
		{
			try
			{
				wait(timeout);
				
			}
			catch (InterruptedException anExc)
			{
				continue;
			}
		}
	}
	
	/**
	 * Synchronized and notifying, so waitForFinished wakes as soon as the value changes.
	 */
	private synchronized void setRunning(boolean runningVal)
	{
		running = runningVal;
		notifyAll();
	}
	
	public FilePath getSummaryLogFilePath()
	{
		return summaryLogFilePath;
	}

	public FilePath getVerboseLogFilePath()
	{
		return verboseLogFilePath;
	}

	/**
	 * Returns an empty string when no plan is running.
	 */
	public String getExecutingPlanName()
	{
		if (currentPlan != null)
			return currentPlan.getName();
		return "";
	}
	
	public ExecutionPlan getExecutingPlan()
	{
		return currentPlan;
	}
	
	/**
	 * Sets the flag and aborts a running plan under the monitor, waking an idle run loop. It then
	 * polls every 100 ms outside the lock until the plan has finished; setRunning needs the
	 * monitor, so waiting while holding it would block the loop.
	 */
	public void shutdown()
	{
		synchronized (this)
		{
			shuttingDown = true;
			if (running && pauser != null)
				pauser.abort(AbortReason.kUserInitiatedAbort);
			notifyAll();
		}
		while(running)
		{
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
	}
	
	public ExecutorControl getExecutorControl()
	{
		return executorControl;
	}
	
	/**
	 * Implemented by subclasses; the phase loggers passed in are the ones the running plan logs
	 * through.
	 */
	public abstract BackupServer launchBackupServer(BackupDest backupDest, Date quiescePoint,  int quiescePointID, User quiesceUser, User serverUser, LocalLoggerGroup<BackupLoggerPhases> loggers, BackupServerProgressIndicatorIF progressIndicator, boolean resumeFromExisting) throws IOException, KeysDontMatchException;

	public Object getExecutingPlanInfo()
	{
		if (currentPlan == null)
			return null;
		return currentPlan.getPlanInfo();
	}
	
	/**
	 * Returns null when idle; otherwise the plan's own status object.
	 */
	public ExecutionPlanStatus getExecutionPlanStatus()
	{
		if (currentPlan == null)
			return null;
		ExecutionPlanStatus returnStatus = currentPlan.getPlanStatus();
		return returnStatus;
	}
	
	/**
	 * Subclasses can override this to change who is notified; by default, plans flagged not to
	 * notify the user get neither start nor finish email.
	 */
	protected boolean shouldNotify(ExecutionPlan executionPlan) {
		return (!executionPlan.isDontNotifyUser());
	}
}
