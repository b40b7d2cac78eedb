/*
 * Receives Java RMI calls for an ExecutorControlImpl object, turns each call's argument stream
 * into typed values, runs the matching method on the implementation, and writes its result back to
 * the caller. The RMI runtime calls dispatch with the target object, an open RemoteCall, an
 * operation number and an interface hash. The hash is checked first; the operation number then
 * picks one switch case, whose position matches the same entry in the operations table. Each case
 * follows the same order: read arguments, release the input stream, call the implementation, open
 * the result stream, write any return value. Read failures become UnmarshalException and write
 * failures become MarshalException.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.FrontEndRemote;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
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

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.SocketAddress;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;
import java.util.Properties;

/**
 * Server-side Skeleton for ExecutorControlImpl. It is final and keeps no per-call state: the only
 * fields are two static constants, so one instance can serve overlapping calls as long as the
 * implementation methods allow it.
 */
public final class ExecutorControlImpl_Skel implements Skeleton
{
    /**
     * Operation descriptors, one per remote method, listed in alphabetical order by method name.
     * The array index is the operation number the caller sends. For example, index 21 is
     * getExecutorStatus(long), and case 21 of dispatch reads exactly one long. Adding, removing or
     * reordering entries shifts every later index, so the switch cases and every client built
     * against this table must change with it. The "[]" after a signature marks an array return
     * type.
     */
    private static final Operation[] operations = 
    {
        new Operation("void abortCurrentPlan()"),
        new Operation("void addAdminUser(com.qualatia.util.User)"),
        new Operation("void addBackupServerManager(com.qualatia.indelible.server.BackupServerManager)"),
        new Operation("void addFrontEndRemote(com.qualatia.indelible.client.FrontEndRemote)"),
        new Operation("void changePassword(com.qualatia.indelible.server.BackupDest, char[], char[], java.lang.String)"),
        new Operation("com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor createServiceVolume(java.lang.String)"),
        new Operation("com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor createVolume(com.qualatia.indelible.oid.EntityID, java.lang.String)"),
        new Operation("int daysRemainingInTrial()"),
        new Operation("com.qualatia.indelible.indeliblefs.server.IndelibleFSServerInfo getAvailableServers()[]"),
        new Operation("com.qualatia.indelible.server.BackupServerManager getBackupServerManager(java.lang.String)"),
        new Operation("com.qualatia.indelible.server.BackupDest getDefaultDestination()"),
        new Operation("java.lang.Class getExecutingActionClass()"),
        new Operation("java.lang.Object getExecutingPlanInfo()"),
        new Operation("java.lang.String getExecutingPlanName()"),
        new Operation("com.qualatia.indelible.client.ExecutionPlanStatus getExecutingPlanStatus()"),
        new Operation("com.qualatia.indelible.client.operationqueue.RemoteFileOperationQueue getExecutingQueue()"),
        new Operation("java.lang.Object getExecutionActionInfo()"),
        new Operation("com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage getExecutionPlanStatusStorage()"),
        new Operation("com.qualatia.indelible.client.objectstorage.ExecutionPlanStorage getExecutionPlanStorage()"),
        new Operation("com.qualatia.indelible.client.executor.ExecutorMonitor getExecutorMonitor()"),
        new Operation("java.net.SocketAddress getExecutorSecurityServer()"),
        new Operation("com.qualatia.indelible.client.executor.EngineStatus getExecutorStatus(long)"),
        new Operation("com.qualatia.indelible.client.ImmediateExecutionPlan getImmediateQueue()[]"),
        new Operation("com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor getIndelibleCloudVolumes()[]"),
        new Operation("com.qualatia.indelible.client.objectstorage.InventoryStorage getInventoryStorage()"),
        new Operation("com.qualatia.indelible.client.executor.LocalSecurityServer getLocalSecurityServer()"),
        new Operation("com.qualatia.indelible.client.objectstorage.MediaSetStorage getMediaSetStorage()"),
        new Operation("com.qualatia.indelible.client.objectstorage.OperationSetStorage getOperationSetStorage()"),
        new Operation("com.qualatia.indelible.client.objectstorage.RemotePerformanceInfoReaderStorage getPerformanceInfoReaderStorage()"),
        new Operation("java.util.Properties getPreferences()"),
        new Operation("com.qualatia.indelible.client.objectstorage.QueueStorage getQueueStorage()"),
        new Operation("java.lang.String getRegCode()"),
        new Operation("java.lang.String getRegisteredCompany()"),
        new Operation("java.lang.String getRegisteredUser()"),
        new Operation("com.qualatia.indelible.server.RemoteRestoreServer getRemoteBackupServer(com.qualatia.indelible.server.BackupDest, com.qualatia.indelible.oid.InventoryID, boolean)"),
        new Operation("com.qualatia.indelible.client.objectstorage.RemoteFileOperationQueueStorage getRemoteFileOperationQueueStorage()"),
        new Operation("com.qualatia.indelible.oid.RemoteOIDSupplier getRemoteOIDSupplier()"),
        new Operation("com.qualatia.indelible.client.objectstorage.IndelibleRuleSetStorage getRuleSetStorage()"),
        new Operation("com.qualatia.indelible.server.DestinationType getSupportedDestinationTypes()[]"),
        new Operation("com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor getVolumesForServer(com.qualatia.indelible.oid.EntityID)[]"),
        new Operation("boolean indelibleCloudAvailable()"),
        new Operation("boolean indelibleServerAvailable()"),
        new Operation("boolean isRunningOrQueuedForImmediate(com.qualatia.indelible.client.OperationSet)"),
        new Operation("void pauseExecutor()"),
        new Operation("void register(java.lang.String, java.lang.String, java.lang.String)"),
        new Operation("int registrationStatus()"),
        new Operation("void reloadPreferences()"),
        new Operation("void removeFrontEndRemote(com.qualatia.indelible.client.FrontEndRemote)"),
        new Operation("void requestTrial()"),
        new Operation("void resumeExecutor()"),
        new Operation("com.qualatia.util.discburning.BurnSetupProperties selectBurnDevice(com.qualatia.util.discburning.remote.RemoteDiscBurning, java.lang.String, java.lang.String, int, com.qualatia.util.User)"),
        new Operation("void sendTestEmail(java.util.Properties)"),
        new Operation("void setDefaultDestination(com.qualatia.indelible.server.BackupDest)"),
        new Operation("void setEngineStatus(int, com.qualatia.indelible.client.executor.EngineStatus)"),
        new Operation("void setSubprocessControl(int, com.qualatia.indelible.client.executor.SubprocessControl)"),
        new Operation("boolean shouldContinueAfterError(com.qualatia.util.discburning.BurnFailedException)"),
        new Operation("void shutdown()"),
        new Operation("void updatePreferences(java.util.Properties)"),
        new Operation("int useLimitedPrestagingSpaceOK(long, long, long, com.qualatia.util.User)"),
    };
    
