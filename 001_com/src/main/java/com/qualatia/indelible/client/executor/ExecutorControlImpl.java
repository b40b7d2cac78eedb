/*
 * Serves the executor's remote control interface by forwarding to the Executor, to the shared
 * ExecutorStatus (engine 0 for pause, resume, abort and the plan name), to the storages of
 * ObjectStorage, and to the file-system client and the cloud service. Registration goes through a
 * RegistrationState built over the client preferences. After a trial request or a registration,
 * the preferences are stored and threads waiting on the executor are woken. Calls about the
 * executing plan ask the engine's subprocess control when one is set. Otherwise they read the
 * engine's own plan, whose running action is found from the count of its statuses.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.BackupExecutionAction;
import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.client.SynchronizationExecutionAction;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.IndelibleLoggerFactory;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageImpl;
import com.qualatia.indelible.client.objectstorage.IndelibleRuleSetStorage;
import com.qualatia.indelible.client.objectstorage.InventoryStorage;
import com.qualatia.indelible.client.objectstorage.MediaSetStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.client.objectstorage.QueueStorage;
import com.qualatia.indelible.client.objectstorage.RemoteFileOperationQueueStorage;
import com.qualatia.indelible.client.objectstorage.RemotePerformanceInfoReaderStorage;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSClient;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSServerProxy;
import com.qualatia.indelible.indeliblefs.server.IndelibleFSServerInfo;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.IndelibleFSObjectID;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.RemoteOIDSupplier;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.indelible.server.RemoteRestoreServerImpl;
import com.qualatia.indelible.server.RestoreServer;
import com.qualatia.indelible.service.IndelibleCloudService;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.IOException;
import java.net.SocketAddress;
import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

/**
 * The executor's remote control: engine status and control, registration, preferences, the
 * storages, security and the helper processes. Registration state lives in the global
 * preferences (see RegistrationState).
 */
public class ExecutorControlImpl extends ControlImplBase implements ExecutorControl
{
	private static final long serialVersionUID = 2934402116393757321L;
	private Executor executor;
	/**
	 * Built once over the live preferences, so the registration entries it uses are those that
	 * storeProperties saves.
	 */
	private RegistrationState registrationState;
	/**
	 * Created on first use by getExecutionPlanStorage and then handed to every later caller.
	 */
	private ExecutionPlanStorageImpl remoteExecutionPlanStorage;

	public ExecutorControlImpl(Executor executor) throws RemoteException
	{
		super();
		this.executor = executor;
		// executorStatus is the inherited field that all the engine calls below go through.
		executorStatus = ExecutorStatus.getExecutorStatus();
		registrationState = new RegistrationState(IndelibleClientPreferences.getProperties());
	}

	private ExecutionEngine getEngine()
	{
		return executor.getExecutionEngine();
	}

	public EngineStatus getExecutorStatus(long timeToWait)
	{
		EngineStatus [] statuses = executorStatus.getEngineStatus(timeToWait);
		// With no engine status available the executor reports itself idle; otherwise the first
		// engine's status stands for the executor.
		if (statuses == null || statuses.length == 0)
			return EngineStatus.kIdle;
		return statuses[0];
	}

	public void pauseExecutor()
	{
		// Pause, resume and abort all act on engine 0.
		executorStatus.pauseExecutionEngine(0);
	}

	public void resumeExecutor()
	{
		executorStatus.resumeExecutionEngine(0);
	}

	public void abortCurrentPlan()
	{
		executorStatus.abortExecutionEngine(0);
	}

	// Registration

	public int registrationStatus() throws RemoteException
	{
		return registrationState.getStatus();
	}

	public int daysRemainingInTrial()
	{
		return registrationState.daysRemainingInTrial();
	}

	public void requestTrial() throws IOException
	{
		// When requestTrial returns false, nothing is logged or stored.
		if (registrationState.requestTrial())
		{
			logger.warn(new WarnLogMessage("Trial period started"));
			registrationChanged();
		}
	}

	public void register(String registeredUser, String registeredCompany, String regCode) throws IOException
	{
		// The log entry and the store follow register, so an exception from register skips both.
		registrationState.register(registeredUser, registeredCompany, regCode);
		logger.warn(new WarnLogMessage("Registered to {0}", registeredUser));
		registrationChanged();
	}

