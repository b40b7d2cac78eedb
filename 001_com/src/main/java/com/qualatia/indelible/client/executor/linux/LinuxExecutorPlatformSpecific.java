/*
 * Sets up the executor's Linux side. platformInit fills unset preferences, installs the Linux
 * security manager, then opens a loopback-only TCP RMI registry and, after clearing stale .rmi
 * files, an AF_UNIX registry in the socket directory. bindToDefaultRegistry puts each object in
 * both registries, so it relies on platformInit having run. The class also creates the Linux
 * execution engine, puts the security server on an ephemeral loopback port and starts the GUI
 * through runuser. Fast start is refused, and completion notices are only logged: at warn level
 * when the run had problems, at info level otherwise.
 */
package com.qualatia.indelible.client.executor.linux;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.executor.EventExecutionInitiator;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.ExecutorPlatformSpecific;
import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.client.logging.BackupCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.BackupCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.CompletedMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.SynchronizationCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.SynchronizationCompletedWithErrorsMessage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.FastStartManager;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.indeliblefs.datamover.DataMoverSource;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationFirehoseServer;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServerCore;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;

import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.rmi.AFUNIXNaming;

/**
 * Linux support of the executor. Its remote objects are served over AF_UNIX sockets in
 * <localSocketDir>/executor (registry port 100001, socket files <port>.rmi), where callers are
 * known by their credentials; ExecutorControl is also bound in a TCP registry on 127.0.0.1 at
 * RegistryPort, named //127.0.0.1:<port>/<name>, for the command line and the subprocesses.
 */
public class LinuxExecutorPlatformSpecific extends ExecutorPlatformSpecific
{
	public static final int kAFUnixRegistryPort = 100001;
	public static final String kExecutorSocketDirName = "executor";
	/**
	 * Both fields are set by platformInit and read by bindToDefaultRegistry; before platformInit
	 * they are null and 0.
	 */
	private Registry tcpRegistry;
	private int tcpRegistryPort;

	public LinuxExecutorPlatformSpecific()
	{
		super();
	}

	/**
	 * Settings the executor reads without a default of its own.
	 */
	static void setDefaultPreferences(MonitoredProperties properties)
	{
		// Each row is a property name and its default value.
		String [][] defaults = {
				{"com.qualatia.indelible.client.PurgeLogFilesAutomatically", "Y"},
				{"com.qualatia.indelible.client.DaysToRetainLogFiles", "14"},
				{"com.qualatia.indelible.client.CheckForUpdatesAtLaunch", "N"},
				{"com.qualatia.indelible.client.SetDefaultDestination", "Y"},
				{"com.qualatia.indelible.client.sendEmailNotifications", "N"},
				{"com.qualatia.indelible.client.sendEmailNotificationsWhenBackupStarts", "N"},
				{"com.qualatia.indelible.client.sendEmailNotificationsFinishedCondition", "Always"},
				{"com.qualatia.indelible.client.useNotificationCenter", "Y"},
				{"com.qualatia.indelible.client.doTestBurns", "N"},
				{"com.qualatia.indelible.client.debugSubProcess", "N"},
				{"com.qualatia.indelible.client.overlapScanningAndCopying", "Y"},
				{"com.qualatia.indelible.enableDeleteDuringRestore", "N"},
		};
		for (String [] curDefault:defaults)
		{
			// A name that already has any value keeps it, so calling this again changes nothing.
			if (properties.getProperty(curDefault[0]) == null)
				properties.setProperty(curDefault[0], curDefault[1]);
		}
	}

	public static File getExecutorSocketDir(MonitoredProperties properties)
	{
		// If the socket directory preference is unset, File treats the parent as absent and the
		// result is the relative path "executor", resolved against the working directory.
		return new File(properties.getProperty(IndelibleClientPreferences.kLocalSocketDirPropertyName), kExecutorSocketDirName);
	}