    /**
     * Hash of the whole remote interface as the caller sees it. Every call must carry this exact
     * value. If the client was built against a different set of methods, the hashes differ and the
     * call is rejected before any argument is read.
     */
    private static final long interfaceHash = -1868499539291954182L;

    /**
     * Handles one incoming remote call. The remote parameter is the exported object, opnum selects
     * the method, and hash identifies the interface version. The method returns normally once the
     * result stream has been written. Exceptions thrown by the implementation method,
     * unmarshalling errors and marshalling errors all propagate out to the RMI runtime, which
     * reports them to the caller.
     */
    public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
        throws Exception
    {
        // This check runs before the cast and before any stream is touched, so a mismatched caller
        // costs nothing beyond the exception.
        if (hash != interfaceHash)
            throw new SkeletonMismatchException("interface hash mismatch");
        
        // The cast assumes this skeleton is registered only for ExecutorControlImpl objects. Any
        // other Remote type fails here with ClassCastException before any argument is read.
        ExecutorControlImpl impl = (ExecutorControlImpl) remote;
        // Each case reads its arguments in the same order, and with the same primitive or object
        // calls, that the caller used to write them. Reading in any other order would misinterpret
        // the stream bytes. Any opnum outside 0 to 58 falls through to the default branch.
        switch (opnum)
        {
            // No-argument void method. The input stream is released at once because there is
            // nothing to read. The result stream is opened only after the call returns, so an
            // exception from the implementation never produces a normal reply.
            case 0:
            {
                call.releaseInputStream();
                impl.abortCurrentPlan();
                try
                {
                    // Passing true marks the reply as a normal return. For a void method nothing
                    // is written after the reply header, and the caller simply sees the call
                    // complete.
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // One object argument of type User. The value is read with readObject and cast. A
            // stream holding a different class causes a ClassCastException that these catch blocks
            // do not handle, so it propagates unchanged.
            case 1:
            {
                User user;
                try
                {
                    ObjectInput input = call.getInputStream();
                    // readObject can throw ClassNotFoundException when the caller sends a class
                    // this side cannot load. That exception is wrapped below with the same message
                    // used for I/O errors.
                    User readUser = (User) input.readObject();
                    user = readUser;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    // The finally block releases the input stream whether or not reading
                    // succeeded, so a failed read still frees the argument stream before the
                    // exception leaves dispatch.
                    call.releaseInputStream();
                }
                // This runs only after every argument has been read and the stream released. A
                // failure in the try block above throws before control reaches this line.
                impl.addAdminUser(user);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // Same single-object pattern as case 1, but the argument is a BackupServerManager.
            // Whether it arrives as a copy or as a remote reference depends on how that type
            // serializes, which this class does not decide.
            case 2:
            {
                BackupServerManager manager;
                try
                {
                    ObjectInput input = call.getInputStream();
                    BackupServerManager readManager = (BackupServerManager) input.readObject();
                    manager = readManager;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.addBackupServerManager(manager);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // Reads one FrontEndRemote, forwards it, and sends an empty normal reply. Case 47
            // decodes its argument the same way and passes it to the removal method instead.
            case 3:
            {
                FrontEndRemote frontEnd;
                try
                {
                    ObjectInput input = call.getInputStream();
                    FrontEndRemote readFrontEnd = (FrontEndRemote) input.readObject();
                    frontEnd = readFrontEnd;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.addFrontEndRemote(frontEnd);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // Four arguments, read in this order: a BackupDest, two char arrays, then a String.
            // The two arrays are read as whole objects with readObject and cast to char[]. They do
            // not come as primitive streams, so a null array sent by the caller arrives as null
            // here.
            case 4:
            {
                BackupDest dest;
                char[] oldPassword;
                char[] newPassword;
                String passwordString;
                try
                {
                    ObjectInput input = call.getInputStream();
                    BackupDest readDest = (BackupDest) input.readObject();
                    dest = readDest;
                    char[] readOldPassword = (char[]) input.readObject();
                    oldPassword = readOldPassword;
                    char[] readNewPassword = (char[]) input.readObject();
                    newPassword = readNewPassword;
                    String readString = (String) input.readObject();
                    passwordString = readString;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                // All four values are passed through exactly as read. This skeleton does not
                // check, copy or clear the char arrays.
                impl.changePassword(dest, oldPassword, newPassword, passwordString);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // One String argument. The method returns an IndelibleVolumeDescriptor, which is
            // written back with writeObject, so the descriptor must be serializable for the reply
            // to succeed.
            case 5:
            {
                String volumeName;
                try
                {
                    ObjectInput input = call.getInputStream();
                    String readName = (String) input.readObject();
                    volumeName = readName;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                IndelibleVolumeDescriptor serviceVolume = impl.createServiceVolume(volumeName);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    // If writing the return value fails, the MarshalException below replaces the
                    // normal result. The implementation method has already run by then, so any
                    // side effect it had is not undone.
                    output.writeObject(serviceVolume);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // Two object arguments, an EntityID and then a String, matching the descriptor at
            // index 6. The method returns one IndelibleVolumeDescriptor, which is written back as
            // an object.
            case 6:
            {
                EntityID serverID;
                String volumeName;
                try
                {
                    ObjectInput input = call.getInputStream();
                    EntityID readServerID = (EntityID) input.readObject();
                    serverID = readServerID;
                    String readName = (String) input.readObject();
                    volumeName = readName;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                IndelibleVolumeDescriptor volume = impl.createVolume(serverID, volumeName);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(volume);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // No arguments, int return. The value is written with writeInt as a raw primitive
            // rather than a boxed Integer, so the caller must read it with readInt.
            case 7:
            {
                call.releaseInputStream();
                int daysRemaining = impl.daysRemainingInTrial();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeInt(daysRemaining);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // No arguments. The array result is written as a single object, so a null array and an
            // empty array both reach the caller unchanged.
            case 8:
            {
                call.releaseInputStream();
                IndelibleFSServerInfo[] availableServers = impl.getAvailableServers();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(availableServers);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // One String argument, and the BackupServerManager result is written as an object.
            // Whatever the implementation returns, including null, is sent as is.
            case 9:
            {
                String managerName;
                try
                {
                    ObjectInput input = call.getInputStream();
                    String readName = (String) input.readObject();
                    managerName = readName;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                BackupServerManager backupServerManager = impl.getBackupServerManager(managerName);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(backupServerManager);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // No arguments. The BackupDest result is serialized back. Case 52 accepts a BackupDest
            // in the opposite direction.
            case 10:
            {
                call.releaseInputStream();
                BackupDest defaultDestination = impl.getDefaultDestination();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(defaultDestination);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. A java.lang.Class result is written with writeObject, which sends a
            // class descriptor rather than an instance. The caller must be able to load that class
            // to read the reply.
            case 11:
            {
                call.releaseInputStream();
                Class executingActionClass = impl.getExecutingActionClass();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executingActionClass);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments, Object return type. The concrete runtime class of the result must be
            // serializable and loadable on the caller's side, or the read fails there.
            case 12:
            {
                call.releaseInputStream();
                Object executingPlanInfo = impl.getExecutingPlanInfo();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executingPlanInfo);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The String result is written as an object, so null is sent as a null
            // reference.
            case 13:
            {
                call.releaseInputStream();
                String executingPlanName = impl.getExecutingPlanName();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executingPlanName);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The ExecutionPlanStatus result is written back with writeObject.
            case 14:
            {
                call.releaseInputStream();
                ExecutionPlanStatus executingPlanStatus = impl.getExecutingPlanStatus();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executingPlanStatus);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. If the returned queue object is an exported remote object, the RMI
            // output stream writes its stub in its place, and the caller gets a live reference
            // instead of a copy.
            case 15:
            {
                call.releaseInputStream();
                RemoteFileOperationQueue executingQueue = impl.getExecutingQueue();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executingQueue);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments, Object return, handled like case 12. Serialization depends on the
            // runtime class of whatever the implementation returns.
            case 16:
            {
                call.releaseInputStream();
                Object executionActionInfo = impl.getExecutionActionInfo();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executionActionInfo);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // This case and the storage getters in cases 18, 24, 26, 27, 28, 30, 35 and 37 all
            // share one shape: release the input stream, call the getter, and write the single
            // result with writeObject.
            case 17:
            {
                call.releaseInputStream();
                ExecutionPlanStatusStorage executionPlanStatusStorage = impl.getExecutionPlanStatusStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executionPlanStatusStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The ExecutionPlanStorage result is written back as an object.
            case 18:
            {
                call.releaseInputStream();
                ExecutionPlanStorage executionPlanStorage = impl.getExecutionPlanStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executionPlanStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The ExecutorMonitor result is written back as an object.
            case 19:
            {
                call.releaseInputStream();
                ExecutorMonitor executorMonitor = impl.getExecutorMonitor();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executorMonitor);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

            // No arguments. A java.net.SocketAddress is written with writeObject, which relies on
            // the concrete address class being serializable.
            case 20:
            {
                call.releaseInputStream();
                SocketAddress executorSecurityServer = impl.getExecutorSecurityServer();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executorSecurityServer);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // One primitive long, read with readLong. Only IOException is caught here because
            // readLong cannot throw ClassNotFoundException, and Java rejects a catch block for a
            // checked exception that cannot occur.
            case 21:
            {
                long statusArg;
                try
                {
                    ObjectInput input = call.getInputStream();
                    // The caller must have written exactly eight bytes with writeLong. A shorter
                    // stream fails here with an IOException, which is then wrapped as
                    // UnmarshalException.
                    statusArg = input.readLong();
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                EngineStatus executorStatus = impl.getExecutorStatus(statusArg);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(executorStatus);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The ImmediateExecutionPlan array is written as one object; every
            // element must be serializable.
            case 22:
            {
                call.releaseInputStream();
                ImmediateExecutionPlan[] immediateQueue = impl.getImmediateQueue();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(immediateQueue);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The volume descriptor array is sent as one object, in the same form
            // that case 39 uses for its result.
            case 23:
            {
                call.releaseInputStream();
                IndelibleVolumeDescriptor[] cloudVolumes = impl.getIndelibleCloudVolumes();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(cloudVolumes);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The InventoryStorage result is written back as an object.
            case 24:
            {
                call.releaseInputStream();
                InventoryStorage inventoryStorage = impl.getInventoryStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(inventoryStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The LocalSecurityServer result is written back as an object.
            case 25:
            {
                call.releaseInputStream();
                LocalSecurityServer localSecurityServer = impl.getLocalSecurityServer();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(localSecurityServer);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The MediaSetStorage result is written back as an object.
            case 26:
            {
                call.releaseInputStream();
                MediaSetStorage mediaSetStorage = impl.getMediaSetStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(mediaSetStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The OperationSetStorage result is written back as an object.
            case 27:
            {
                call.releaseInputStream();
                OperationSetStorage operationSetStorage = impl.getOperationSetStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(operationSetStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The RemotePerformanceInfoReaderStorage result is written back as an
            // object.
            case 28:
            {
                call.releaseInputStream();
                RemotePerformanceInfoReaderStorage performanceInfoReaderStorage = impl.getPerformanceInfoReaderStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(performanceInfoReaderStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. A java.util.Properties is a serializable Hashtable subclass, so the
            // whole table of string pairs travels in one writeObject.
            case 29:
            {
                call.releaseInputStream();
                Properties preferences = impl.getPreferences();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(preferences);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The QueueStorage result is written back as an object.
            case 30:
            {
                call.releaseInputStream();
                QueueStorage queueStorage = impl.getQueueStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(queueStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // This case and cases 32 and 33 are no-argument String getters. Each writes its result
            // with writeObject, so a null string stays null for the caller.
            case 31:
            {
                call.releaseInputStream();
                String regCode = impl.getRegCode();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(regCode);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            case 32:
            {
                call.releaseInputStream();
                String registeredCompany = impl.getRegisteredCompany();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(registeredCompany);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            case 33:
            {
                call.releaseInputStream();
                String registeredUser = impl.getRegisteredUser();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(registeredUser);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // Three arguments: two objects and then a primitive boolean read with readBoolean.
            // Because the boolean is last, the caller must write it after both objects, in the
            // same order as the descriptor at index 34.
            case 34:
            {
                BackupDest dest;
                InventoryID inventoryID;
                boolean flag;
                try
                {
                    ObjectInput input = call.getInputStream();
                    BackupDest readDest = (BackupDest) input.readObject();
                    dest = readDest;
                    InventoryID readInventoryID = (InventoryID) input.readObject();
                    inventoryID = readInventoryID;
                    flag = input.readBoolean();
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                // The three values are forwarded in the order they were read. The
                // RemoteRestoreServer result is written back as an object.
                RemoteRestoreServer remoteBackupServer = impl.getRemoteBackupServer(dest, inventoryID, flag);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(remoteBackupServer);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The RemoteFileOperationQueueStorage result is written back as an
            // object.
            case 35:
            {
                call.releaseInputStream();
                RemoteFileOperationQueueStorage remoteFileOperationQueueStorage = impl.getRemoteFileOperationQueueStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(remoteFileOperationQueueStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The RemoteOIDSupplier result is written back as an object.
            case 36:
            {
                call.releaseInputStream();
                RemoteOIDSupplier remoteOIDSupplier = impl.getRemoteOIDSupplier();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(remoteOIDSupplier);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The IndelibleRuleSetStorage result is written back as an object.
            case 37:
            {
                call.releaseInputStream();
                IndelibleRuleSetStorage ruleSetStorage = impl.getRuleSetStorage();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(ruleSetStorage);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No arguments. The DestinationType array is written as one object.
            case 38:
            {
                call.releaseInputStream();
                DestinationType[] supportedDestinationTypes = impl.getSupportedDestinationTypes();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(supportedDestinationTypes);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // One EntityID argument. The IndelibleVolumeDescriptor array result is written back as
            // a single object.
            case 39:
            {
                EntityID serverID;
                try
                {
                    ObjectInput input = call.getInputStream();
                    EntityID readServerID = (EntityID) input.readObject();
                    serverID = readServerID;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                IndelibleVolumeDescriptor[] volumesForServer = impl.getVolumesForServer(serverID);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(volumesForServer);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // This case and case 41 take no arguments. Each writes its boolean result with
            // writeBoolean, so the reply is a single primitive byte rather than a Boolean object.
            case 40:
            {
                call.releaseInputStream();
                boolean cloudAvailable = impl.indelibleCloudAvailable();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeBoolean(cloudAvailable);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            case 41:
            {
                call.releaseInputStream();
                boolean serverAvailable = impl.indelibleServerAvailable();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeBoolean(serverAvailable);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // One OperationSet argument, read as an object. The implementation's boolean answer is
            // written back as a primitive.
            case 42:
            {
                OperationSet operationSet;
                try
                {
                    ObjectInput input = call.getInputStream();
                    OperationSet readOperationSet = (OperationSet) input.readObject();
                    operationSet = readOperationSet;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                boolean runningOrQueued = impl.isRunningOrQueuedForImmediate(operationSet);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeBoolean(runningOrQueued);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // No-argument void method, written without a braced block. It behaves exactly like
            // case 0: release, call, then an empty normal reply.
            case 43:
                call.releaseInputStream();
                impl.pauseExecutor();
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            
            // Three String arguments, read in order and passed positionally. Swapping their write
            // order on the caller's side would go unnoticed here, because all three share one
            // type.
            case 44:
            {
                String firstArg;
                String secondArg;
                String thirdArg;
                try
                {
                    ObjectInput input = call.getInputStream();
                    String readFirst = (String) input.readObject();
                    firstArg = readFirst;
                    String readSecond = (String) input.readObject();
                    secondArg = readSecond;
                    String readThird = (String) input.readObject();
                    thirdArg = readThird;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.register(firstArg, secondArg, thirdArg);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // No arguments. The int status is written with writeInt, as in case 7.
            case 45:
            {
                call.releaseInputStream();
                int registrationStatus = impl.registrationStatus();
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeInt(registrationStatus);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No-argument void method, same pattern as case 43.
            case 46:
                call.releaseInputStream();
                impl.reloadPreferences();
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            
            // Reads one FrontEndRemote, the same argument type case 3 reads, and passes it to the
            // removal method. The reply carries no value.
            case 47:
            {
                FrontEndRemote frontEnd;
                try
                {
                    ObjectInput input = call.getInputStream();
                    FrontEndRemote readFrontEnd = (FrontEndRemote) input.readObject();
                    frontEnd = readFrontEnd;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.removeFrontEndRemote(frontEnd);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // No-argument void method: release, call, then an empty normal reply.
            case 48:
                call.releaseInputStream();
                impl.requestTrial();
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            // No-argument void method, the counterpart of case 43. It uses the same release, call,
            // empty reply sequence.
            case 49:
                call.releaseInputStream();
                impl.resumeExecutor();
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }

                break;
            // Five arguments in this order: RemoteDiscBurning, String, String, a primitive int,
            // then User. The variables are declared in a different order from the one in which
            // they are read, but only the read sequence below must match the caller.
            case 50:
            {
                String firstString;
                String secondString;
                RemoteDiscBurning discBurning;
                int intArg;
                User user;
                try
                {
                    ObjectInput input = call.getInputStream();
                    RemoteDiscBurning readDiscBurning = (RemoteDiscBurning) input.readObject();
                    discBurning = readDiscBurning;
                    String readFirst = (String) input.readObject();
                    firstString = readFirst;
                    String readSecond = (String) input.readObject();
                    secondString = readSecond;
                    // The int is read with readInt between two readObject calls. Reading it as an
                    // object, or moving it, would shift every later value in the stream.
                    int readInt = input.readInt();
                    intArg = readInt;
                    User readUser = (User) input.readObject();
                    user = readUser;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                // The result is a BurnSetupProperties, written back as an object after the call.
                BurnSetupProperties burnSetupProperties = impl.selectBurnDevice(discBurning, firstString, secondString, intArg, user);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeObject(burnSetupProperties);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // One Properties argument, deserialized as a whole table. The reply is void.
            case 51:
            {
                Properties emailProperties;
                try
                {
                    ObjectInput input = call.getInputStream();
                    Properties readProperties = (Properties) input.readObject();
                    emailProperties = readProperties;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.sendTestEmail(emailProperties);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // One BackupDest argument; the reply is void. Case 10 returns a BackupDest, while this
            // case receives one.
            case 52:
            {
                BackupDest dest;
                try
                {
                    ObjectInput input = call.getInputStream();
                    BackupDest readDest = (BackupDest) input.readObject();
                    dest = readDest;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.setDefaultDestination(dest);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // A primitive int followed by an EngineStatus object. The EngineStatus type is also
            // what case 21 returns.
            case 53:
            {
                int engineIndex;
                EngineStatus engineStatus;
                try
                {
                    ObjectInput input = call.getInputStream();
                    int readInt = input.readInt();
                    engineIndex = readInt;
                    EngineStatus readStatus = (EngineStatus) input.readObject();
                    engineStatus = readStatus;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.setEngineStatus(engineIndex, engineStatus);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            // A primitive int followed by a SubprocessControl object, the same two-part layout as
            // case 53.
            case 54:
            {
                int subprocessIndex;
                SubprocessControl subprocessControl;
                try
                {
                    ObjectInput input = call.getInputStream();
                    int readInt = input.readInt();
                    subprocessIndex = readInt;
                    SubprocessControl readControl = (SubprocessControl) input.readObject();
                    subprocessControl = readControl;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.setSubprocessControl(subprocessIndex, subprocessControl);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // The argument is an exception object, a BurnFailedException sent as plain data and
            // deserialized like any other argument. It is not thrown. The boolean answer is
            // written back as a primitive.
            case 55:
            {
                BurnFailedException burnError;
                try
                {
                    ObjectInput input = call.getInputStream();
                    BurnFailedException readError = (BurnFailedException) input.readObject();
                    burnError = readError;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                boolean shouldContinue = impl.shouldContinueAfterError(burnError);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeBoolean(shouldContinue);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // No-argument void method. The empty normal reply is written only after the
            // implementation's method returns, so the caller is not told of success before that
            // call has finished.
            case 56:
                call.releaseInputStream();
                impl.shutdown();
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            
            // One Properties argument, read the same way as in case 51. The reply is void.
            case 57:
            {
                Properties newPreferences;
                try
                {
                    ObjectInput input = call.getInputStream();
                    Properties readProperties = (Properties) input.readObject();
                    newPreferences = readProperties;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                impl.updatePreferences(newPreferences);
                try
                {
                    call.getResultStream(true);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // Three primitive longs, then a User object. The int result is written with writeInt.
            case 58:
            {
                long firstLong;
                long secondLong;
                long thirdLong;
                User user;
                try
                {
                    ObjectInput input = call.getInputStream();
                    // The three readLong calls consume 24 bytes in total before the User object is
                    // read. A caller that writes fewer longs causes an IOException here, which is
                    // reported as UnmarshalException.
                    long readFirst = input.readLong();
                    firstLong = readFirst;
                    long readSecond = input.readLong();
                    secondLong = readSecond;
                    long readThird = input.readLong();
                    thirdLong = readThird;
                    User readUser = (User) input.readObject();
                    user = readUser;
                }
                catch (IOException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                }
                finally
                {
                    call.releaseInputStream();
                }
                int prestagingResult = impl.useLimitedPrestagingSpaceOK(firstLong, secondLong, thirdLong, user);
                try
                {
                    ObjectOutput output = call.getResultStream(true);
                    output.writeInt(prestagingResult);
                }
                catch (IOException e)
                {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
            // Reached for any opnum outside 0 to 58, for example 59 or a negative number. The call
            // is rejected without reading arguments or touching the implementation.
            default:
                throw new UnmarshalException("invalid method number");
        }
        
    }
    
    /**
     * Returns a copy of the descriptor array, so callers cannot replace entries in the shared
     * static table. The copy is shallow: the Operation objects themselves are shared.
     */
    public Operation[] getOperations()
    {
        return ((Operation[]) operations.clone());
    }
}
