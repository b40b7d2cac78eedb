/*
 * Runs as a standalone backup server process whose constructor does all of the work in a fixed
 * order. It loads preferences and logging, registers crypto and SASL providers, and opens remote
 * object storage. It then authenticates against the security server with the user's keystore,
 * initialises the data mover, switches to the run-as user, registers itself with the executor's
 * ExecutorControl and blocks in waitForFinish. The executor later calls getBackupServer, which
 * wraps each destination's server with this manager's authentication and makes this object its
 * manager. serverFinished then wakes the blocked constructor, which always ends with
 * System.exit(0), so it never returns to its caller.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.AFUNIXClientSocketAsUserFactory;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.logging.RemoteLoggerGroup;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.client.objectstorage.RemoteObjectStorage;
import com.qualatia.indelible.indeliblefs.datamover.DataMoverReceiver;
import com.qualatia.indelible.indeliblefs.datamover.DataMoverSource;
import com.qualatia.indelible.indeliblefs.security.AuthenticationFailureException;
import com.qualatia.indelible.indeliblefs.security.EntityAuthentication;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationClient;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServer;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.DeferredEventProcessor;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.OSType;
import com.qualatia.util.ProcessorType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import cryptix.sasl.ClientFactory;
import cryptix.sasl.ServerFactory;
import cryptix.sasl.security.Sasl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.net.SocketAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.rmi.AFUNIXNaming;

/**
 * Extending UnicastRemoteObject exports the instance for RMI as soon as the superclass constructor
 * runs, before any of the setup below.
 */
public class BackupServerManagerImpl extends UnicastRemoteObject implements BackupServerManager {
	private static final long serialVersionUID = 3848318151909905372L;
	/**
	 * Kept only so getServerPlanID can hand it back to remote callers.
	 */
	private String serverPlanID;
	MonitoredProperties backupServerProperties;
	ExecutionPlanStorageIF eps;
	OperationSetStorage oss;
	Logger logger;
	/**
	 * Set true just before setup and cleared only in serverFinished; waitForFinish blocks while it
	 * is true, and both sides run under this object's monitor.
	 */
	boolean keepRunning;
	/**
	 * Read and changed only inside the synchronized serverFinished; when it is empty there, the
	 * manager finishes.
	 */
	ArrayList<BackupServer>runningServers = new ArrayList<BackupServer>();
	/**
	 * Obtained from the security server in the constructor and handed to every
	 * RemoteBackupServerImpl that getBackupServer creates.
	 */
	EntityAuthentication ourEntityAuthentication;
	RemoteBackupServerImpl backupServer;
	
