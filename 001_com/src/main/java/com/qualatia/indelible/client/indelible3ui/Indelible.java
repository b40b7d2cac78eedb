/*
 * Starts the desktop client and wires its UI to a separately running executor process. main
 * records the executing user and library paths, and then the constructor loads preferences, sets
 * up logging to a daily rolling file and a console appender, starts a background "Initialization"
 * thread, and runs the UI loop on the calling thread until it exits. The background thread waits
 * for uiReady(), connects to the executor over RMI with retries, and builds the models and
 * monitors that the MVCFactory shows. When registration is needed, that thread hands the dialog to
 * the UI thread and blocks on this object's monitor until registrationFinished is set. The static
 * instance field is what waitForUI, uiReady and prepareToExit use.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.AFUNIXClientSocketAsUserFactory;
import com.qualatia.indelible.client.ExecutorMonitorManager;
import com.qualatia.indelible.client.FrontEndRemoteImpl;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.LogFileInfo;
import com.qualatia.indelible.client.executor.LogFileManager;
import com.qualatia.indelible.client.indelible3ui.MVCFactory.DefaultSelectionChoice;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.client.logging.exceptionmsgs.MalformedURLLogMessage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.client.objectstorage.RemoteObjectStorage;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.OSType;
import com.qualatia.util.ProcessorType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;
import cryptix.sasl.security.Sasl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LevelOverride;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.newsclub.net.unix.rmi.AFUNIXNaming;

public class Indelible 
{
	/**
	 * System property key under which main stores the executing user's name before the instance is
	 * built.
	 */
	public final static String kExecutingUser = "com.qualatia.indelible.databackup.executingUser";
	/**
	 * Remote handle to the executor, set by setupExecutorControl. It stays null until the
	 * connection loop succeeds, which is why prepareToExit checks it.
	 */
	private ExecutorControl executorControl;
	private MVCFactory uiFactory;
	/**
	 * Runs once at class load, so the OID mappings are in place before main runs.
	 */
	static
	{
		IndelibleBackupClientOIDs.initMappings();
	}
	/**
	 * Written by uiReady() under the instance's monitor and polled by waitForUI under the same
	 * monitor.
	 */
	private static boolean uiReady;
	private Logger logger;
	/**
	 * The single instance, assigned first thing in the constructor; uiReady() spins until it is
	 * non-null so it has a monitor to lock.
	 */
	private static Indelible indelible;
	private UISecurityManager securityManager;
	/**
	 * Shared with the two preference listeners below, which change its threshold while the app
	 * runs.
	 */
	private DailyRollingFileAppender rollingLog;
	private MonitoredProperties indelibleProperties = null;
	private FrontEndRemoteImpl fer;
	private ExecutorMonitorManager emm;
	/**
	 * Guarded by this object's monitor: the background thread waits until it is true, and
	 * handleRegistrationOrTrial sets it in a finally block so the wait ends even when registration
	 * throws.
	 */
	private boolean registrationFinished = false;
	private IndelibleVolumeCache indelibleVolumeCache;
	
	static
	{
		uiReady = false;
	}
	
	/**
	 * Never returns normally: any setup failure exits with status 1, otherwise it blocks in the UI
	 * run loop and then calls System.exit(0), which also ends the background thread if it is still
	 * running.
	 */
	public Indelible()
	{  
		try
		{
			LevelOverride.overrideLevelStrings();
			// Published before anything else so uiReady(), called from the UI side, can find the
			// instance.
			indelible = this;
			uiFactory = MVCFactory.getMVCFactory();
			SystemInfo.getSystemInfo().setDispatcher(uiFactory);
			IndelibleClientPreferences.initPreferences(uiFactory);
			indelibleProperties = IndelibleClientPreferences.getProperties();
			uiFactory.getSecurityManager().setPreferences(IndelibleClientPreferences.getProperties());
			// configureLogging reads indelibleProperties, so it has to follow the preferences
			// load; the console appender it returns is removed further down once the file appender
			// is attached.
			ConsoleAppender consoleAppender = configureLogging();;
			securityManager = uiFactory.getSecurityManager();
			logger = Logger.getLogger(getClass());

			rollingLog = new DailyRollingFileAppender();


			// Creates the user log directory if needed so the appender can open its file there.
			File logDir = new File(indelibleProperties.getProperty("com.qualatia.indelible.client.UserLogFileDirectory"));
			logDir.mkdirs();
			File logFile = new File(indelibleProperties.getProperty("com.qualatia.indelible.client.UserLogFileDirectory"), VendorProperties.getUILogFileName());

			String logFileEncoding = VendorProperties.getLogFileEncoding();

			// The endianness check applies only to an existing UTF-16 log holding at least the two
			// bytes of a byte-order mark; appending with plain "utf-16" would make Java write a
			// fresh mark into the middle of the file.
			if(logFile.exists() && logFileEncoding.toLowerCase().equals("utf-16") && logFile.length() >= 2)
			{


				SimpleDateFormat checkFormatter = new SimpleDateFormat("yyyy-MM-dd");
				// Compares only calendar days, formatted yyyy-MM-dd, so a file touched earlier
				// today qualifies whatever the time of day.
				if(checkFormatter.format(new Date()).equals(checkFormatter.format(new Date(logFile.lastModified()))))
				{
					try {
						InputStream checkStream = new FileInputStream(logFile);
						int bom0 = checkStream.read();
						int bom1 = checkStream.read();
						// Bytes FE FF select big-endian; any other pair, including FF FE, selects
						// little-endian.
						if(bom0 == 0xfe && bom1 == 0xff)
							logFileEncoding = "utf-16be";
						else
							logFileEncoding = "utf-16le";	// Not sure about this

						checkStream.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			// Encoding, file and pattern are all set before activateOptions, which opens the file
			// using them.
			rollingLog.setEncoding(logFileEncoding);
			rollingLog.setFile(logFile.getAbsolutePath());
			// At each day change the current file is renamed to its name plus "." plus the
			// yyyy-MM-dd date, and a new file is started.
			rollingLog.setDatePattern("'.'yyyy-MM-dd");
			rollingLog.activateOptions();
			
			// Only the exact value "Y" enables verbose logs; otherwise the level is INFO, and
			// Level.toLevel also falls back to INFO for an unknown level name.
			boolean verboseLogsEnabled = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.createVerboseLogFiles", "N").equals("Y");
			Level logLevel;
			if (verboseLogsEnabled)
				logLevel = Level.toLevel(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.VerboseLogFileLevel", "INFO"), Level.INFO);
			else
				logLevel = Level.INFO;
			rollingLog.setThreshold(logLevel);
			// This listener and the next one keep the file threshold and the two package loggers
			// in step when the preferences change at runtime.
			IndelibleClientPreferences.getProperties().addPropertyChangeListener("com.qualatia.indelible.client.VerboseLogFileLevel", new PropertyChangeListener ()
			{
				public void propertyChange(PropertyChangeEvent evt) 
				{
					Level logLevel = Level.toLevel(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.VerboseLogFileLevel", "INFO"), Level.INFO);
					rollingLog.setThreshold(logLevel);
					Logger.getLogger("com.qualatia.indelible").setLevel(logLevel);
					Logger.getLogger("com.qualatia.util").setLevel(logLevel);
				}
			});
			IndelibleClientPreferences.getProperties().addPropertyChangeListener("com.qualatia.indelible.client.createVerboseLogFiles", new PropertyChangeListener ()
			{
				// Repeats the startup computation, so switching verbose logs off drops everything
				// back to INFO.
				public void propertyChange(PropertyChangeEvent evt) 
				{
					boolean verboseLogsEnabled = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.createVerboseLogFiles", "N").equals("Y");
					Level logLevel;
					if (verboseLogsEnabled)
						logLevel = Level.toLevel(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.VerboseLogFileLevel", "INFO"), Level.INFO);
					else
						logLevel = Level.INFO;
					rollingLog.setThreshold(logLevel);
					Logger.getLogger("com.qualatia.indelible").setLevel(logLevel);
					Logger.getLogger("com.qualatia.util").setLevel(logLevel);

				}
			});
			// Produces lines with the date, the level padded to five characters, the thread name
			// in brackets, the logger name and then the message.
			rollingLog.setLayout(new PatternLayout("%d %-5p [%t] %c: %m%n"));

			Logger.getRootLogger().addAppender(rollingLog);
			// After this point, output goes only to the rolling file and not to the console
			// appender that configureLogging added.
			Logger.getRootLogger().removeAppender(consoleAppender);
			// The package loggers get the same level as the file threshold, so messages at that
			// level are not filtered out before they reach the appender.
			Logger.getLogger("com.qualatia.indelible").setLevel(logLevel);
			Logger.getLogger("com.qualatia.util").setLevel(logLevel);
		}
		catch (Throwable e)
		{
			// Any setup failure is fatal here, before the UI loop or the background thread starts.
			e.printStackTrace();
			System.exit(1);
		}    
		// Initialization runs on its own thread because the UI run loop below blocks the calling
		// thread.
		Thread initializationThread = new Thread(new Runnable()
		{
			public void run()
			{
				backgroundInitialization();
			}
		}, "Initialization");
		initializationThread.start();
		
		MVCFactory.getMVCFactory().run();
		System.exit(0);
	}
	
	/**
	 * Runs on the "Initialization" thread. Every exception or error ends the process with status
	 * 1, because the UI cannot work without the executor connection and the models built here.
	 */
	private void backgroundInitialization()
	{
		try
		{


			logger.warn(new WarnLogMessage("{0} starting {1, date,MMMM d yyyy 'at' h:mm:ss a z}", VendorProperties.getAppNameString(), new Date()));
			
			
			indelible = this;
			// Blocks until the UI side calls uiReady(); the model setup that follows depends on
			// the UI factory being ready.
			waitForUI();

			logger.debug(new DebugLogMessage("Setting up security manager"));
			securityManager.runPerPreferences(false);
			
			// The menu bar stays disabled while the models are wired, and it is enabled again near
			// the end.
			uiFactory.enableMenuBar(false);
			
			logger.debug(new DebugLogMessage("Setting up MiniStatusDisplayModel"));

			MiniStatusDisplayModel msdm = new MiniStatusDisplayModel();
			
			uiFactory.setMiniStatusDisplayModel(msdm);

			msdm.setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kInitializing);

			System.setProperty("cryptix.sasl.rmi.callback.handler", "com.qualatia.indelible.client.LocalSecurityServerSASLCBH");
			// addProvider returns the provider's position, or -1 if BouncyCastle is already
			// installed; this and the SASL factories are set before the connection loop.
			int cryptixPos = Security.addProvider(new BouncyCastleProvider());

			logger.debug(new DebugLogMessage("Cryptix provider position = {0}", new Integer(cryptixPos)));
			Sasl.setSaslServerFactory(new ServerFactory());
			Sasl.setSaslClientFactory(new ClientFactory());
			
			msdm.setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kConnectingExecutor);
			boolean connectionEstablished = false;
			Throwable lastException = null;
			int timesErrored=0;
			// Each failure waits 10 seconds. The seventh failure (timesErrored > 6) shows the
			// failure dialog on the UI thread, so about six retries and roughly a minute pass
			// before the app gives up.
			while(!connectionEstablished)
			{
				try
				{
					logger.debug(new DebugLogMessage("Initializing executor control"));
					setupExecutorControl(indelibleProperties);
					RemoteObjectStorage.initStorage(indelibleProperties);
					connectionEstablished = true;
				}
				catch (Throwable e)
				{
					timesErrored++;

					if(timesErrored > 6)
					{
						logger.fatal(new FatalLogMessage("Connection to executor failed"), e);
						uiFactory.runOnUIThread(new TrappedRunnable()
						{
							@Override
							protected void runTrapped() throws Exception 
							{
								uiFactory.showConnectionFailureDialog();
								uiFactory.exitApp(1);
							}
						});
						while(true)
							Thread.sleep(100000);	// Sleep forever so we can let the GUI finish up and the only path out will be QUIT
					}
					// Only the exception class is compared, so a repeat of the same type with a
					// different message also skips its stack trace.
					if (lastException != null && lastException.getClass().equals(e.getClass()))
					{
						logger.error(new ErrorLogMessage("Same error as before occurred - skipping stack trace"));
					}
					else
					{
						logger.error(new ErrorLogMessage("Got exception connecting to Execytir"), e);
					}
					lastException = e;
					Thread.sleep(10000);
				}
			}
			logger.debug(new DebugLogMessage("Getting operation set and execution set plan storage"));
			
			OperationSetStorage oss = null;
			ExecutionPlanStorageIF eps = null;
			try{
				oss = ObjectStorage.getOperationSetStorage();
				eps = ObjectStorage.getExecutionPlanStorage();
			}catch(Throwable t){
				logger.fatal(new FatalLogMessage("Connection to executor failed"), t);
				uiFactory.runOnUIThread(new TrappedRunnable()
				{
					@Override
					protected void runTrapped() throws Exception 
					{
						uiFactory.showConnectionFailureDialog();
						uiFactory.exitApp(1);
					}
				});
			}
			
			logger.debug(new DebugLogMessage("Creating main view model"));
			uiFactory.setExecutorControl(executorControl);
			// Initialization comes before the getter calls that configure the operation set
			// manager with the executor and the storages.
			OperationSetManager.initOperationSetManager(uiFactory);
			OperationSetManager.getOperationSetManager().setExecutorControl(executorControl);
			OperationSetManager.getOperationSetManager().setExecutionPlanStorage(eps);
			OperationSetManager.getOperationSetManager().setExecutionPlanStatusStorage(ObjectStorage.getExecutionPlanStatusStorage());
			OperationSetManager.getOperationSetManager().setOperationSetStorage(oss);

			// One volume cache is shared by the factory and the main view model.
			indelibleVolumeCache = new IndelibleVolumeCache(executorControl);
			uiFactory.setIndelibleVolumeCache(indelibleVolumeCache);
			
			MainViewModel mvm = new MainViewModel();
			msdm.setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kInitializing);
			msdm.setExecutorControl(executorControl);
			logger.debug(new DebugLogMessage("Setting up UIFactory"));
			mvm.setExecutorControl(executorControl);
			mvm.setIndelibleVolumeCache(indelibleVolumeCache);
			logger.debug(new DebugLogMessage("Setting UIFactory main view model"));
			uiFactory.setMainViewModel(mvm);
			
			logger.debug(new DebugLogMessage("Setting up InventoryParseProgressModel"));
			InventoryParseProgressModel ippm = new InventoryParseProgressModel();

			logger.debug(new DebugLogMessage("Setting up LogFileSelectorModel"));
			uiFactory.setLogFileSelectorModel(new LogFileSelectorModel());
			logger.debug(new DebugLogMessage("Setting up PreferencesModel"));
			PreferencesModel preferencesModel = new PreferencesModel();
			preferencesModel.setExecutorControl(executorControl);
			uiFactory.setPreferencesModel(preferencesModel);
			// Any status other than 4 runs handleRegistrationOrTrial on the UI thread, while this
			// thread waits on its own monitor for registrationFinished.
			if (executorControl.registrationStatus() != 4)
			{
				uiFactory.runOnUIThread(new TrappedRunnable()
				{
					
					@Override
					public void runTrapped() 
					{
						try {
							handleRegistrationOrTrial();
						} catch (RemoteException e) {
							Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
						} catch (IOException e) {
							Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
						}
					}
				});
				// The while loop handles spurious wakeups; if the UI thread has already finished,
				// the flag is true and no wait happens.
				synchronized (this)
				{
					while (!registrationFinished)
						wait();
				}
			}
			
			logger.debug(new DebugLogMessage("Setting up RestoreModel"));
			CompareToModel compareToModel = new CompareToModel();
			compareToModel.setExecutionPlanStorage(eps);
			compareToModel.setExecutorControl(executorControl);
			MVCFactory.getMVCFactory().setCompareToModel(compareToModel);
			logger.debug(new DebugLogMessage("Setting up ExecutorMonitorManager"));
			// Every status monitor and log target is added before start().
			emm = new ExecutorMonitorManager(executorControl);
			emm.addExecutorStatusMonitor(msdm);
			emm.addExecutorStatusMonitor(mvm.getDashboardModel());
			emm.addExecutorStatusMonitor(mvm.getOperationSetInfoModel());
			emm.addExecutorStatusMonitor(mvm.getDestinationsModel().getDestinationDetailModel());
			emm.addLogMessageTarget(msdm);
			emm.addLogMessageTarget(mvm);
			emm.addLogMessageTarget(mvm.getDestinationsModel().getDestinationListModel());
			emm.addLogMessageTarget(MVCFactory.getMVCFactory().getCompareResultsModel());
			emm.start();
			logger.debug(new DebugLogMessage("Setting up FrontEndRemote"));
			// Registered with the executor here; prepareToExit removes it again.
			fer = new FrontEndRemoteImpl(250, 1, new LogMessageTarget[]{msdm, ippm}, uiFactory, uiFactory, uiFactory);
			executorControl.addFrontEndRemote(fer);
			logger.debug(new DebugLogMessage("Checking for registration status"));

			logger.debug(new DebugLogMessage("Ready to start main app"));
			logger.debug(new DebugLogMessage("Enabling menu bar"));
			uiFactory.enableMenuBar(true);
			
			logger.debug(new DebugLogMessage("Showing main screen"));
			// Looks up initializePrefsFromUser by name and parameter type; renaming it or changing
			// its parameter makes getMethod throw NoSuchMethodException, which the outer handler
			// treats as fatal.
			RunMethodOnUIThread initializePrefsRunner = new RunMethodOnUIThread(uiFactory, this, 
					getClass().getMethod("initializePrefsFromUser", new Class[]{MainViewModel.class}), 
					new Object[]{mvm});
			uiFactory.fireEventsOnDispatchThread(initializePrefsRunner);

			logger.info(new InfoLogMessage("Initialization done"));

			msdm.setApplicationStatus(MiniStatusDisplayModel.ApplicationStatus.kIdle);
			// Purging is on unless the preference is set to something other than "Y"; the
			// retention defaults to 14 days, and a non-numeric value also gives 14.
			boolean purgeOldLogs = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.PurgeLogFilesAutomatically", "Y").equals("Y");
			if (purgeOldLogs)
			{
				int daysToRetain = 14;
				try
				{
					String daysToRetainStr = IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.DaysToRetainLogFiles", "14");
					daysToRetain = Integer.parseInt(daysToRetainStr);
				}
				catch (NumberFormatException e)
				{
					daysToRetain = 14;
				}
				// The cutoff is midnight today minus the retention. With 14 days, a log ending 15
				// days ago at 23:00 is deleted, and one ending 14 days ago at 10:00 is kept.
				GregorianCalendar calcCalendar = new GregorianCalendar();
				calcCalendar.setTime(new Date());
				calcCalendar.set(Calendar.HOUR_OF_DAY, 0);
				calcCalendar.set(Calendar.MINUTE, 0);
				calcCalendar.set(Calendar.SECOND, 0);
				calcCalendar.set(Calendar.MILLISECOND, 0);
				
				// A retention of 0 puts the cutoff at midnight today; a negative value moves it
				// forward by that many days.
				calcCalendar.add(Calendar.DAY_OF_YEAR, -daysToRetain);
				
				Date deleteDate = calcCalendar.getTime();
				logger.warn(new WarnLogMessage("Deleting application log files prior to {0, date}", deleteDate));
				
				LogFileManager lfm = new LogFileManager();
				LogFileInfo[] cleanSet = lfm.getUserInterfaceLogs();
				for (LogFileInfo checkInfo:cleanSet)
				{
					if (checkInfo.getEnd().before(deleteDate))
					{
						logger.warn(new WarnLogMessage("Removing application log file {0}", new Serializable[]{checkInfo.getLogFile().getAbsolutePath()}));
						checkInfo.getLogFile().delete();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Both branches log at fatal level and exit with status 1.
			logger.fatal(new FatalLogMessage("Caught exception in Indelible main"), e);
			System.exit(1);
		}
		catch (Error e)
		{
			logger.fatal(new FatalLogMessage("Caught error in Indelible main"), e);
			System.exit(1);
		}
	}

	

	/**
	 * Runs on the UI thread. Status 2 first shows the trial-expired screen and opens the purchase
	 * URL if that returns true. The registration window then repeats while the user picks
	 * uninstall, exits the app on cancel, and ends on any other result. Finally it reloads the
	 * preferences so that indelibleProperties matches the stored state.
	 */
	public void handleRegistrationOrTrial() throws RemoteException, IOException {
		try
		{
			if (executorControl.registrationStatus() == 2)
			{
				logger.debug(new DebugLogMessage("Trial expired - showing trial expired dialog"));
				if (uiFactory.showTrialExpiredScreen())
				{

					try {
						SystemInfo.getSystemInfo().openUrl(VendorProperties.getPurchaseURL());
					} catch (MalformedURLException e) {
						Logger exceptionLogger = Logger.getLogger(getClass());
						exceptionLogger.error(new MalformedURLLogMessage(), e);
					}
				}
			}
			logger.debug(new DebugLogMessage("Getting registration info from user"));
			boolean showRegistrationScreen = true;
			while(showRegistrationScreen)
			{
				logger.warn(new WarnLogMessage("Getting registration info from user"));
				RegistrationInfoEntryViewIF.RegistrationEntryStatus returnCode = uiFactory.showRegistrationInfoEntryWindow();
				if (returnCode == RegistrationInfoEntryViewIF.RegistrationEntryStatus.kCancelled)
				{
					logger.warn(new WarnLogMessage("User cancelled registration, exiting"));
					// If exitApp returns, kCancelled is not kUninstallSelected, so the loop ends
					// on the next check.
					MVCFactory.getMVCFactory().exitApp(0);
				}
				if (returnCode != RegistrationInfoEntryViewIF.RegistrationEntryStatus.kUninstallSelected)
				{
					showRegistrationScreen = false;
				}
				else
				{
					logger.warn(new WarnLogMessage("User asked to uninstall"));
					uiFactory.showUninstaller();
				}
			}
			IndelibleClientPreferences.reloadProperties();
			indelibleProperties = IndelibleClientPreferences.getProperties();
		}
		finally
		{
			// Releases the background thread on every exit path, including exceptions.
			synchronized (this)
			{
				registrationFinished = true;
				notifyAll();
			}
		}
	}	

	/**
	 * Invoked on the UI dispatch thread through RunMethodOnUIThread. The largest external volume
	 * is offered as the default destination. Accepting it sets a local filesystem destination and
	 * runs the configuration, "let me select" opens the selector, and "don't select" stores N so
	 * the question is not asked again. Auto-update setup runs every time.
	 */
	public void initializePrefsFromUser(MainViewModel mvm) throws IOException, UserNotFoundException 
	{
		logger.debug(new DebugLogMessage("Getting default destination"));
		if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.SetDefaultDestination", "Y").equals("Y") && OperationSetManager.getOperationSetManager().getDefaultDestination() == null)	// Only run once until we've set the default
		{
			logger.debug(new DebugLogMessage("Trying to set default destination"));
			Volume largestExternal = null;
			largestExternal = SystemInfo.getSystemInfo().getVolumeManager().getLargestExternal();
			
			if (largestExternal == null)
			{
				logger.debug(new DebugLogMessage("Couldn't find largest external drive, asking user"));
				if (uiFactory.showNoDefaultDriveDialog())
				{
					uiFactory.showDefaultSelectorDialog(true);
				}
				else
					setDontSetDefaultDestination();
			}
			else
			{
				logger.debug(new DebugLogMessage("Largest external found, confirming with user"));
				DefaultSelectionChoice retVal;
				retVal = uiFactory.showDefaultSelectedDialog(largestExternal);
				if (retVal == DefaultSelectionChoice.kAcceptChoice)
				{
					BackupDest defaultDest = LocalFSBackupDest.getLocalFSBackupDest(largestExternal.getRoot());
					OperationSetManager.getOperationSetManager().setDefaultDestination(defaultDest);
					ConfigurationGuru configurationGuru = new ConfigurationGuru();
					configurationGuru.configure(true);
				}
				else
				{
					if (retVal == DefaultSelectionChoice.kLetMeSelect)
					{
						uiFactory.showDefaultSelectorDialog(true);
					}
					// A choice other than the three tested here changes nothing.
					if (retVal == DefaultSelectionChoice.kDontSelect)
						setDontSetDefaultDestination();

				}
			}
			// Runs after each default-destination branch, dispatching SetOperationSetNum with -1
			// for the main view model.
			SetOperationSetNum setProcessor = new SetOperationSetNum(MVCFactory.getMVCFactory(), mvm, -1);
			MVCFactory.getMVCFactory().fireEventsOnDispatchThread(setProcessor);
		}
		MVCFactory.getMVCFactory().setupAutoUpdates();
		if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "Y").equals("Y"))
		{
			MVCFactory.getMVCFactory().checkForUpdates(true);
		}
	}
	/**
	 * Round-trips the preferences through the executor: it reads them, sets the flag to N, writes
	 * them back, and then reloads the local copy so later checks of SetDefaultDestination read N.
	 */
	private void setDontSetDefaultDestination() throws IOException
	{
		Properties updatePreferences = executorControl.getPreferences();
		updatePreferences.setProperty("com.qualatia.indelible.client.SetDefaultDestination", "N");
		executorControl.updatePreferences(updatePreferences);
		IndelibleClientPreferences.reloadProperties();
	}

	public static void main(String[] args)
	{
		// Gives log4j a basic configuration so the user lookup failure below can be logged before
		// the full logging setup exists.
		BasicConfigurator.configure();
		try {
			System.setProperty(kExecutingUser, SystemInfo.getSystemInfo().getExecutingUser().getUserName());
		} catch (UserNotFoundException e) {
			Logger exceptionLogger = Logger.getLogger(Indelible.class);
			exceptionLogger.error(new ErrorLogMessage("Caught exception UserNotFoundException"), e);
			// Exits with -1 when the executing user cannot be found, before any UI is created.
			System.exit(-1);
		}
		// Runs before the constructor so the library path properties are set before any UI or
		// system code is built.
		cleanupLibraryPaths();
		new Indelible();
	}

	/**
	 * Does nothing unless com.qualatia.javaresources is set. Helpers lies two levels above that
	 * directory; for example, a/b/c gives a/Helpers. A single-component path makes the
	 * getParentFile chain throw NullPointerException.
	 */
	public static void cleanupLibraryPaths() {
		String javaResourcesPath = System.getProperty("com.qualatia.javaresources");
		if (javaResourcesPath != null)
		{
			System.setProperty("java.library.path", javaResourcesPath);
			System.setProperty("jna.library.path", javaResourcesPath);
			File helpersPath = new File(new File(javaResourcesPath).getParentFile().getParentFile(), "Helpers");
			System.setProperty("com.qualatia.util.helperspath", helpersPath.toString());
		}


		
	}

	public void setupExecutorControl(Properties properties) throws RemoteException, NotBoundException, IOException, PermissionDeniedException, UserNotFoundException
	{
		Registry saslRMIRegistry;
		// && binds tighter than ||, so Linux uses AF_UNIX whatever the processor type.
		boolean useAFUnix =SystemInfo.getSystemInfo().getOSType() == OSType.kMacOSX && SystemInfo.getSystemInfo().getProcessorType() != ProcessorType.kPowerPC ||
				SystemInfo.getSystemInfo().getOSType() == OSType.kLinux;
		if (useAFUnix)
		{
			String socketsDir = properties.getProperty("com.qualatia.indelible.client.localSocketDir");
			// A missing localSocketDir preference passes null to new File, which throws
			// NullPointerException and counts as a failed connection attempt.
			File executorSocketsDir = new File(new File(socketsDir), "executor");
			if (!executorSocketsDir.exists())
				executorSocketsDir.mkdirs();
			MonitoredProperties clientPreferences = IndelibleClientPreferences.getProperties();
			MonitoredProperties userPreferences = IndelibleClientPreferences.getUserPreferences();
			boolean retainAuthentication = clientPreferences.getProperty("com.qualatia.indelible.client.RetainAuthorization", "N").equals("Y");
			boolean previouslyAuthenticated = userPreferences.getProperty("com.qualatia.indelible.client.authenticated", "N").equals("Y");
			// null means no authentication is requested on connect; otherwise the connection is
			// made as the admin user.
			User connectAsUser;
			if (retainAuthentication && previouslyAuthenticated)
			{
				logger.debug(new DebugLogMessage("Authentication should be retained by Executor, skipping user authentication"));
				connectAsUser = null;	// Client has retained, executor should retain
			}
			else
			{
				logger.debug(new DebugLogMessage("Authentication is not retained, requesting user authentication"));
				connectAsUser = SystemInfo.getSystemInfo().getAdminUser();
			}
			AFUNIXClientSocketAsUserFactory clientFactory = new AFUNIXClientSocketAsUserFactory(100001, executorSocketsDir, null, null, connectAsUser);
			// The factory and the registry lookup use the same port number, and the host is
			// loopback.
			Registry afUnixRegistry = LocateRegistry.getRegistry("127.0.0.1", 100001, clientFactory);
			executorControl = (ExecutorControl)afUnixRegistry.lookup("com.qualatia.indelible.client.executor.ExecutorControl");
			try {
				// Registers the executing user as an admin with the executor; if the executor
				// refuses, the result depends on whether authentication was being retained.
				executorControl.addAdminUser(SystemInfo.getSystemInfo().getExecutingUser());
			} catch (PermissionDeniedException e) {
				// With retain set, the stored authenticated flag is cleared before relaunching, so
				// the next launch asks for authentication; a launch that already asked goes on as the user.
				if (retainAuthentication && previouslyAuthenticated)
				{
					logger.error(new ErrorLogMessage("Retain authentication was set but Executor does not recognize us.  Will relaunch to authenticate"));
					userPreferences.setProperty("com.qualatia.indelible.client.authenticated", "N");
					IndelibleClientPreferences.storeUserPreferences();
					MVCFactory mvcFactory = MVCFactory.getMVCFactory();
					mvcFactory.relaunchApplication();
				}
				else
				{
					logger.error(new ErrorLogMessage("Executor does not recognize us as an admin and retain authentication was not set.  Exiting..."));
				}
			}
			// With retain on, the authenticated flag is stored as Y so the next launch takes the
			// skip path above.
			if (retainAuthentication)
			{
				userPreferences.setProperty("com.qualatia.indelible.client.authenticated", "Y");
				IndelibleClientPreferences.storeUserPreferences();
			}
			clientFactory.setConnectAsUser(null);		// Forget about it - back to normal

		}
		else
		{
			int registryPort = Integer.parseInt(properties.getProperty("com.qualatia.indelible.client.RegistryPort", "2002"));
			saslRMIRegistry = LocateRegistry.getRegistry("127.0.0.1", registryPort);
			String hostPrefix = "//127.0.0.1:"+registryPort;
			executorControl = (ExecutorControl) saslRMIRegistry.lookup(hostPrefix+"/com.qualatia.indelible.client.executor.ExecutorControl");
		}
	}

	/**
	 * Waits in 500 ms slices, so a notify sent before the wait only delays it by one slice.
	 * Interrupts are swallowed and the loop goes on, and the instance must already be assigned.
	 */
	static void waitForUI()
	{
		synchronized(indelible)
		{
			while (!uiReady)
				try {
					indelible.wait(500);
				} catch (InterruptedException e) {
				}
		}
	}
	/**
	 * Called from the UI side, possibly before the constructor has published the instance, so it
	 * sleeps in 500 ms steps until the instance exists, then sets the flag and wakes the waiters.
	 */
	public static void uiReady()
	{
		while (indelible == null)
		{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		synchronized(indelible)
		{
			uiReady = true;
			indelible.notifyAll();
		}
	}

	/**
	 * Saves the UI preferences first, then deregisters the front-end remote and stops the monitor
	 * manager only if they were created; a RemoteException from either is logged.
	 */
	public static void prepareToExit()
	{
		try {
			IndelibleClientPreferences.storeUIPreferences();
		} catch (IOException e1) {
			Logger.getLogger(Indelible.class).error(new ErrorLogMessage("Caught exception"), e1); 
		}
		try {
			if (indelible.executorControl != null)
				indelible.executorControl.removeFrontEndRemote(indelible.fer);
			if (indelible.emm != null)
				indelible.emm.stop();
		} catch (RemoteException e) {
			Logger.getLogger(Indelible.class).error(new ErrorLogMessage("Caught exception"), e); 
		}
	}
	
	/**
	 * Merges the preferences with guiLoggingOptions.properties from the preferences directory,
	 * configures log4j from the result, and adds a console appender named "console". A failure
	 * reading the file is logged only once the configuration is in place.
	 */
	private ConsoleAppender configureLogging()
	{
		Properties loggingProperties = new Properties();
		loggingProperties.putAll(indelibleProperties);
		File additionalLoggingConfigFile = new File(indelibleProperties.getProperty("com.qualatia.indelible.preferencesDir"), "guiLoggingOptions.properties");
		Exception savedException = null;
		try
		{
			if (additionalLoggingConfigFile.exists())
			{
				Properties additionalLoggingProperties = new Properties();
				FileInputStream additionalLoggingInStream = new FileInputStream(additionalLoggingConfigFile);
				additionalLoggingProperties.load(additionalLoggingInStream);
				// Added after the preferences, so entries from the file override preferences that
				// have the same key.
				loggingProperties.putAll(additionalLoggingProperties);
			}
		}
		catch (Exception e)
		{
			savedException = e;	// Don't log until after we configure
		}
		PropertyConfigurator.configure(loggingProperties);
		ConsoleAppender consoleAppender = new ConsoleAppender();
		consoleAppender.setName("console");
		consoleAppender.setWriter(new OutputStreamWriter(System.out));
		consoleAppender.setLayout(new SimpleLayout());
		Logger.getRootLogger().addAppender(consoleAppender);
		logger = Logger.getLogger(getClass());
		if (savedException != null)
			logger.error(new ErrorLogMessage("Caught exception reading loggingOptions.properties file"), savedException);
		return consoleAppender;
	}
}