	@Override
	protected void platformInit() throws RemoteException
	{
		MonitoredProperties properties = IndelibleClientPreferences.getProperties();
		// Defaults are filled before anything below reads the preferences.
		setDefaultPreferences(properties);
		ExecutorSecurityManager.initExecutorSecurityManager(new LinuxExecutorSecurityManager());

		// The TCP registry first: if another executor runs, this fails before its sockets are touched
		tcpRegistryPort = Integer.parseInt(properties.getProperty(IndelibleClientPreferences.kRegistryPortPropertyName, "7057"));
		// The client socket factory is null, so clients use RMI's default sockets. Only the server
		// side is bound to the loopback address.
		tcpRegistry = LocateRegistry.createRegistry(tcpRegistryPort, null, new LoopbackServerSocketFactory());
		logger.info(new InfoLogMessage("Registry listening on 127.0.0.1:{0}", Integer.toString(tcpRegistryPort)));

		File socketDir = getExecutorSocketDir(properties);
		// A directory that exists is reused. A failed mkdirs is reported as a RemoteException, the
		// one checked exception platformInit declares.
		if (!socketDir.isDirectory() && !socketDir.mkdirs())
			throw new RemoteException("Could not create socket directory "+socketDir);
		// Read and execute are granted to all users (ownerOnly is false), so other users'
		// processes can list and enter the directory to reach the sockets. Write permission is
		// left as it is.
		socketDir.setReadable(true, false);
		socketDir.setExecutable(true, false);
		// listFiles returns null when the path is not a readable directory; the cleanup is then
		// skipped. Delete failures are ignored.
		File [] oldSockets = socketDir.listFiles();
		if (oldSockets != null)
		{
			for (File oldSocket:oldSockets)
			{
				// Only files ending in .rmi are removed, because the socket files are named
				// <port>.rmi; anything else in the directory stays.
				if (oldSocket.getName().endsWith(".rmi"))
					oldSocket.delete();
			}
		}
		AFUNIXNaming naming = AFUNIXNaming.getInstance(socketDir, kAFUnixRegistryPort);
		defaultRegistry = naming.createRegistry();
		// The same naming object supplies both factories, so remote objects exported later through
		// IndelibleUnicastRemoteObject listen on AF_UNIX sockets in this same directory.
		IndelibleUnicastRemoteObject.setSocketFactories(naming.getSocketFactory(), naming.getSocketFactory());
		logger.info(new InfoLogMessage("Registry listening in {0}", socketDir));
	}

	/**
	 * Binds in the AF_UNIX registry under name, and in the TCP registry under
	 * //127.0.0.1:<port>/name, the name the TCP clients look up.
	 */
	@Override
	protected void bindToDefaultRegistry(String name, Remote remoteObject) throws RemoteException, AlreadyBoundException
	{
		// If the name is already bound in the AF_UNIX registry, AlreadyBoundException is thrown
		// here and the TCP binding is not made. rebind, by contrast, silently replaces an existing
		// TCP binding.
		super.bindToDefaultRegistry(name, remoteObject);
		tcpRegistry.rebind("//127.0.0.1:"+tcpRegistryPort+"/"+name, remoteObject);
	}

	static class LoopbackServerSocketFactory implements RMIServerSocketFactory
	{
		/**
		 * Every instance compares equal and shares one hash code, so RMI treats all of them as the
		 * same server socket factory.
		 */
		public ServerSocket createServerSocket(int port) throws IOException
		{
			// The backlog is 50, and the socket is bound to the loopback address, so the registry
			// cannot be reached from other hosts.
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object checkObject)
		{
			return checkObject instanceof LoopbackServerSocketFactory;
		}

		@Override
		public int hashCode()
		{
			return LoopbackServerSocketFactory.class.hashCode();
		}
	}

