/*
 * Boots and runs the local backup client process, then keeps it alive until a shutdown request.
 * The constructor works through a fixed sequence. It loads preferences and logging, then the saved
 * default destination, then local object storage, then security (SASL, BouncyCastle, password
 * store, entity authentication). Next it builds the execution engine with its three initiators and
 * binds the control object. It waits for an acceptable registration status, and only then starts
 * the initiators and the engine. main either runs one of two helper modes or builds an Executor
 * and enters runLoop. runLoop re-checks registration until shutdown() clears the shared static
 * keepRunning flag, then unexports the control object, writes a marker file and exits.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.firehose.AddressFilter;
import com.qualatia.indelible.client.CheckForUpdatesAction;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.LogFileCleanUpAction;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.SystemStartupEvent;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.logging.exceptionmsgs.ClassNotFoundLogMessage;
import com.qualatia.indelible.client.logging.exceptionmsgs.FileNotFoundLogMessage;
import com.qualatia.indelible.client.logging.exceptionmsgs.IOExceptionLogMessage;
import com.qualatia.indelible.client.logging.exceptionmsgs.OptionalDataLogMessage;
import com.qualatia.indelible.client.logging.exceptionmsgs.StreamCorruptedLogMessage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageCore;
import com.qualatia.indelible.client.objectstorage.FastStartManager;
import com.qualatia.indelible.client.objectstorage.IndelibleRuleSetStorage;
import com.qualatia.indelible.client.objectstorage.InventoryStorageImpl;
import com.qualatia.indelible.client.objectstorage.LocalObjectStorage;
import com.qualatia.indelible.client.objectstorage.MediaSetStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.client.objectstorage.QueueStorageImpl;
import com.qualatia.indelible.client.objectstorage.RemoteFileOperationQueueStorage;
import com.qualatia.indelible.client.objectstorage.RemoteFileOperationQueueStorageImpl;
import com.qualatia.indelible.client.objectstorage.RemotePerformanceInfoReaderStorageImpl;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSClient;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationClient;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationFirehoseServer;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServerCore;
import com.qualatia.indelible.indeliblefs.uniblock.CASIDMemoryDataDescriptor;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.IndelibleBackupClientOIDs;
import com.qualatia.indelible.oid.RemoteOIDSupplier;
import com.qualatia.indelible.oid.RemoteOIDSupplierImpl;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServerManagerImpl;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.IndelibleServer;
import com.qualatia.indelible.server.IndelibleServerPreferences;
import com.qualatia.indelible.service.IndelibleCloudService;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.IntervalDate;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.OSType;
import com.qualatia.util.RepeatingDate;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.windows.WindowsUser;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;
import cryptix.sasl.security.Sasl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Security;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LevelOverride;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Executor is the main client process for the Indelible system.  It sets up local storage and security,
 * runs the execution engine and its initiators, and schedules housekeeping jobs.
 *
 */
public class Executor extends IndelibleServer
{
	/**
	 * Assigned at the very start of the constructor and again in main; runLoop reaches the control
	 * object through this static reference.
	 */
	public static Executor runningExecutor;
	/**
	 * Shared run flag: runLoop and waitForRegistration loop while it is true, shutdown() clears
	 * it, and the shutdown hook reads it to decide whether shutdown() still needs to run.
	 */
	private static RunningWaitor keepRunning;
	
