/*
 * RMI remote interface exposed by the front end. Through it a remote caller paces its status
 * updates, pushes status and events, and asks for user decisions about disc burning, restore
 * volume selection, prestaging space and volume mounting. As with every Remote interface method,
 * each call can fail with RemoteException when the remote link breaks.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutorStatusInfo;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.remote.RemoteDiscBurning;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventObject;

public interface FrontEndRemote extends Remote
{
	/**
	 * Four distinct int codes, 0 to 3, declared alongside the int-returning decision methods
	 * below.
	 */
	public static final int kUseAvailableSpace = 0, kAbort = 1, kRecheckFreeSpace = 2, kChangeMedia = 3;
	
	public long getMinimumUpdateInterval() throws RemoteException;
	/**
	 * 
	 * @return the maximum events before the executor should flush events
	 * @throws RemoteException
	 */
	public int getMaxEvents() throws RemoteException;
	public void sendStatus(ExecutorStatusInfo statusInfo) throws RemoteException;
	public BurnSetupProperties selectBurnDevice(RemoteDiscBurning client, String volumeName, String userVolumeName, int sizeMB) throws RemoteException;
	public void sendEvent(EventObject eventObject) throws RemoteException;
	public boolean shouldContinueAfterError(BurnFailedException burnFailedException) throws RemoteException;
	/**
	 * These two volume methods may also throw IOException in addition to RemoteException.
	 */
	public ClientFile selectNextVolumeForRestore(String[] volumeNames, MediaID[] mediaIDs) throws RemoteException, IOException;
	public ClientFile loadSpecificVolume(VolumeInfo volumeToLoad) throws RemoteException, IOException;
	public int useLimitedPrestagingSpaceOK(long freeSpaceNeeded,
										long totalFreeSpace, long freeSpaceAvailableAfterArchive) throws RemoteException;
	public int ensureMountability(Volume remoteVolume, String[] volumeUserNames) throws RemoteException;
	public int mountVolume(Volume remoteVolume, long volumeID, boolean b) throws RemoteException;
	
}