	private void registrationChanged() throws IOException
	{
		// Stores first and then wakes the waiters; if the store throws, no one is woken.
		IndelibleClientPreferences.storeProperties();
		// Executor.waitForRegistration waits on the executor
		if (executor != null)
		{
			synchronized(executor)
			{
				executor.notifyAll();
			}
		}
	}

	RegistrationState getRegistrationState()
	{
		return registrationState;
	}

	public String getRegCode()
	{
		return registrationState.getRegCode();
	}

	public String getRegisteredUser()
	{
		return registrationState.getRegisteredUser();
	}

	public String getRegisteredCompany()
	{
		return registrationState.getRegisteredCompany();
	}

	// Preferences

	public void reloadPreferences() throws IOException
	{
		IndelibleClientPreferences.reloadProperties();
	}

	public Properties getPreferences()
	{
		Properties executorProperties = IndelibleClientPreferences.getProperties();
		// Returns a fresh Properties filled from stringPropertyNames, so defaults arrive as plain
		// entries and the caller cannot change the executor's own table through it.
		Properties returnProperties = new Properties();
		for (String curKey:executorProperties.stringPropertyNames())
			returnProperties.setProperty(curKey, executorProperties.getProperty(curKey));
		return returnProperties;
	}

	/**
	 * Copies the given entries into the preferences and stores them. The registration entries are
	 * only changed through requestTrial and register, so they are skipped here.
	 */
	public void updatePreferences(Properties updateProperties) throws IOException
	{
		Properties executorProperties = IndelibleClientPreferences.getProperties();
		for (String curKey:updateProperties.stringPropertyNames())
		{
			if (Arrays.asList(RegistrationState.kRegistrationPropertyNames).contains(curKey))
				continue;
			String newValue = updateProperties.getProperty(curKey);
			// Unchanged values are not set again. A key missing from the preferences compares
			// against null and is added, while a value equal to its current default is not written
			// as an entry.
			if (!newValue.equals(executorProperties.getProperty(curKey)))
				executorProperties.setProperty(curKey, newValue);
		}
		// The store runs even when nothing changed.
		IndelibleClientPreferences.storeProperties();
	}

	public BackupDest getDefaultDestination()
	{
		return executor.getDefaultDestination();
	}

	public void setDefaultDestination(BackupDest destination) throws IOException
	{
		executor.setDefaultDestination(destination);
	}

	/**
	 * The vendor's destination types (names, comma separated) that this platform serves.
	 */
	public DestinationType[] getSupportedDestinationTypes()
	{
		DestinationType [] platformTypes = ExecutorPlatformSpecific.getPlatformSpecific().getSupportedDestinationTypes();
		ArrayList<DestinationType> returnTypes = new ArrayList<DestinationType>();
		// The vendor property names the types, split on commas and spaces. The result follows the
		// vendor order, drops names the platform lacks and holds each type once. For example,
		// names B, A, B with platform types A and C give just [A].
		StringTokenizer typeTokenizer = new StringTokenizer(VendorProperties.getSupportedDestinationTypesProperty(), ", ");
		while (typeTokenizer.hasMoreTokens())
		{
			String curTypeName = typeTokenizer.nextToken();
			for (DestinationType checkType:platformTypes)
			{
				if (checkType.getName().equals(curTypeName) && !returnTypes.contains(checkType))
					returnTypes.add(checkType);
			}
		}
		return returnTypes.toArray(new DestinationType[returnTypes.size()]);
	}

	private boolean supportsDestinationType(DestinationType checkType)
	{
		// Builds the supported list anew on each call.
		return Arrays.asList(getSupportedDestinationTypes()).contains(checkType);
	}

	// Engine and executing plan

	public void setEngineStatus(int engineNum, EngineStatus newStatus)
	{
		executorStatus.setEngineStatus(engineNum, newStatus);
	}

	public void setSubprocessControl(int engineNum, SubprocessControl control)
	{
		executorStatus.setSubprocessControl(engineNum, control);
	}