	private LocalPasswordStore	lps;
	private LocalSecurityServer lss;
	/**
	 * Storage handles fetched from ObjectStorage, valid only after LocalObjectStorage.initStorage
	 * has run in the constructor.
	 */
	private OperationSetStorage oss;
	private IndelibleRuleSetStorage rss;
	private MediaSetStorage mss;
	/**
	 * Besides holding execution plans, this receives the three initiators and the two housekeeping
	 * plans.
	 */
	private ExecutionPlanStorageCore eps;
	private QueueStorageImpl qs;
	private InventoryStorageImpl is;
	/**
	 * Wraps the file operation queue storage for remote callers; handed out by
	 * getRemoteFileOperationQueueStorage.
	 */
	private RemoteFileOperationQueueStorageImpl rfoqs;

	
	/**
	 * Control object bound under executorControlRMIURL; it also supplies supported destination
	 * types and the registration status, and runLoop unexports it on exit.
	 */
	private ExecutorControlImpl ecAFUnix;
	private ExecutionEngine executionEngine;
	private ScheduledExecutionInitiator seInitiator;
	private ImmediateExecutionInitiator ieInitiator;
	private EventExecutionInitiator eeInitiator;
	/**
	 * Filled from IndelibleClientPreferences early in the constructor; the property-reading
	 * overrides below depend on it.
	 */
	private MonitoredProperties executorProperties = null;
	private ExecutorPlatformSpecific platformSpecific;
	private FastStartManager fastStartManager;
	private RemoteOIDSupplierImpl ros;
	private RemotePerformanceInfoReaderStorageImpl rpifs;
	/**
	 * Set just before binding, so runLoop treats a non-null value as proof the control object was
	 * exported and must be unexported.
	 */
	private String executorControlRMIURL;
	/**
	 * Persisted by Java serialization in defaultStorageFile; both fields are accessed only through
	 * the synchronized getter and setter plus loadDefaultDestination.
	 */
	private BackupDest defaultDestination;
	private File defaultStorageFile;
	
	/**
	 * Subdirectory of the preferences directory holding the local security server's data; if it is
	 * absent, the constructor initializes it.
	 */
	public static final String kExecutorSecurityServerRootDir = "localSecurityServer";
	/**
	 * Created as a daemon timer, so the pending startup task cannot by itself keep the JVM
	 * running.
	 */
	private Timer startupDelayTimer;

	/**
	 * Runs once when the class loads, so the OID mappings exist before any constructor or main
	 * code runs.
	 */
	static
	{
		IndelibleBackupClientOIDs.initMappings();
	}

