/*
 * Entry point of a separate process that runs one execution plan for an executor. The constructor
 * loads preferences and logging, resolves the run-as user and the local security server address,
 * installs BouncyCastle and the SASL factories, sets up remote object storage and authenticates as
 * that user before starting the file-system client. It then looks up ExecutorControl in the local
 * RMI registry, builds an engine, queues and starts the plan, and registers a
 * SubprocessControlImpl so the executor can pause, resume or abort it. The finally block ends the
 * process with System.exit(0) after the engine finishes or on any failure.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.client.objectstorage.RemoteObjectStorage;
import com.qualatia.indelible.client.operationqueue.RemoteBackupItemDirectoryImpl;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSClient;
import com.qualatia.indelible.indeliblefs.security.EntityAuthentication;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationClient;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServer;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.windows.WindowsUser;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;
import cryptix.sasl.security.Sasl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.security.Security;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.net.SocketAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class SubprocessExecutionEngine
{
	/**
	 * Client preferences, which are also the base of the logging configuration.
	 */
	MonitoredProperties executorProperties;
    ExecutionPlanStorageIF eps;
    OperationSetStorage oss;
    ExecutionEngine engine;
    Logger logger;
    /**
     * RMI proxy to the executor, set by setupExecutorControl; it must be set before the engine is
     * created, because the engine is built with it.
     */
    ExecutorControl executorControl;
	/**
	 * Authentication the client holds for the local security server, obtained while running as the
	 * plan's user.
	 */
	EntityAuthentication ourEntityAuthentication;
	
	public static void main(String[] args)
	{
    	// Index 4 is not read: the arguments are plan ID, engine number, log port and executor
    	// logging port, then user ID at 5, security server host at 6 and port at 7.
    	new SubprocessExecutionEngine(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[ 2]), Integer.parseInt(args[3]), args[5], args[6], Integer.parseInt(args[7]));
	}
	
    public SubprocessExecutionEngine(String executionPlanIDStr, int engineNum, int logPort, int executorLoggingPort, String userID, String localSecurityServerHost, int localSecurityServerPort)
    {
		User runAsUser = null;
    	InetSocketAddress localSecurityServerAddr = null;
		try 
		{
			// Preferences need a dispatch-thread checker; here every thread reports itself as the
			// dispatch thread, and deferred event firing throws InternalError.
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
			executorProperties = IndelibleClientPreferences.getProperties(); 
			configureLogging();

		} catch (Throwable t)
		{
			// Setup failures here are only printed, and execution continues into the second block.
			t.printStackTrace();
		}
		try
		{
			// A positive logPort also sends plan log output to a socket appender on localhost.
			if (logPort > 0)
			{
				SocketAppender newAppender = new SocketAppender("localhost", logPort);
				Logger curLogger = Logger.getLogger("executionEngine.ExecutionPlan");
				curLogger.addAppender(newAppender);
			}


    		if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
    		{
    			runAsUser = new WindowsUser(localSecurityServerHost+"\\"+userID);
    		}
    		else
    		{
    			runAsUser = SystemInfo.getSystemInfo().getUserInfoForUID(Integer.parseInt(userID));
    		}
    		
    		// A host starting with "/" is treated as a Unix domain socket file path, with the port
    		// passed through; anything else is a TCP host and port.
    		if (localSecurityServerHost.startsWith("/"))
    		{
    			localSecurityServerAddr = new AFUNIXSocketAddress(new File(localSecurityServerHost), localSecurityServerPort);
    		}
    		else
    		{
    			localSecurityServerAddr = new InetSocketAddress(localSecurityServerHost, localSecurityServerPort);
    		}
    		System.setProperty("cryptix.sasl.rmi.callback.handler", "com.qualatia.indelible.client.LocalSecurityServerSASLCBH");
    		// addProvider returns the position the provider was added at, or -1 if it was already
    		// installed.
    		int bouncyCastlePos = Security.addProvider(new BouncyCastleProvider());
    		logger.debug("Bouncy castle provider position = "+bouncyCastlePos);
    		Sasl.setSaslServerFactory(new ServerFactory());
    		Sasl.setSaslClientFactory(new ClientFactory());

    		// Setup the remote object storage, whose OID factory the authentication client takes
			RemoteObjectStorage.initStorage(executorProperties);
			eps = RemoteObjectStorage.getExecutionPlanStorage();
			oss = RemoteObjectStorage.getOperationSetStorage();

    		ClientFile userPreferencesDirCF = SystemInfo.getSystemInfo().getClientFileForFile(SystemInfo.getSystemInfo().getPreferencesDirectoryForUser(runAsUser));
    		// The key store is looked up inside this directory, so a directory that cannot be
    		// resolved aborts setup.
    		if (userPreferencesDirCF == null)
    			throw new IOException("Could not find user preferences directory "+SystemInfo.getSystemInfo().getPreferencesDirectoryForUser(runAsUser)+" for user "+runAsUser.getUserName());
    		ClientFile userCertFile = userPreferencesDirCF.getChild("com.qualatia.indelible.userKeyStore");
    		
        	boolean securityClientSetup = false;
    		try
    		{
    			// autoinit is set to Y for the initialization below and reset to N only after the
    			// server connection succeeds; on failure it stays Y.
    			if (!EntityAuthenticationClient.wasInitialized())
    			{
    				IndelibleClientPreferences.getProperties().setProperty("com.qualatia.entityauthenticationclient.autoinit", "Y");
    			}
    			// The keystore is made, and the security server trusted, as the plan's user, in that user's own preferences directory
    			SystemInfo.getSystemInfo().getSecurityManager().runAsUser(runAsUser);
    			EntityAuthenticationClient.initializeEntityAuthenticationClient(userCertFile, RemoteObjectStorage.getOIDFactory(), IndelibleClientPreferences.getProperties());
    			EntityAuthenticationServer useServer = EntityAuthenticationClient.connectToServer(localSecurityServerAddr);	
    			// The authentication is picked by the entity ID of the server reached at
    			// localSecurityServerAddr.
    			ourEntityAuthentication = EntityAuthenticationClient.getEntityAuthenticationClient().getAuthenticationForServer(useServer.getEntityID());
    			
    			IndelibleClientPreferences.getProperties().setProperty("com.qualatia.entityauthenticationclient.autoinit", "N");
    			securityClientSetup = true;
    		}
    		catch (IllegalStateException e)
    		{
    			// Only IllegalStateException is caught here; other exceptions reach the outer
    			// handler after the finally block has reverted the identity.
    			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
    		}
    		finally
    		{
    			// Runs whether setup succeeded or not, so nothing after this block runs as the
    			// plan's user.
    			SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
    		}

    		// A caught IllegalStateException becomes an abort, which the outer catch logs before
    		// the process exits.
    		if (!securityClientSetup)
    			throw new AbortedException("Could not setup security client");
    		IndelibleFSClient.start(null, executorProperties);

			// The cast requires the string to encode an ExecutionPlanID; anything else throws
			// ClassCastException and ends the process.
			ExecutionPlanID planToExecuteID = (ExecutionPlanID) ObjectIDFactory.reconstituteFromString(executionPlanIDStr);
			

			// Setup the control we'll use to talk to the executor
			setupExecutorControl(executorProperties);
			engine = ExecutorPlatformSpecific.getPlatformSpecific().createExecutionEngine(eps, executorControl);
	    	engine.setIsOtherProcess(true);
	    	// Setup the status monitor
	    	SubprocessEngineStatusMonitor sesm = new SubprocessEngineStatusMonitor(executorControl);
	    	// The status monitor reports this engine's status back through the same executor
	    	// control.
	    	engine.setEngineNum(engineNum, sesm);
			ExecutionPlan planToExecute = eps.retrieveExecutionPlan(planToExecuteID);
			if (planToExecute != null)
			{
				engine.queuePlan(planToExecute);
			}
			else
			{
				// A missing plan is only logged, and the engine still starts and is waited on with
				// nothing queued here.
				logger.fatal(new FatalLogMessage("Could not retrieve plan {0}", planToExecuteID));
			}
			engine.start();
			// The pauser may not exist yet when start returns, so this polls once per second with
			// no upper bound.
			while(engine.getPauser() == null)
				Thread.sleep(1000);
			SubprocessControlImpl controller = new SubprocessControlImpl(engine.getPauser(), engine);
			// Registering the controller gives the executor its handle to pause, resume or abort
			// this engine or to get its monitor.
			executorControl.setSubprocessControl(engineNum, controller);
			engine.waitForFinished(0);
			// A compare's results are read from this process until the front ends let them go
			if (controller.handedOutInfo instanceof RemoteBackupItemDirectoryImpl)
				((RemoteBackupItemDirectoryImpl)controller.handedOutInfo).waitUntilUnreferenced();
		}
		catch (Throwable t)
		{
			logger.fatal(new FatalLogMessage("Caught unexpected exception"), t);
			// The return still runs the finally block, so the process exits with status 0 even
			// after a fatal error.
			return;
		}
		finally
		{
			System.exit(0);
		}
    }

    public void setupExecutorControl(Properties properties) throws RemoteException, NotBoundException
    {
        // The registry port defaults to 2002 when the property is absent; a non-numeric value
        // throws NumberFormatException.
        int registryPort = Integer.parseInt(properties.getProperty("com.qualatia.indelible.client.RegistryPort", "2002"));
        Registry saslRMIRegistry = LocateRegistry.getRegistry("127.0.0.1", registryPort);
        String hostPrefix = "//127.0.0.1:"+registryPort;

        // The lookup name repeats the registry host and port in front of the interface's class
        // name.
        executorControl = (ExecutorControl)saslRMIRegistry.lookup(hostPrefix+"/"+"com.qualatia.indelible.client.executor.ExecutorControl");
    }
    
	private void configureLogging()
	{
		Properties loggingProperties = new Properties();
		loggingProperties.putAll(executorProperties);
		// An optional executorLoggingOptions.properties in the preferences directory is merged
		// last, so its keys override same-named preferences.
		File additionalLoggingConfigFile = new File(executorProperties.getProperty("com.qualatia.indelible.preferencesDir"), "executorLoggingOptions.properties");
		Exception savedException = null;
		try
		{
			if (additionalLoggingConfigFile.exists())
			{
				Properties additionalLoggingProperties = new Properties(); 
				FileInputStream additionalLoggingInStream = new FileInputStream(additionalLoggingConfigFile);
				additionalLoggingProperties.load(additionalLoggingInStream);
				loggingProperties.putAll(additionalLoggingProperties);
			}
		}
		catch (Exception e)
		{
			// A read error is kept until the logger exists and is logged once configuration is
			// done.
			savedException = e;
		}

		PropertyConfigurator.configure(loggingProperties);
        logger = Logger.getLogger(SubprocessExecutionEngine.class);
        // A console appender with timestamp, level and thread is added to the root logger on top
        // of whatever the properties configure.
        Logger.getRootLogger().addAppender(new ConsoleAppender(
        		   new PatternLayout("%d %-5p [%t]: %m%n")));
        if (savedException != null)
        {
        	logger.error(new ErrorLogMessage("Caught exception reading loggingOptions.properties file"), savedException);
        }
	}
}