	public Object getExecutingPlanInfo() throws RemoteException
	{
		// A plan run in a subprocess engine is running there
		SubprocessControl subControl = getEngine().subControl;
		if (subControl != null)
			return subControl.getExecutingPlanInfo();
		return getEngine().getExecutingPlanInfo();
	}

	public String getExecutingPlanName()
	{
		return executorStatus.getExecutingPlanName(0);
	}

	public ExecutionPlanStatus getExecutingPlanStatus() throws RemoteException
	{
		// A plan run in a subprocess engine has its status there
		SubprocessControl subControl = getEngine().subControl;
		if (subControl != null)
			return subControl.getExecutingPlanStatus();
		return getEngine().getExecutionPlanStatus();
	}

	/**
	 * The executing plan's actions run in order and each one adds a status when it finishes, so
	 * the number of statuses is the index of the running action.
	 */
	private ExecutionAction<?> getExecutingAction()
	{
		ExecutionPlan executingPlan = getEngine().getExecutingPlan();
		if (executingPlan == null)
			return null;
		ExecutionAction<?> [] actions = executingPlan.listExecutionActions();
		if (actions == null || actions.length == 0)
			return null;
		int actionNum = 0;
		ExecutionPlanStatus planStatus = executingPlan.getPlanStatus();
		if (planStatus != null && planStatus.getStatuses() != null)
			actionNum = Math.min(planStatus.getStatuses().length, actions.length - 1);
		return actions[actionNum];
	}

	@SuppressWarnings("unchecked")
	public Class<? extends ExecutionAction> getExecutingActionClass()
	{
		ExecutionAction<?> executingAction = getExecutingAction();
		if (executingAction == null)
			return null;
		// The unchecked cast only narrows getClass() to the declared return type.
		return (Class<? extends ExecutionAction>) executingAction.getClass();
	}

	public Object getExecutionActionInfo()
	{
		ExecutionAction<?> executingAction = getExecutingAction();
		if (executingAction == null)
			return null;
		return executingAction.getActionInfo();
	}

	public RemoteFileOperationQueue getExecutingQueue() throws RemoteException
	{
		ExecutionAction<?> executingAction = getExecutingAction();
		// Only a backup action has a copy queue; any other action, or none, gives null.
		if (!(executingAction instanceof BackupExecutionAction))
			return null;
		FileCopyQueue copyQueue = ((BackupExecutionAction)executingAction).getCopyQueue();
		// A queue without an OID can't be looked up in the storage, so null is returned.
		if (copyQueue == null || copyQueue.getOID() == null)
			return null;
		try
		{
			return executor.getRemoteFileOperationQueueStorage().retrieveObject(copyQueue.getOID());
		}
		catch (RemoteException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			// Other storage failures are logged and reported as no queue.
			logger.error(new ErrorLogMessage("Could not retrieve the executing queue"), e);
			return null;
		}
	}

	public ImmediateExecutionPlan[] getImmediateQueue()
	{
		return executor.getImmediateQueue();
	}

	public boolean isRunningOrQueuedForImmediate(OperationSet checkSet)
	{
		// Gathers the plans in the executor's immediate queue, in the engine's queue and the one
		// executing. It then looks for a backup or synchronization action whose set equals
		// checkSet.
		ArrayList<ExecutionPlan> checkPlans = new ArrayList<ExecutionPlan>();
		checkPlans.addAll(Arrays.asList(executor.getImmediateQueue()));
		checkPlans.addAll(Arrays.asList(getEngine().getQueue()));
		ExecutionPlan executingPlan = getEngine().getExecutingPlan();
		if (executingPlan != null)
			checkPlans.add(executingPlan);
		for (ExecutionPlan checkPlan:checkPlans)
		{
			for (ExecutionAction<?> checkAction:checkPlan.listExecutionActions())
			{
				OperationSet actionSet = null;
				if (checkAction instanceof BackupExecutionAction)
					actionSet = ((BackupExecutionAction)checkAction).getBackupSet();
				if (checkAction instanceof SynchronizationExecutionAction)
					actionSet = ((SynchronizationExecutionAction)checkAction).getSynchronizationSet();
				if (actionSet != null && actionSet.equals(checkSet))
					return true;
			}
		}
		return false;
	}