	public BackupServerManagerImpl(String serverPlanID, int engineNum, int logPort,
			int executorLogPort, User runAsUser, InetSocketAddress securityServerAddr) throws RemoteException
	{
		this.serverPlanID = serverPlanID;
		try {
			// The callback treats every caller as the dispatch thread, so preferences code runs
			// inline; a request to defer events throws InternalError instead of queueing them.
			IndelibleClientPreferences.initPreferences(new CheckCorrectDispatchThread(){

				public void fireEventsOnDispatchThread(
						DeferredEventProcessor processor) {
					throw new InternalError("Should not be called");
				}

				public boolean isEventDispatchThread() {
					return true;
				}});
			// Read before configureLogging, because logging is configured from these same
			// properties.
			backupServerProperties = IndelibleClientPreferences.getProperties();
			
			configureLogging();
		}
		catch (Throwable t)
		{
			// Failures in preferences or logging setup are only printed, and construction goes on
			// to the steps below.
			t.printStackTrace();
		}
		try {
			// A logPort of zero or less skips forwarding; otherwise only the
			// executionEngine.ExecutionPlan logger is also sent to a socket on localhost.
			if (logPort > 0)
			{
				SocketAppender newAppender = new SocketAppender("localhost", logPort);
				Logger curLogger = Logger.getLogger("executionEngine.ExecutionPlan");
				curLogger.addAppender(newAppender);
			}
			// Names the callback handler class for cryptix SASL over RMI; it and the providers are
			// set up before any authenticated connection is made.
			System.setProperty("cryptix.sasl.rmi.callback.handler", 
				"com.qualatia.indelible.client.LocalSecurityServerSASLCBH");
			Security.addProvider(new BouncyCastleProvider());
			Sasl.setSaslServerFactory(new ServerFactory());
			Sasl.setSaslClientFactory(new ClientFactory());
			// Storage must be initialised before the storage getters and getOIDFactory calls that
			// follow.
			RemoteObjectStorage.initStorage(backupServerProperties);
			eps = RemoteObjectStorage.getExecutionPlanStorage();
			oss = RemoteObjectStorage.getOperationSetStorage();
			
			// The keystore lives in the run-as user's preferences directory; a missing directory
			// or keystore throws IOException, which the outer catch logs as fatal before the
			// process exits.
			ClientFile userPreferencesDirCF = SystemInfo.getSystemInfo().getClientFileForFile(SystemInfo.getSystemInfo().getPreferencesDirectoryForUser(runAsUser));
			if (userPreferencesDirCF == null)
				throw new IOException("Could not find user preferences directory "+SystemInfo.getSystemInfo().getPreferencesDirectoryForUser(runAsUser)+" for user "+runAsUser.getUserName());
			ClientFile userCertFile = userPreferencesDirCF.getChild("com.qualatia.indelible.userKeyStore");
			if (!userCertFile.exists())
				throw new IOException("Could not find security keystore "+userCertFile.toString()+" for user "+runAsUser.getUserName());
			// Becomes true only after the client is initialised, connected and holds an
			// authentication for that server; each listed exception is logged and leaves it false,
			// which leads to the AbortedException below.
			boolean securityClientSetup = false;
			try {
				EntityAuthenticationClient.initializeEntityAuthenticationClient(userCertFile, RemoteObjectStorage.getOIDFactory(), IndelibleClientPreferences.getProperties());
				EntityAuthenticationServer useServer = EntityAuthenticationClient.connectToServer(securityServerAddr);
				ourEntityAuthentication = EntityAuthenticationClient.getEntityAuthenticationClient().getAuthenticationForServer(useServer.getEntityID());
				securityClientSetup = true;
			} catch (UnrecoverableKeyException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (InvalidKeyException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (KeyStoreException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (NoSuchAlgorithmException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (CertificateException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IllegalStateException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (NoSuchProviderException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (SignatureException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (AuthenticationFailureException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			
			if (!securityClientSetup)
				throw new AbortedException("Could not setup security client");
			
			DataMoverReceiver.init(ObjectStorage.getOIDFactory());
			// On Windows the data mover source gets no local socket address; elsewhere it uses a
			// Unix domain socket at a fixed path.
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				DataMoverSource.init(ObjectStorage.getOIDFactory(), new InetSocketAddress[0], null);
			else
				DataMoverSource.init(ObjectStorage.getOIDFactory(), new InetSocketAddress[0], new AFUNIXSocketAddress(new File("/tmp/indelible-backup-server")));
			
			keepRunning = true;
			
			// Security tokens are set first on Windows only, and the finally block reverts with
			// RevertToSelf on the same platform.
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser(runAsUser);
			
			// Registration happens after the user switch, so the manager and the servers it hands
			// out run as that user.
			setupBackupServer(backupServerProperties);
			waitForFinish();
		} catch (Throwable t) {
			logger.fatal(new FatalLogMessage("Caught unexpected exception"), t);
		} finally {	
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();

			// Exits with status 0 on success and after a fatal error alike.
			System.exit(0);
		}
	}


	public static void main(String[] args) {
	}

	/**
	 * Finds the executor's ExecutorControl through a local RMI registry and registers this manager
	 * with it. The test groups as (Mac OS X and not PowerPC) or Linux, since && binds tighter than
	 * ||: Linux gives true, Mac on PowerPC false, Windows false.
	 */
	public void setupBackupServer(Properties properties) throws RemoteException, NotBoundException, AlreadyBoundException
	{
		boolean useAFUnix = (SystemInfo.getSystemInfo().getOSType() == OSType.kMacOSX 
							&& SystemInfo.getSystemInfo().getProcessorType() != ProcessorType.kPowerPC
							|| SystemInfo.getSystemInfo().getOSType() == OSType.kLinux);
		ExecutorControl executorControl;
		if (useAFUnix)
		{
			String socketsDir = properties.getProperty("com.qualatia.indelible.client.localSocketDir");
			// Client sockets live in an "executor" subdirectory of the configured local socket
			// directory, which is created when absent.
			File executorSocketsDir = new File(new File(socketsDir), "executor");
			if (!executorSocketsDir.exists())
				executorSocketsDir.mkdirs();
			AFUNIXClientSocketAsUserFactory clientFactory = new AFUNIXClientSocketAsUserFactory(100001, executorSocketsDir, null, null, null);
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", 100001, clientFactory);
			executorControl = (ExecutorControl)registry.lookup("com.qualatia.indelible.client.executor.ExecutorControl");
		}
		else
		{
			int registryPort = Integer.parseInt(properties.getProperty("com.qualatia.indelible.client.RegistryPort", "2002"));
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", registryPort);
			String hostPrefix = "//"+"127.0.0.1:"+registryPort;
	
			executorControl = (ExecutorControl)registry.lookup(hostPrefix+"/com.qualatia.indelible.client.executor.ExecutorControl");
		}
		// Passing this remote object lets the executor call back into getBackupServer and
		// getServerPlanID.
		executorControl.addBackupServerManager(this);
	}
	
	/**
	 * Builds the log4j configuration from the backup server properties, overlaid with
	 * executorLoggingOptions.properties from the preferences directory, so keys in that file win
	 * on duplicates. A read error is kept and logged only after configure, because the logger does
	 * not exist until then. A console appender is then added to the root logger on top of whatever
	 * the configuration defines.
	 */
	private void configureLogging() {
		Properties loggingProperties = new Properties();
		loggingProperties.putAll(backupServerProperties);
		File additionalLoggingConfigFile = new File(backupServerProperties.getProperty("com.qualatia.indelible.preferencesDir"), "executorLoggingOptions.properties");
		Exception savedException = null;
		try {
			if (additionalLoggingConfigFile.exists())
			{
				Properties additionalLoggingProperties = new Properties();
				FileInputStream additionalLoggingInStream = new FileInputStream(additionalLoggingConfigFile);
				additionalLoggingProperties.load(additionalLoggingInStream);
				loggingProperties.putAll(additionalLoggingProperties);
			}
		} catch (Exception e) {
			savedException = e;
		}
		PropertyConfigurator.configure(loggingProperties);
		logger = Logger.getLogger(BackupServerManagerImpl.class);
		Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%d %-5p [%t]: %m%n")));
		if (savedException != null)
			logger.error(new ErrorLogMessage("Caught exception reading loggingOptions.properties file"), savedException);
	}


	@Override
	public RemoteBackupServer getBackupServer(BackupDest destination, Date versionTime, int incrementalLevel, 
			RemoteLoggerGroup<BackupLoggerPhases>loggerGroup, boolean readOnly) throws RemoteException, IOException, KeysDontMatchException 
	{
		// The destination builds the local server; it must also implement InternalBackupServer for
		// the cast, so that it can report back through serverFinished.
		BackupServer localBackupServer = destination.getBackupServer(versionTime, incrementalLevel, loggerGroup, readOnly);
		((InternalBackupServer)localBackupServer).setManager(this);
		// The local server is wrapped together with the entity authentication from the constructor
		// before being returned over RMI.
		RemoteBackupServer returnServer = new RemoteBackupServerImpl(localBackupServer, ourEntityAuthentication);
		return (RemoteBackupServer) returnServer;
	}

	/**
	 * Loops until keepRunning is false; an interrupt is logged and the wait resumes, so only
	 * serverFinished ends it.
	 */
	public synchronized void  waitForFinish()
	{
		while(keepRunning)
			try {
				wait();
			} catch (InterruptedException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
	}
	
	/**
	 * Removes the server and, once the list is empty, clears keepRunning and wakes waitForFinish.
	 * This also happens when the server was not in the list but the list is already empty.
	 */
	public synchronized void serverFinished(BackupServer finishedServer)
	{
		runningServers.remove(finishedServer);
		if (runningServers.size() == 0)
		{
			keepRunning = false;
			notifyAll();
		}
	}


	@Override
	public String getServerPlanID() throws RemoteException {
		return serverPlanID;
	}
}
