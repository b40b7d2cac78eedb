/*
 * Base for per-OS executor services. getPlatformSpecific picks the Windows, Mac OS X or Linux
 * subclass from SystemInfo's OS type, creates it once through its public no-argument constructor
 * and caches it. Subclasses supply engine and fast-start creation, GUI launch, the RMI host
 * prefix, destination types, mail accounts and the outcome notification hooks. The shared
 * sendUserNotification routes each CompletedMessage to the hooks matching its runtime type.
 * defaultRegistry is never assigned here, so a subclass must set it before bindToDefaultRegistry
 * is called, otherwise that call throws NullPointerException.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.logging.BackupCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.BackupCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.CompletedMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.SynchronizationCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.SynchronizationCompletedWithErrorsMessage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.objectstorage.FastStartManager;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationFirehoseServer;
import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServerCore;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;

import org.apache.log4j.Logger;

public abstract class ExecutorPlatformSpecific
{
	private static ExecutorPlatformSpecific myPlatformSpecific;

	/**
	 * Synchronized, so concurrent first calls build only one instance.
	 */
	public synchronized static ExecutorPlatformSpecific getPlatformSpecific()
	{
		String className = null;
		Logger logger = Logger.getLogger(SystemInfo.class);
		if (myPlatformSpecific == null)
		{
			// The three checks are independent. If none matches, className stays null,
			// Class.forName throws, and the catch below turns that into an InternalError.
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				className = "com.qualatia.indelible.client.executor.windows.WindowsExecutorPlatformSpecific";
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kMacOSX)
				className = "com.qualatia.indelible.client.executor.macosx.MacOSXExecutorPlatformSpecific";
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kLinux)
				className = "com.qualatia.indelible.client.executor.linux.LinuxExecutorPlatformSpecific";
			try
			{
				Class<?> systemInfoClass = Class.forName(className);
				Class<?>[] constructorArgClasses = new Class[0];
				// getConstructor finds only public constructors, so each subclass needs a public
				// no-argument one.
				Constructor<?> systemInfoConstructor = systemInfoClass.getConstructor(constructorArgClasses);
				Object[] constructorArgs = new Object[0];
				myPlatformSpecific = (ExecutorPlatformSpecific)systemInfoConstructor.newInstance(constructorArgs);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				logger.error(new ErrorLogMessage("Caught exception creating SystemInfo"), e);
				// InternalError is an Error, so callers that catch only Exception will not catch
				// it.
				throw new InternalError("Caught exception creating SystemInfo");
			}
		}
		if (myPlatformSpecific == null)
			throw new InternalError("System type is unknown");

		return myPlatformSpecific;
	}
	
	protected abstract void platformInit() throws RemoteException;
	
	protected Logger logger; 
	public ExecutorPlatformSpecific()
	{
		// Uses getClass(), so log entries carry the concrete subclass name.
		logger = Logger.getLogger(getClass());
	}

	protected Registry defaultRegistry;
	/**
	 * Not assigned in this class; it stays null until a subclass sets it.
	 */
	protected EntityAuthenticationFirehoseServer localEntityAuthenticationServer;
    public EntityAuthenticationFirehoseServer getLocalEntityAuthenticationServer()
	{
		return localEntityAuthenticationServer;
	}
	
	
	
	protected abstract void setLocalEntityAuthenticationServerCore(EntityAuthenticationServerCore authenticationServerCore) throws IOException;

	public abstract ExecutionEngine createExecutionEngine(ExecutionPlanStorageIF executionPlanStorage,
			ExecutorControl parentExecutorControl);

	public abstract FastStartManager createFastStartManager(
			EventExecutionInitiator eventExecutionInitiator) throws FeatureNotSupportedException;

	public abstract boolean launchGUI(User launchUser);
	
	public abstract String getRMIHostPrefix();

	protected void bindToDefaultRegistry(String name, Remote remoteObject) throws RemoteException, AlreadyBoundException
	{
		defaultRegistry.bind(name, remoteObject);
	}
	public Registry getDefaultRegistry()
	{
		return defaultRegistry;
	}

	public abstract  String getGUIAppPath();

	public abstract DestinationType[] getSupportedDestinationTypes();

	public abstract void setupExecutorDataMover() throws IOException;

	public abstract SMTPMailAccount [] getMailAccountsForUser(User aUser);
	
	protected abstract void showBackupCompletedSuccessfullyNotification(BackupCompletedSuccessfullyMessage backupCompletedSuccessfullyMessage);

	protected abstract void showBackupStoppedNotification(BackupCompletedWithErrorsMessage backupCompletedWithErrorsMessage);

	protected abstract void showSynchronizationCompletedWithErrorsNotification(
			SynchronizationCompletedWithErrorsMessage synchronizationCompletedWithErrorsMessage);

	protected abstract void showSynchronizationCompletedSuccessfullyNotification(
			SynchronizationCompletedSuccessfullyMessage synchronizationCompletedSuccessfullyMessage);

	protected abstract void showRestoreCompletedWithErrorsNotification(
			RestoreCompletedWithErrorsMessage restoreCompletedWithErrorsMessage);

	protected abstract void showRestoreCompletedSuccessfullyNotification(
			RestoreCompletedSuccessfullyMessage restoreCompletedSuccessfullyMessage);

	protected abstract void showBackupCompletedWithErrorsNotification(
			BackupCompletedWithErrorsMessage backupCompletedWithErrorsMessage);
	
	protected abstract String getAppPath();

	/**
	 * The checks are separate ifs, not else-ifs, so a message that is an instance of several of
	 * these types triggers each matching hook; a message matching none does nothing.
	 */
	public void sendUserNotification(CompletedMessage completedMessage)
	{
		if (completedMessage instanceof BackupCompletedSuccessfullyMessage)
		{
			showBackupCompletedSuccessfullyNotification((BackupCompletedSuccessfullyMessage)completedMessage);
		}
		if (completedMessage instanceof BackupCompletedWithErrorsMessage)
		{
			BackupCompletedWithErrorsMessage backupCompletedWithErrorsMessage = (BackupCompletedWithErrorsMessage)completedMessage;
			// Examples: 0 errors and aborted shows the stopped notification; 3 errors and aborted,
			// or 0 errors and not aborted, shows the completed-with-errors notification.
			if (backupCompletedWithErrorsMessage.getNumberOfErrors() <= 0 && backupCompletedWithErrorsMessage.wasAborted())
				showBackupStoppedNotification(backupCompletedWithErrorsMessage);
			else
				showBackupCompletedWithErrorsNotification(backupCompletedWithErrorsMessage);
		}
		if (completedMessage instanceof RestoreCompletedSuccessfullyMessage)
		{
			showRestoreCompletedSuccessfullyNotification((RestoreCompletedSuccessfullyMessage)completedMessage);
		}
		if (completedMessage instanceof RestoreCompletedWithErrorsMessage)
		{
			showRestoreCompletedWithErrorsNotification((RestoreCompletedWithErrorsMessage)completedMessage);
		}
		if (completedMessage instanceof SynchronizationCompletedSuccessfullyMessage)
		{
			showSynchronizationCompletedSuccessfullyNotification((SynchronizationCompletedSuccessfullyMessage)completedMessage);
		}
		if (completedMessage instanceof SynchronizationCompletedWithErrorsMessage)
		{
			showSynchronizationCompletedWithErrorsNotification((SynchronizationCompletedWithErrorsMessage)completedMessage);
		}
	}
	

}