	public void shutdown()
	{
		// Runs apart so that the remote call returns before the process exits
		Thread shutdownThread = new Thread(new Runnable()
		{
			public void run()
			{
				executor.shutdown();
			}
		}, "Executor shutdown");
		shutdownThread.start();
	}

	public RemoteRestoreServer getRemoteBackupServer(BackupDest backupDest, InventoryID inventoryObjectID, boolean dumpSignature) throws IOException, KeysDontMatchException
	{
		IndelibleLogger restoreLogger = (IndelibleLogger) Logger.getLogger("com.qualatia.indelible.restoreServer", new IndelibleLoggerFactory());
		LoggerGroup<RestoreLoggerPhases> restoreLoggers = new LocalLoggerGroup<RestoreLoggerPhases>(
				new IndelibleLogger[] { restoreLogger, restoreLogger, restoreLogger, restoreLogger });
		RestoreServer restoreServer;
		// Opened as the user who asks, so what it writes in that user's destination stays theirs
		try
		{
			// The finally block reverts the impersonation whether getRestoreServer returns a
			// server, returns null or throws.
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
			// Opened read-only, with no backup set name and with contents not skipped.
			restoreServer = backupDest.getRestoreServer(null, inventoryObjectID, true, restoreLoggers, false);
		}
		catch (UserNotFoundException e)
		{
			throw new IOException("Could not find the user opening "+backupDest.getName(), e);
		}
		finally
		{
			SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
		}
		// A null server becomes an IOException naming the destination, raised after the revert.
		if (restoreServer == null)
			throw new IOException("No restore server for "+backupDest.getName());
		if (dumpSignature)
			logger.warn(new WarnLogMessage("Restore server for {0}: {1}", backupDest.getName(), restoreServer.getClass().getName()));
		return new RemoteRestoreServerImpl(restoreServer, 0);
	}

	// Storages

	public LocalSecurityServer getLocalSecurityServer()
	{
		return executor.getLocalUserSecurityServer();
	}

	public OperationSetStorage getOperationSetStorage()
	{
		return ObjectStorage.getOperationSetStorage();
	}

	public synchronized ExecutionPlanStorage getExecutionPlanStorage() throws IOException
	{
		// Synchronized so that concurrent first calls create one wrapper, not several.
		if (remoteExecutionPlanStorage == null)
			remoteExecutionPlanStorage = new ExecutionPlanStorageImpl(ObjectStorage.getExecutionPlanStorage());
		return remoteExecutionPlanStorage;
	}

	public ExecutionPlanStatusStorage getExecutionPlanStatusStorage()
	{
		return ObjectStorage.getExecutionPlanStatusStorage();
	}

	public MediaSetStorage getMediaSetStorage()
	{
		return ObjectStorage.getMediaSetStorage();
	}

	public IndelibleRuleSetStorage getRuleSetStorage()
	{
		return ObjectStorage.getRuleSetStorage();
	}

	public RemoteOIDSupplier getRemoteOIDSupplier()
	{
		return executor.getRemoteOIDSupplier();
	}

	public QueueStorage getQueueStorage()
	{
		return ObjectStorage.getQueueStorage();
	}

	public InventoryStorage getInventoryStorage()
	{
		return ObjectStorage.getInventoryStorage();
	}

	public RemoteFileOperationQueueStorage getRemoteFileOperationQueueStorage()
	{
		return executor.getRemoteFileOperationQueueStorage();
	}

	public RemotePerformanceInfoReaderStorage getPerformanceInfoReaderStorage()
	{
		return executor.getRemotePerformanceInfoReaderStorage();
	}

	// Security

	public SocketAddress getExecutorSecurityServer()
	{
		return executor.getSecurityServer();
	}

	public void addAdminUser(User adminUser) throws PermissionDeniedException, UserNotFoundException
	{
		ExecutorSecurityManager securityManager = ExecutorSecurityManager.getExecutorSecurityManager();
		// Without an executor security manager no admin can be added, and the call is refused as a
		// permission failure.
		if (securityManager == null)
			throw new PermissionDeniedException();
		securityManager.addAdminUser(adminUser);
	}