	/**
	 * The security server listens on an ephemeral TCP port of 127.0.0.1, which the subprocesses
	 * get on their command line.
	 */
	@Override
	protected void setLocalEntityAuthenticationServerCore(EntityAuthenticationServerCore authenticationServerCore) throws IOException
	{
		// Port 0 lets the operating system pick a free port.
		localEntityAuthenticationServer = new EntityAuthenticationFirehoseServer(authenticationServerCore,
				new InetSocketAddress[]{new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)});
	}

	@Override
	public ExecutionEngine createExecutionEngine(ExecutionPlanStorageIF executionPlanStorage, ExecutorControl parentExecutorControl)
	{
		return new LinuxExecutionEngine(executionPlanStorage, parentExecutorControl);
	}

	@Override
	public FastStartManager createFastStartManager(EventExecutionInitiator eventExecutionInitiator) throws FeatureNotSupportedException
	{
		throw new FeatureNotSupportedException("Fast start is not available on Linux");
	}

	/**
	 * Starts the GUI given by getGUIAppPath as launchUser (runuser), in the user's graphical
	 * session. Returns false if there is no GUI to start.
	 */
	@Override
	public boolean launchGUI(User launchUser)
	{
		String guiAppPath = getGUIAppPath();
		// getGUIAppPath returns an empty string, not null, when it finds no GUI, so the length
		// check is the one that normally applies. A path that exists but is not executable also
		// returns false.
		if (launchUser == null || guiAppPath == null || guiAppPath.length() == 0 || !new File(guiAppPath).canExecute())
			return false;
		try
		{
			// The "--" ends runuser's own options, so the GUI path is never read as an option.
			ProcessBuilder builder = new ProcessBuilder("runuser", "-u", launchUser.getUserName(), "--", guiAppPath);
			builder.directory(launchUser.getHomeDirectory());
			builder.redirectErrorStream(true);
			// Standard error is merged into the discarded output so the child never blocks on a
			// full pipe. The process is not waited on, so true only means it started.
			builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			builder.start();
			return true;
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not launch {0} for {1}", guiAppPath, launchUser.getUserName()), e);
			return false;
		}
	}

	@Override
	public String getRMIHostPrefix()
	{
		return "";
	}

	/**
	 * The guiAppPath preference, or else <app dir>/bin/<GUI app name> if present.
	 */
	@Override
	public String getGUIAppPath()
	{
		String guiAppPath = IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kGUIAppPathPropertyName, "");
		// A configured path is returned without checking it; launchGUI checks that it is
		// executable.
		if (guiAppPath.length() > 0)
			return guiAppPath;
		// For example, with an app path of /opt/app/lib this looks for /opt/app/lib/bin/<GUI app
		// name>.
		File defaultGUIApp = new File(new File(getAppPath(), "bin"), VendorProperties.getGUIAppName());
		if (defaultGUIApp.canExecute())
			return defaultGUIApp.getAbsolutePath();
		return "";
	}

	/**
	 * The directory holding the program's classes or jar.
	 */
	@Override
	protected String getAppPath()
	{
		try
		{
			File codeLocation = new File(LinuxExecutorPlatformSpecific.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar file yields its parent directory (/opt/app/lib/app.jar gives /opt/app/lib),
			// while a class directory is returned as it is.
			return codeLocation.isFile() ? codeLocation.getParentFile().getAbsolutePath() : codeLocation.getAbsolutePath();
		}
		catch (URISyntaxException e)
		{
			// A code location that is not a valid URI falls back to the absolute working
			// directory.
			return new File(".").getAbsolutePath();
		}
	}

	@Override
	public DestinationType[] getSupportedDestinationTypes()
	{
		return new DestinationType[]{DestinationType.kVolumeDestination, DestinationType.kCDDVDDestination};
	}

	@Override
	public void setupExecutorDataMover() throws IOException
	{
		File dataMoverSocket = new File(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kDataMoverSocketDir));
		// No TCP addresses are passed, only the AF_UNIX socket at the data mover path.
		DataMoverSource.init(ObjectStorage.getOIDFactory(), new InetSocketAddress[0], new AFUNIXSocketAddress(dataMoverSocket));
	}

	@Override
	public SMTPMailAccount[] getMailAccountsForUser(User aUser)
	{
		try
		{
			return SystemInfo.getSystemInfo().getMailAccountsForUser(aUser);
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Could not read the mail accounts of {0}", aUser.getUserName()), e);
			// Callers get an empty array rather than an exception, so a notification step simply
			// finds no accounts.
			return new SMTPMailAccount[0];
		}
	}

	/**
	 * Completion notices go to the executor's log, which the GUI shows.
	 */
	private void logCompletion(CompletedMessage completedMessage, boolean hadProblems)
	{
		// hadProblems chooses only the log level; the message text is the same in both cases.
		if (hadProblems)
			logger.warn(new WarnLogMessage("Notification: {0}", completedMessage.toString()));
		else
			logger.info(new InfoLogMessage("Notification: {0}", completedMessage.toString()));
	}

	@Override
	protected void showBackupCompletedSuccessfullyNotification(BackupCompletedSuccessfullyMessage message)
	{
		logCompletion(message, false);
	}

	@Override
	protected void showBackupStoppedNotification(BackupCompletedWithErrorsMessage message)
	{
		// A stopped backup counts as a problem and is logged at warn level, like a backup with
		// errors.
		logCompletion(message, true);
	}

	@Override
	protected void showSynchronizationCompletedWithErrorsNotification(SynchronizationCompletedWithErrorsMessage message)
	{
		logCompletion(message, true);
	}

	@Override
	protected void showSynchronizationCompletedSuccessfullyNotification(SynchronizationCompletedSuccessfullyMessage message)
	{
		logCompletion(message, false);
	}

	@Override
	protected void showRestoreCompletedWithErrorsNotification(RestoreCompletedWithErrorsMessage message)
	{
		logCompletion(message, true);
	}

	@Override
	protected void showRestoreCompletedSuccessfullyNotification(RestoreCompletedSuccessfullyMessage message)
	{
		logCompletion(message, false);
	}

	@Override
	protected void showBackupCompletedWithErrorsNotification(BackupCompletedWithErrorsMessage message)
	{
		logCompletion(message, true);
	}
}
