/*
 * Declares the RMI remote interface that front ends and helper processes use to drive and query
 * the backup executor. It covers status and pause, resume and abort control, trial and
 * registration state, preferences, the object storages, IndelibleFS and cloud volumes,
 * disc-burning prompts, default destinations and admin users. Every method declares
 * RemoteException or one of its supertypes (IOException or Exception), which RMI requires for each
 * method of a Remote interface.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.FrontEndRemote;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorage;
import com.qualatia.indelible.client.objectstorage.IndelibleRuleSetStorage;
import com.qualatia.indelible.client.objectstorage.InventoryStorage;
import com.qualatia.indelible.client.objectstorage.MediaSetStorage;
import com.qualatia.indelible.client.objectstorage.OperationSetStorage;
import com.qualatia.indelible.client.objectstorage.QueueStorage;
import com.qualatia.indelible.client.objectstorage.RemoteFileOperationQueueStorage;
import com.qualatia.indelible.client.objectstorage.RemotePerformanceInfoReaderStorage;
import com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.indeliblefs.server.IndelibleFSServerInfo;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.RemoteOIDSupplier;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServerManager;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.util.User;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.remote.RemoteDiscBurning;
import com.qualatia.util.exceptions.UserNotFoundException;

import java.io.IOException;
import java.net.SocketAddress;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface ExecutorControl extends Remote
{
    /**
     * Name for looking this control up in an RMI registry; its value is simply this interface's
     * fully qualified class name.
     */
    public static final String kExecutorControlRMIName = "com.qualatia.indelible.client.executor.ExecutorControl";
    /**
     * Result codes of registrationStatus(). The values are not contiguous (there is no 3), so
     * callers should compare against these constants rather than test ranges.
     */
    public static final int kNotRegistered = 0;
    public static final int kTrialPeriod = 1;
    public static final int kTrialExpired = 2;
    public static final int kRegistered = 4;
    public static final int kInvalidRegCode = 5;
    public static final int kExpiredRegCode = 6;
    public static final int kPaidUpgradeRequired = 7;
    
    public EngineStatus getExecutorStatus(long timeToWait) throws RemoteException;
    /**
     * Each monitor handed out here should be given back with ExecutorMonitor.release() when the
     * caller is done, which in ExecutorMonitorImpl forwards to the parent's
     * releaseExecutorMonitor.
     */
    public ExecutorMonitor getExecutorMonitor() throws RemoteException;
    public void pauseExecutor() throws RemoteException;
    public void resumeExecutor() throws RemoteException;
    public void abortCurrentPlan() throws RemoteException;
    
    // Methods for managing trial period / registration
    public int registrationStatus() throws RemoteException;
    public int daysRemainingInTrial() throws RemoteException;
    /**
     * Also declares IOException, separately from RemoteException, so local I/O failures while
     * starting a trial or storing a registration reach the caller.
     */
    public void requestTrial() throws RemoteException, IOException;
    public void register(String registeredUser, String registeredCompany, String regCode) throws RemoteException, IOException;
    public String getRegCode() throws RemoteException;
    public String getRegisteredUser() throws RemoteException;
    public String getRegisteredCompany() throws RemoteException;
    
    /**
     * Declares IOException as well, so a failure to read or write the stored preferences is
     * reported to the caller instead of being hidden.
     */
    public void reloadPreferences() throws RemoteException, IOException;
    public Properties getPreferences() throws RemoteException;
    public void updatePreferences(Properties updateProperties) throws RemoteException, IOException;
    
    /**
     * Engines are addressed by number; ExecutorMonitorImpl reports only the status at index 0.
     */
    public void setEngineStatus(int engineNum, EngineStatus executingregularPlans) throws RemoteException;
    public Object getExecutingPlanInfo() throws RemoteException;	
    /**
     * Registers the control handle of a subprocess under its process id.
     */
    public void setSubprocessControl(int pid, SubprocessControl control) throws RemoteException;

    /**
     * Pairs with removeFrontEndRemote below, which takes the same object to undo the registration.
     */
    public void addFrontEndRemote(FrontEndRemote checkObject) throws RemoteException;
    public void addBackupServerManager(BackupServerManager manager) throws RemoteException;
    /**
     * Looks managers up by host name prefix, the same kind of string
     * ExecutorPlatformSpecific.getRMIHostPrefix returns.
     */
    public BackupServerManager getBackupServerManager(String hostNamePrefix) throws RemoteException;

    public void removeFrontEndRemote(FrontEndRemote checkObject)  throws RemoteException;

    public String getExecutingPlanName() throws RemoteException;
    public ExecutionPlanStatus getExecutingPlanStatus() throws RemoteException;
    public Class<? extends ExecutionAction> getExecutingActionClass() throws RemoteException;
    public Object getExecutionActionInfo() throws RemoteException;
    /**
     * Declares IOException, which covers RemoteException. It also throws KeysDontMatchException,
     * whose name suggests a key mismatch with the destination.
     */
    public RemoteRestoreServer getRemoteBackupServer(BackupDest serverID, InventoryID inventoryObjectID, boolean dumpSignature) throws IOException, KeysDontMatchException;

    /**
     * Snapshot of plans waiting to run immediately; isRunningOrQueuedForImmediate checks one
     * operation set against the running plan and this queue.
     */
    public ImmediateExecutionPlan[] getImmediateQueue()throws RemoteException;
    public boolean isRunningOrQueuedForImmediate(OperationSet checkSet) throws RemoteException;

    public LocalSecurityServer getLocalSecurityServer()throws RemoteException;
    /**
     * The accessors from here on hand out the executor's storage objects, so clients read and
     * write plans, rule sets, media sets, queues and inventories through the executor.
     */
    public OperationSetStorage getOperationSetStorage()throws RemoteException;
    public ExecutionPlanStorage getExecutionPlanStorage() throws RemoteException, IOException;
    public ExecutionPlanStatusStorage getExecutionPlanStatusStorage()throws RemoteException;
    public MediaSetStorage getMediaSetStorage()throws RemoteException;
    public IndelibleRuleSetStorage getRuleSetStorage() throws RemoteException;
    public RemoteOIDSupplier getRemoteOIDSupplier() throws RemoteException;
    public QueueStorage getQueueStorage() throws RemoteException;
    public InventoryStorage getInventoryStorage() throws RemoteException;
    public RemoteFileOperationQueueStorage getRemoteFileOperationQueueStorage() throws RemoteException;

    public void shutdown() throws RemoteException;
    
    public boolean indelibleServerAvailable() throws RemoteException;
    /**
     * Declares only IOException, which already covers RemoteException.
     */
    public IndelibleFSServerInfo[] getAvailableServers() throws IOException;
    /**
     * Servers are identified by EntityID; createVolume can also fail with
     * PermissionDeniedException.
     */
    public IndelibleVolumeDescriptor [] getVolumesForServer(EntityID serverID) throws RemoteException, IOException;
    public IndelibleVolumeDescriptor createVolume(EntityID serverID, String volumeName) throws RemoteException, PermissionDeniedException, IOException;
    
    public boolean indelibleCloudAvailable() throws RemoteException;
    public IndelibleVolumeDescriptor[] getIndelibleCloudVolumes() throws RemoteException, IOException;
    /**
     * Cloud volumes are created by service name instead of by server id.
     */
    public IndelibleVolumeDescriptor createServiceVolume(String serviceName) throws RemoteException, PermissionDeniedException, IOException;

    /**
     * Passes the burner, a title and description, the requested size as an int, and the user the
     * choice is made for.
     */
    public BurnSetupProperties selectBurnDevice(RemoteDiscBurning discBurner, String title, String description, int requestedSize, User forUser) throws RemoteException;
	boolean shouldContinueAfterError(BurnFailedException burnFailed) throws RemoteException;

	/**
	 * Gets the free, used and needed byte counts along with the user; the meaning of the returned
	 * int is defined by the implementation.
	 */
	public int useLimitedPrestagingSpaceOK(long freeSpace, long usedSpace, long bytesNeeded, User forUser) throws RemoteException;

	public SocketAddress getExecutorSecurityServer() throws RemoteException;

	public RemoteFileOperationQueue getExecutingQueue() throws RemoteException;

	public RemotePerformanceInfoReaderStorage getPerformanceInfoReaderStorage() throws RemoteException;

	public DestinationType[] getSupportedDestinationTypes()throws RemoteException;
	public BackupDest getDefaultDestination() throws RemoteException;
	/**
	 * Setting the default may write to storage, so it also declares IOException.
	 */
	public void setDefaultDestination(BackupDest destination) throws RemoteException, IOException;
	
	/**
	 * Declares plain Exception, so callers must be ready for any checked failure from the mail
	 * path.
	 */
	public void sendTestEmail(Properties emailProperties) throws RemoteException, IOException, Exception;

	public void addAdminUser(User adminUser) throws RemoteException, PermissionDeniedException, UserNotFoundException;
	/**
	 * Takes the new password twice as char arrays, plus the remote user name.
	 */
	public void changePassword(BackupDest backupDest,
			char[] password1, char[] password2, String remoteUser) throws RemoteException, IOException, PermissionDeniedException;
}