	/**
	 * password1 is the current pass phrase and password2 the new one. The destination's private
	 * key can only be re-encrypted by its key holder, which has no call for that, so after the
	 * current pass phrase is checked the change is refused.
	 */
	public void changePassword(BackupDest backupDest, char[] password1, char[] password2, String remoteUser) throws IOException, PermissionDeniedException
	{
		EncryptionKeys keys = backupDest.getEncryptionKeys();
		// A destination without encryption keys has no pass phrase to change.
		if (keys == null)
			throw new IOException(backupDest.getName()+" is not password protected");
		try
		{
			// The current pass phrase is checked before the destination kind, so a wrong phrase is
			// reported as PermissionDeniedException even for a network destination.
			if (!keys.checkPassPhrase(new PBEKeySpec(password1)))
				throw new PermissionDeniedException();
			if (!(backupDest instanceof LocalBackupDest))
				throw new IOException("Changing the pass phrase of a network destination is not supported");
			keys.changePassPhrase(new PBEKeySpec(password1), new PBEKeySpec(password2));
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Could not check the pass phrase", e);
		}
		finally
		{
			// Both pass phrase arrays are blanked whether the check passes, fails or throws.
			Arrays.fill(password1, ' ');
			Arrays.fill(password2, ' ');
		}
		backupDest.setEncryptionHint(remoteUser);	// The GUI passes the new hint here
		// The sets backing up to the destination write their keys and hint into it at every backup
		OperationSetStorage setStorage = ObjectStorage.getOperationSetStorage();
		for (OperationSetDisplayInfo curInfo:setStorage.getOperationSetsForUser())
		{
			OperationSet curSet = setStorage.retrieveOperationSet(curInfo.getID());
			// Each set holds its own destination objects. Those equal to backupDest get the new
			// keys and hint, and the set is saved back through updateOperationSet.
			if (curSet instanceof BackupSet && Arrays.asList(((BackupSet)curSet).getBackupDestinations()).contains(backupDest))
			{
				for (BackupDest curDest:((BackupSet)curSet).getBackupDestinations())
					if (curDest.equals(backupDest))
					{
						curDest.setEncryptionKeys(keys);
						curDest.setEncryptionHint(remoteUser);
					}
				setStorage.updateOperationSet(curSet);
			}
		}
		// The cast holds because non-local destinations were refused above. The info is written
		// last, after the sets are updated, and a key mismatch from writeInfo comes back as an
		// IOException.
		try
		{
			((LocalBackupDest)backupDest).writeInfo();
		}
		catch (KeysDontMatchException e)
		{
			throw new IOException(e);
		}
	}

	// Network servers and the cloud service

	public boolean indelibleServerAvailable()
	{
		// True only when server destinations are supported and the file-system client knows at
		// least one server.
		return supportsDestinationType(DestinationType.kIndelibleServerDestination) && IndelibleFSClient.getServers().length > 0;
	}

	public IndelibleFSServerInfo[] getAvailableServers() throws IOException
	{
		if (!supportsDestinationType(DestinationType.kIndelibleServerDestination))
			return new IndelibleFSServerInfo[0];
		IndelibleFSServerProxy [] servers = IndelibleFSClient.getServers();
		IndelibleFSServerInfo [] returnInfo = new IndelibleFSServerInfo[servers.length];
		for (int curServerNum = 0; curServerNum < servers.length; curServerNum++)
		{
			// One info per known server, in the order getServers returns them, with both IDs
			// parsed back from their strings.
			returnInfo[curServerNum] = new IndelibleFSServerInfo((EntityID)ObjectIDFactory.reconstituteFromString(servers[curServerNum].getServerID()),
					(EntityID)ObjectIDFactory.reconstituteFromString(servers[curServerNum].getSecurityServerID()));
		}
		return returnInfo;
	}

	private IndelibleFSServerProxy getServer(EntityID serverID) throws IOException
	{
		if (!supportsDestinationType(DestinationType.kIndelibleServerDestination))
			throw new IOException("Server destinations are not supported");
		for (IndelibleFSServerProxy checkServer:IndelibleFSClient.getServers())
		{
			// Server IDs are compared as parsed object IDs, not as strings.
			if (serverID.equals(ObjectIDFactory.reconstituteFromString(checkServer.getServerID())))
				return checkServer;
		}
		throw new IOException("Server "+serverID+" is not available");
	}