	public Executor()
	{
		// Set first: engines started below may run queued plans that read it before the constructor returns.
		runningExecutor = this;
		// Preferences and logging setup. An IOException here prints the stack trace and exits with
		// -1 before any storage is opened.
		try
		{
			LevelOverride.overrideLevelStrings();
			BasicConfigurator.configure();
			// Reports every thread as the dispatch thread, so preference events never need
			// deferring; the deferring method throws InternalError if it is ever reached.
			IndelibleClientPreferences.initPreferences(new CheckCorrectDispatchThread()
			{
				public void fireEventsOnDispatchThread(DeferredEventProcessor processor)
				{
					throw new InternalError("Should not be called");
				}

				public boolean isEventDispatchThread()
				{
					return true;
				}
			});
			// The platform object is chosen and initialized before properties are read, and later
			// creates the fast start manager and the execution engine and performs the registry
			// binding.
			platformSpecific = ExecutorPlatformSpecific.getPlatformSpecific();

			platformSpecific.platformInit();
			executorProperties = IndelibleClientPreferences.getProperties();
			configureLogging(executorProperties);

			// Must follow preference initialization, because the storage file path comes from the
			// preferencesDir property.
			loadDefaultDestination();
	        if (bonjour != null)
	            bonjour.setServerProperties(executorProperties);

			logger.warn(new WarnLogMessage("Executor ({0}) starting at {1, date}", new Serializable[]{VendorProperties.getAppNameString(), new Date()}));
		} catch (IOException e)
		{
			e.printStackTrace();
			System.exit(-1);
		}
		
		try
		{
			// Created before the shutdown hook is registered and before waitForRegistration, since
			// both read it.
			keepRunning = new RunningWaitor();			
			logger.debug(new DebugLogMessage("Setting up local storage"));
			// Must precede every ObjectStorage getter below.
			LocalObjectStorage.initStorage(executorProperties);
			/*
			 * Initialize local storage modules
			 */
			oss = ObjectStorage.getOperationSetStorage();
						
			eps = (ExecutionPlanStorageCore) ObjectStorage.getExecutionPlanStorage();			
			mss = ObjectStorage.getMediaSetStorage();
			rss = ObjectStorage.getRuleSetStorage();
			qs = (QueueStorageImpl) ObjectStorage.getQueueStorage();
			is = (InventoryStorageImpl) ObjectStorage.getInventoryStorage();
			
			// Created early because the fast start manager is built around this initiator.
			eeInitiator = new EventExecutionInitiator();
			
			// The property defaults to "Y". Any other value skips fast start, leaving
			// fastStartManager null, which shutdown() checks for.
			if (executorProperties.getProperty("com.qualatia.indelible.client.useFastStart", "Y").equals("Y"))
			{
				try
				{
					logger.debug(new DebugLogMessage("Setting up Fast Start Manager"));
					fastStartManager = platformSpecific.createFastStartManager(eeInitiator);
				} catch (FeatureNotSupportedException e)
				{
					logger.warn(new WarnLogMessage("Fast Start not supported on this OS"));
				}
			}
			else
				logger.error(new ErrorLogMessage("Fast Start disabled by user"));
	
			logger.debug(new DebugLogMessage("Inititalizing SASL"));
			// The callback handler class name is set as a system property before the SASL
			// factories are installed.
			System.setProperty("cryptix.sasl.rmi.callback.handler", "com.qualatia.indelible.client.executor.ExecutorCallbackHandler");
			// Registers BouncyCastle at preference position 2; per the JCA API the returned
			// position is -1 if the provider was already installed.
			int bouncyCastlePos = Security.insertProviderAt(new BouncyCastleProvider(), 2);
			logger.debug(new DebugLogMessage("BouncyCastle provider position = {0}", new Integer(bouncyCastlePos)));
			Sasl.setSaslServerFactory(new ServerFactory());		
			Sasl.setSaslClientFactory(new ClientFactory());
			
			logger.debug(new DebugLogMessage("Initializing local password and security server"));
			lps = new DefaultLocalPasswordStore(executorProperties);
			logger.debug("DefaultLocalPasswordStore initialized");
			// The security server is built on the password store created just before it.
			lss = new LocalSecurityServerImpl(lps);
			logger.debug("LocalSecurityServer initialized");
		
			// Built before binding because its supported destination types decide which remote
			// services start below.
			ecAFUnix = new ExecutorControlImpl(this);
	
			logger.debug("ExecutorControlImpl initialized");
			
			logger.debug(new DebugLogMessage("Creating registry"));
		
			Integer.parseInt(executorProperties.getProperty("com.qualatia.indelible.client.RegistryPort", "2002"));
			// On first run, the security server directory is created and initialized with the OID
			// factory before the server core opens it.
			File securityRootDir = new File(IndelibleClientPreferences.getPreferencesDir(), kExecutorSecurityServerRootDir);
			if (!securityRootDir.exists())
			{
				initializeSecurityServerInfo(securityRootDir, ObjectStorage.getOIDFactory());
			}										
			EntityAuthenticationServerCore localSecurityServer = new EntityAuthenticationServerCore(securityRootDir);
			ClientFile securityClientKeystoreFile = SystemInfo.getSystemInfo().getClientFileForFile(securityRootDir).getChild("executorClientKeyStore");
			entityAuthenticationServer = localSecurityServer;
			// If configuring the client fails, the keystore file is deleted and configuration
			// retried once. If the delete fails, or the retry throws, the exception reaches the
			// outer catch, which logs it as fatal and exits.
			try
			{
				configureEntityAuthenticationClient(securityClientKeystoreFile, (EntityID)ObjectStorage.getOIDFactory().getNewOID((byte)16), ObjectStorage.getOIDFactory(), executorProperties);
			}
			catch (Exception e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception, removing old securityClientKeystoreFile " + securityClientKeystoreFile), e);
				if (securityClientKeystoreFile.delete() == false)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not remove old securityClientKeystoreFile " + securityClientKeystoreFile), e);
					throw e;
				}
				else
				{
					configureEntityAuthenticationClient(securityClientKeystoreFile, (EntityID)ObjectStorage.getOIDFactory().getNewOID((byte)16), ObjectStorage.getOIDFactory(), executorProperties);
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Recreation of securityClientKeystoreFile was successful"), e);
				}					
			}				
			/*
			 * Destinations that use the EntityAuthenticationServer need to reach it remotely.  Make sure that the
			 * required services are started if any such destination type is supported.
			 */
			boolean indelibleBackupServerSupported = false;
			boolean	indelibleBackupServiceSupported = false;
			
			// Sets each flag when its destination type appears anywhere in the list.
			DestinationType supportedDestinationTypes[] = ecAFUnix.getSupportedDestinationTypes();
			for (DestinationType checkType:supportedDestinationTypes)
			{
				if (checkType == DestinationType.kIndelibleServerDestination)
				{
					indelibleBackupServerSupported = true;
				}
				if (checkType == DestinationType.kIndelibleCloudDestination)
				{
					indelibleBackupServiceSupported = true;
				}
			}
			// Server discovery starts only when the server or the cloud destination type is
			// supported.
			if (indelibleBackupServerSupported || indelibleBackupServiceSupported)
			{
				EntityAuthenticationClient.startSearchForServers();
			}
			if (localSecurityServer != null)
			{
				// The local server core is registered with the platform object and marked trusted
				// by the authentication client.
				platformSpecific.setLocalEntityAuthenticationServerCore(localSecurityServer);
				EntityAuthenticationClient.getEntityAuthenticationClient().trustServer(localSecurityServer);
			}
			platformSpecific.setupExecutorDataMover();
			
			// One generator thread less than the number of processors
			CASIDMemoryDataDescriptor.setMaxGeneratorThreads(Runtime.getRuntime().availableProcessors() - 1);
			// Wrappers around local storage objects, handed out through the getters at the end of
			// the class.
			rfoqs = new RemoteFileOperationQueueStorageImpl(ObjectStorage.getFileOperationQueueStorage());
			ros = new RemoteOIDSupplierImpl(ObjectStorage.getOIDFactory());
			rpifs = new RemotePerformanceInfoReaderStorageImpl(ObjectStorage.getPerformanceInfoReaderStorage());
			
			// The file system client starts under the same condition as server discovery; the
			// cloud service additionally needs the cloud type.
			if (indelibleBackupServerSupported || indelibleBackupServiceSupported)
			{
				IndelibleFSClient.start(null, executorProperties);
			}
			
			if (indelibleBackupServiceSupported)
			{
				IndelibleCloudService.initService();
			}
			/*
			 *  Setup the ExecutionEngine
			 */
			logger.debug(new DebugLogMessage("Setting up Execution Engine"));
			// The engine receives plan storage and the control object, and is registered with
			// ExecutorStatus before any initiator feeds it.
			executionEngine = platformSpecific.createExecutionEngine(eps, ecAFUnix);
			ExecutorStatus.getExecutorStatus().addExecutionEngine(executionEngine);
			
			/*
			 *  Setup the initiators
			 */
			logger.debug(new DebugLogMessage("Setting up Inititators"));
			// Only the scheduled initiator is given plan storage directly; all three then feed the
			// same engine.
			seInitiator = new ScheduledExecutionInitiator(eps);
			ieInitiator = new ImmediateExecutionInitiator();
			seInitiator.addExecutionEngine(executionEngine);
			ieInitiator.addExecutionEngine(executionEngine);
			eeInitiator.addExecutionEngine(executionEngine);
			// Called after the initiators are attached to the engine and before they are added to
			// plan storage; its body here is empty.
			setupInitiators();
			
			/*
			 * Get the initiators ready to go but don't start them until
			 * registration has been checked
			 */
			eps.addInitiator(seInitiator);
			eps.addInitiator(ieInitiator);
			eps.addInitiator(eeInitiator);		
			// Both housekeeping plans are added as transient plans only after the initiators are
			// registered with plan storage.
			setupLogRemovalJob();
			setupUpdateCheckJob();

			// Calls shutdown() only while keepRunning is still true, so a JVM exit that follows an
			// earlier shutdown() does not repeat it.
			Thread shutdownThread = new Thread(new Runnable(){
				@Override
				public void run()
				{
					if (keepRunning.booleanValue())
					{
						Logger.getLogger(this.getClass()).error(new ErrorLogMessage("JVM Shutting Down"));
						Executor.this.shutdown();
					}
				}		
			});
			Runtime.getRuntime().addShutdownHook(shutdownThread);
			String hostPrefix = platformSpecific.getRMIHostPrefix();

			logger.debug(new DebugLogMessage("Binding {0}", new Serializable[]{"ExecutorControl"}));
			// The URL is the platform host prefix followed by the control interface's fully
			// qualified name.
			this.executorControlRMIURL = hostPrefix + "com.qualatia.indelible.client.executor.ExecutorControl";
			platformSpecific.bindToDefaultRegistry(executorControlRMIURL, ecAFUnix);
			// Blocks the constructor until the registration status is 4 or 1, or until shutdown;
			// the initiators and engine stay stopped until then.
			waitForRegistration();

			logger.debug(new DebugLogMessage("Starting Inititators"));
			seInitiator.start();
			ieInitiator.start();
			eeInitiator.start();

			logger.debug(new DebugLogMessage("Starting ExecutionEngine"));
			executionEngine.start();

		} catch (Throwable e)
		{
			logger.fatal(new FatalLogMessage("Executor initialization failed"), e);
			System.exit(-1);
		}
		logger.info(new InfoLogMessage("Executor initialized successfully"));
		// Start up a little timer so that initial startup jobs won't start
		// immediately 
		startupDelayTimer = new Timer(true);
		startupDelayTimer.schedule(new TimerTask(){				
			@Override
			public void run()
			{
				eeInitiator.processEvent(new SystemStartupEvent());
			}
		}, TimeUnit.SECONDS.toMillis(Long.parseLong(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.startupJobDelay"))));

	}

	void setupInitiators()
	{
	}

	/**
	 * Suspends all three initiators; runLoop pairs this with resumeInitiators around
	 * waitForRegistration.
	 */
	public void suspendInitiators(){
		seInitiator.suspend();
		ieInitiator.suspend();
		eeInitiator.suspend();
	}
	
	public void resumeInitiators(){
		seInitiator.resume();
		ieInitiator.resume();
		eeInitiator.resume();
	}
	
	/**
	 * Logs once if the status is neither 4 nor 1, then polls every 10 seconds on this object's
	 * monitor. It returns once the status becomes 4 or 1, or keepRunning turns false. Interrupts
	 * are ignored, and a RemoteException is only logged at debug level.
	 */
	public void waitForRegistration()
	{
		try
		{
			if (ecAFUnix.registrationStatus() != 4 && ecAFUnix.registrationStatus() != 1)
			{
				logger.info(new InfoLogMessage("Product not registered or in trial period - waiting for selection"));
			}
			while (ecAFUnix.registrationStatus() != 4 && ecAFUnix.registrationStatus() != 1 && keepRunning.booleanValue())
			{
				synchronized(this)
				{
					try {
						this.wait(10000);
					} catch (InterruptedException e) {
					}
				}
			}
		} catch (RemoteException e)
		{
			// Should not occur since we're running this locally
			logger.debug("How did we get a remote exception - calling registrationStatus locally", e);
		}
	}

	/**
	 * Creates the preferences, backup set, execution plan and password directories named by the
	 * given properties when they do not exist; the mkdirs results are not checked.
	 */
	public void setupDirectories(Properties properties)
	{
		File preferencesDir = new File(properties.getProperty("com.qualatia.indelible.preferencesDir"));
		if (!preferencesDir.exists())
		{
			preferencesDir.mkdirs();
		}

		// make sure we have a place for backup sets
		File backupSetDir = new File(properties.getProperty("com.qualatia.indelible.client.BackupSetStorageDirName"));
		if (!backupSetDir.exists())
		{
			backupSetDir.mkdirs();
		}

		// and one for exection plans
		File executionPlanDir = new File(properties.getProperty("com.qualatia.indelible.client.ExecutionPlanStorageDirName"));
		if (!executionPlanDir.exists())
		{
			executionPlanDir.mkdirs();
		}

		// and one for keys and passwords
		File executorPasswordDir = new File(properties.getProperty("com.qualatia.indelible.client.PasswordDirectory"));
		if (!executorPasswordDir.exists())
		{
			executorPasswordDir.mkdirs();
		}
	}

	/**
	 * Starts the Executor with no arguments.  If argument 0 is "subProcessEngine", starts a SubprocessExecutionEngine with args 1 to 7;
	 * if it is "backupServerManager", runs a BackupServerManagerImpl with args 1 to 7
	 * @param args
	 */
	public static void main(String[] args)
	{
		// With no arguments, a full Executor is built and runLoop is entered; a first argument
		// matching neither mode does nothing.
		if (args.length > 0)
		{
			if (args[0].equals("subProcessEngine"))
			{
				
				// Subprocess mode reads args 1 to 7, so it needs eight elements. The process exits
				// with 0 once the engine constructor returns.
				new SubprocessExecutionEngine(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), args [5], args[6], Integer.parseInt(args[7]));
				System.exit(0);
			}
			if (args[0].equals("backupServerManager"))
			{
				Logger.getLogger(Executor.class).info(new ErrorLogMessage("Runing - " + args[0]));
				try
				{
					User runAsUser;
					// On Windows, args[5] is a user name; elsewhere it is parsed as a numeric UID
					// and resolved through SystemInfo.
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
						runAsUser = new WindowsUser(args[5]);
					else
					{
						int userID = Integer.parseInt(args[5]);
						runAsUser = SystemInfo.getSystemInfo().getUserInfoForUID(userID);
					}
					String localSecurityServerHost = args[6];
					int localSecurityServerPort = Integer.parseInt(args[7]);
					InetSocketAddress localSecurityServerAddr = null;
										
					// A host value beginning with "/" is treated as a filesystem path for a
					// UNIX-domain socket; anything else is a host name for a TCP address.
					if (localSecurityServerHost.startsWith("/"))
						localSecurityServerAddr = new AFUNIXSocketAddress(new File(localSecurityServerHost), localSecurityServerPort);
					else
						localSecurityServerAddr = new InetSocketAddress(localSecurityServerHost, localSecurityServerPort);
					BackupServerManagerImpl backupServerManagerImpl = new BackupServerManagerImpl(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), runAsUser, localSecurityServerAddr);
					// Blocks until the manager finishes. The listed exceptions are only logged,
					// after which main returns.
					backupServerManagerImpl.waitForFinish();
				} catch (NumberFormatException e)
				{
					Logger.getLogger(Executor.class).error(new ErrorLogMessage("Caught exception"), e);
				} catch (RemoteException e)
				{
					Logger.getLogger(Executor.class).error(new ErrorLogMessage("Caught exception"), e);
				} catch (UserNotFoundException e)
				{
					Logger.getLogger(Executor.class).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IOException e)
				{
					Logger.getLogger(Executor.class).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		}
		else
		{
			runningExecutor = new Executor();
			runningExecutor.runLoop();
		}
	}
	
	/**
	 * Each pass, a status of 2 or 0 suspends the initiators, waits for registration, then resumes
	 * them. The loop then sleeps on the flag for up to 60*60*1000 = 3,600,000 ms (one hour).
	 * Exceptions and Errors are printed and the loop continues.
	 */
	private void runLoop()
	{
		while(keepRunning.booleanValue())
		{
			/*
			 * If we don't have a registration, then pause
			 */
			try
			{
				int curRegStatus = runningExecutor.ecAFUnix.registrationStatus();
				if (curRegStatus == 2 || curRegStatus == 0)
				{
					runningExecutor.suspendInitiators();
					runningExecutor.waitForRegistration();
					runningExecutor.resumeInitiators();
				}
				keepRunning.waitForChange(60*60*1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		try
		{
			if (executorControlRMIURL != null)
			{
				// Passing true forces the unexport even if calls are in progress, as the RMI API
				// defines.
				UnicastRemoteObject.unexportObject(ecAFUnix, true);
				// Written only when the control object had been bound; it marks that the process
				// ended through runLoop's exit path.
				FileOutputStream cleanShutdownOS = new FileOutputStream(new File("/tmp/executorCleanShutdown"));
				cleanShutdownOS.write((int)'b');	// Any byte so that the file has content
				cleanShutdownOS.close();
			}
		} catch (AccessException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		// Reached only after keepRunning turns false, so shutdown() indirectly ends the process
		// with status 0.
		System.exit(0);
	}
	
	Properties getPreferences()
	{
		return executorProperties;
	}
	
	void setupLogRemovalJob()
	{
		// Enables all seven weekdays at hour 0, minute 0, so the cleanup plan fires daily at
		// midnight and also on SystemStartupEvent.
		ScheduledExecutionPlan dailyLogRemovalPlan = new ScheduledExecutionPlan();
		RepeatingDate logRemovalTimes = new RepeatingDate();
		for (int dow = 1; dow <= 7; dow++)
		{
			logRemovalTimes.setDayOfWeek(dow, true);
		}
		logRemovalTimes.setHour(0, true);
		logRemovalTimes.setMinute(0, true);
		dailyLogRemovalPlan.addExecutionAtDate(logRemovalTimes);
		dailyLogRemovalPlan.addInitiatorEvent(new SystemStartupEvent());
		dailyLogRemovalPlan.insertExecutionAction(0, new LogFileCleanUpAction());
		dailyLogRemovalPlan.setName("Log file cleanup job");
		// Owned by the admin user, not woken from sleep, and without user notification.
		dailyLogRemovalPlan.setOwner(SystemInfo.getSystemInfo().getAdminUser());
		dailyLogRemovalPlan.setWakeFromSleepOrPowerOff(false);
		dailyLogRemovalPlan.setDontNotifyUser(true);
		eps.addTransientExecutionPlan(dailyLogRemovalPlan);
	}

	void setupUpdateCheckJob()
	{
		ScheduledExecutionPlan checkForUpdatesPlan = new ScheduledExecutionPlan();
		// Repeats at a one-day interval counted from construction time, and also runs on
		// SystemStartupEvent.
		IntervalDate checkForUpdatesTimes = new IntervalDate(new Date(), IntervalDate.kDays, 1, false);
		checkForUpdatesPlan.addExecutionAtDate(checkForUpdatesTimes);
		checkForUpdatesPlan.addInitiatorEvent(new SystemStartupEvent());
		checkForUpdatesPlan.insertExecutionAction(0, new CheckForUpdatesAction());
		checkForUpdatesPlan.setName("Check for updates job");
		checkForUpdatesPlan.setOwner(SystemInfo.getSystemInfo().getAdminUser());
		checkForUpdatesPlan.setWakeFromSleepOrPowerOff(false);
		checkForUpdatesPlan.setDontNotifyUser(true);
		eps.addTransientExecutionPlan(checkForUpdatesPlan);
	}

	public ControlImplBase getExecutorControlImpl()
	{
		return ecAFUnix;
	}
	
	/**
	 * Delegates to the immediate initiator's queue.
	 */
	public ImmediateExecutionPlan[] getImmediateQueue()
	{
		return ieInitiator.getQueue();
	}
	/**
	 * Shuts down the engine, then the fast start manager if one exists. Any Throwable is logged,
	 * and the finally block still clears keepRunning, so runLoop always exits.
	 */
	public void shutdown() 
	{
		logger.error(new ErrorLogMessage("Got shutdown request"));
		try
		{
			executionEngine.shutdown();
			if (fastStartManager != null)
				fastStartManager.shutdown();
		} catch (Throwable t)
		{
			logger.error(new ErrorLogMessage("Caught exception during shutdown"), t);
		} finally
		{
			keepRunning.setKeepRunning(false);
			logger.error(new ErrorLogMessage("Executor shutting down cleanly"));
		}
	}

	@Override
	public String getLogFileDir() 
	{
		return executorProperties.getProperty("com.qualatia.indelible.client.LogFileDirectory");
	}

	@Override
	public String getServerLogFileName() 
	{
		return "executor.log";
	}

	@Override
	protected void storeProperties() throws IOException
	{
		IndelibleClientPreferences.storeProperties();		
	}

	@Override
	public boolean shouldAutoInitEntityAuthenticationServer()
	{
		// True only when the property is exactly "Y".
		return executorProperties.getProperty("com.qualatia.indelible.client.autoInitSecurityServer").equals("Y");
	}

	@Override
	public boolean entityAuthenticationServerWasConfigured() 
	{
		return executorProperties.getProperty("com.qualatia.indelible.client.securityServerWasConfigured").equals("Y");
	}

	@Override
	public void setEntityAuthenticationServerConfiguredProperty() 
	{
		// Marks the security server as configured in the shared properties.
		executorProperties.setProperty("com.qualatia.indelible.client.securityServerWasConfigured", "Y");
	}

	/*
	 * Returns the first listen address of the local entity authentication server
	 */
	public SocketAddress getSecurityServer()
	{
		// The filter accepts every address, so the first listen address is returned whatever its
		// interface; null is returned when there are none.
		EntityAuthenticationFirehoseServer localEntityAuthenticationServer = ExecutorPlatformSpecific.getPlatformSpecific().getLocalEntityAuthenticationServer();
	    InetSocketAddress[] listenAddresses = localEntityAuthenticationServer.getListenAddresses(new AddressFilter(){
			
			@Override
			public boolean add(InetSocketAddress checkAddress)
			{
				// We want any address because we're connecting locally
				return true;
			}
		});
	    if (listenAddresses.length > 0)
	    	return listenAddresses[0];
		return null;
	}

	@Override
	public void setupPropertiesListener() 
	{
		// Any preference change, whatever the key, re-applies the log file threshold.
		IndelibleClientPreferences.getProperties().addPropertyChangeListener(new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				setLogFileLevelFromPrefs();
			}
			
		});
		
	}

	@Override
	public void setLogFileLevelFromPrefs() 
	{
		// With verbose logging off (the default "N"), the threshold is INFO. Otherwise
		// VerboseLogFileLevel is parsed, so "DEBUG" gives DEBUG, while a missing or unparseable
		// value falls back to INFO.
		if (IndelibleServerPreferences.getProperties().getProperty("com.qualatia.indelible.client.createVerboseLogFiles", "N").equals("N"))
			rollingLog.setThreshold(Level.INFO);
		else
			rollingLog.setThreshold(Level.toLevel(IndelibleServerPreferences.getProperties().getProperty("com.qualatia.indelible.client.VerboseLogFileLevel", "INFO"), Level.INFO));

	}

	@Override
	protected boolean shouldCreateRegistry() 
	{
		// Returns false: the control object is bound through
		// platformSpecific.bindToDefaultRegistry, not a registry created here.
		return false;
	}

	@Override
	public File getAdditionalLoggingConfigFile(MonitoredProperties serverProperties) 
	{
		// Extra logging options are read from a file in the preferences directory.
		return new File(serverProperties.getProperty("com.qualatia.indelible.preferencesDir"), "executorLoggingOptions.properties");
	}

	/**
	 * Only a plain local filesystem destination, never the CD/DVD subclass, is returned,
	 * re-resolved from its root. Any other type, null, or an InternalError during lookup gives
	 * null.
	 */
	public synchronized BackupDest getDefaultDestination()
	{
		BackupDest returnDest = null;
		try
		{
			if (defaultDestination instanceof LocalFSBackupDest && !(defaultDestination instanceof LocalCDDVDBackupDest) )
			{
				LocalFSBackupDest localDefault = (LocalFSBackupDest)defaultDestination;
				returnDest = LocalFSBackupDest.getLocalFSBackupDest(localDefault.getRoot());
			}
		}
		catch (InternalError e)
		{
		} 
		return returnDest;
	}
	
	/**
	 * A non-null destination is serialized over the storage file. Null deletes the file, so the
	 * next load also finds no default.
	 */
	public synchronized void setDefaultDestination(BackupDest newDefaultDestination) throws IOException
	{
		defaultDestination = newDefaultDestination;
		if (defaultDestination != null)
		{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(defaultStorageFile));
			oos.writeObject(defaultDestination);
			oos.flush();
			oos.close();
		}
		else
		{
			// If we set the default to null, remove the default file
			defaultStorageFile.delete();
		}
	}
	
	public static final String kDefaultDestinationFileName = "defaultDestination";
	/**
	 * Reads the serialized default destination if the file exists. Each listed read failure is
	 * logged and deletes the file, leaving the default null.
	 */
	protected void loadDefaultDestination() throws IOException
	{
		// The file sits in the preferences directory, the same path setDefaultDestination writes
		// to.
		defaultStorageFile = new File(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.preferencesDir"), kDefaultDestinationFileName);
		defaultDestination = null;
		if (defaultStorageFile.exists())
		{
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(defaultStorageFile));
				defaultDestination = (BackupDest) ois.readObject();
				ois.close();
			}
			catch (StreamCorruptedException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new StreamCorruptedLogMessage(), e);
				defaultStorageFile.delete();
			} catch (OptionalDataException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new OptionalDataLogMessage(), e);
				defaultStorageFile.delete();
			} catch (FileNotFoundException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new FileNotFoundLogMessage(), e);
				defaultStorageFile.delete();
			}
			catch (IOException e) {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new IOExceptionLogMessage(), e);
				defaultStorageFile.delete();
			} catch (ClassNotFoundException e) {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ClassNotFoundLogMessage(), e);
				defaultStorageFile.delete();
			}
		}
	}

	/**
	 * @return the executionEngine
	 */
	public ExecutionEngine getExecutionEngine() {
		return executionEngine;
	}

	public LocalSecurityServer getLocalUserSecurityServer()
	{
		return lss;
	}
	
	public RemotePerformanceInfoReaderStorageImpl getRemotePerformanceInfoReaderStorage()
	{
		return rpifs;
	}

	public RemoteFileOperationQueueStorage getRemoteFileOperationQueueStorage() {
		return rfoqs;
	}
	
	public RemoteOIDSupplier getRemoteOIDSupplier()
	{
		return ros;
	}
}