	private IndelibleVolumeDescriptor makeDescriptor(IndelibleFSServerProxy server, String [] volumeInfo) throws IOException
	{
		// volumeInfo[0] is the volume ID string and volumeInfo[1] the volume name; the server and
		// security server IDs come from the proxy.
		return new IndelibleVolumeDescriptor((IndelibleFSObjectID)ObjectIDFactory.reconstituteFromString(volumeInfo[0]),
				(EntityID)ObjectIDFactory.reconstituteFromString(server.getServerID()),
				(EntityID)ObjectIDFactory.reconstituteFromString(server.getSecurityServerID()), volumeInfo[1]);
	}

	public IndelibleVolumeDescriptor[] getVolumesForServer(EntityID serverID) throws IOException
	{
		IndelibleFSServerProxy server = getServer(serverID);
		// Lists the file-system volumes of the server. getServer throws first if server
		// destinations are unsupported or the server is unknown.
		String [][] volumes = server.listVolumes(IndelibleFSServerProxy.kFSVolumes);
		IndelibleVolumeDescriptor [] returnVolumes = new IndelibleVolumeDescriptor[volumes.length];
		for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
			returnVolumes[curVolumeNum] = makeDescriptor(server, volumes[curVolumeNum]);
		return returnVolumes;
	}

	public IndelibleVolumeDescriptor createVolume(EntityID serverID, String volumeName) throws PermissionDeniedException, IOException
	{
		IndelibleFSServerProxy server = getServer(serverID);
		// The new volume's info from the server is turned into a descriptor in the same way as a
		// listed one.
		return makeDescriptor(server, server.createVolume(IndelibleFSServerProxy.kFSVolumes, volumeName));
	}

	public boolean indelibleCloudAvailable()
	{
		// Both the supported type and the cloud service's own availability are required.
		return supportsDestinationType(DestinationType.kIndelibleCloudDestination) && IndelibleCloudService.isAvailable();
	}

	private IndelibleFSServerProxy getCloudServer() throws IOException
	{
		IndelibleFSServerProxy server = null;
		// An unsupported cloud type and a null service server both leave server null and end in
		// the same IOException.
		if (supportsDestinationType(DestinationType.kIndelibleCloudDestination))
			server = IndelibleCloudService.getServiceServer();
		if (server == null)
			throw new IOException("The cloud service is not available");
		return server;
	}

	public IndelibleVolumeDescriptor[] getIndelibleCloudVolumes() throws IOException
	{
		IndelibleFSServerProxy server = getCloudServer();
		// The volumes come from the cloud service itself, while the server proxy supplies the
		// server IDs placed in every descriptor.
		String [][] volumes = IndelibleCloudService.getVolumes();
		IndelibleVolumeDescriptor [] returnVolumes = new IndelibleVolumeDescriptor[volumes.length];
		for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
			returnVolumes[curVolumeNum] = makeDescriptor(server, volumes[curVolumeNum]);
		return returnVolumes;
	}

	public IndelibleVolumeDescriptor createServiceVolume(String serviceName) throws PermissionDeniedException, IOException
	{
		IndelibleFSServerProxy server = getCloudServer();
		return makeDescriptor(server, IndelibleCloudService.createVolume(serviceName));
	}

	/**
	 * Sends a test notification with the given (not yet saved) notification settings, as the user
	 * making the call.
	 */
	public void sendTestEmail(Properties emailProperties) throws Exception
	{
		// Works on a copy, so the caller's properties are not changed.
		Properties sendProperties = new Properties();
		sendProperties.putAll(emailProperties);
		// The copy has the send flag set to Y whatever the given settings say.
		sendProperties.setProperty("com.qualatia.indelible.client.sendEmailNotifications", "Y");
		// Without a system ID in the settings, My system is used in the subject and body.
		String systemID = sendProperties.getProperty("com.qualatia.indelible.client.emailNotificationSystemID", "My system");
		new EmailNotification().sendEmailNotification(ExecutorSecurityManager.getSocketAuthenticatedUserStatic(),
				systemID+": test message", "Test message sent at "+new Date()+" from "+systemID, null, sendProperties, logger, new PauseAbort(logger));
	}
}
