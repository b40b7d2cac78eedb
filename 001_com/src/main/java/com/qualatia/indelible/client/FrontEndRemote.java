package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutorStatusInfo;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.remote.RemoteDiscBurning;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventObject;

/**
 * The FrontEndRemote class is an interface to a class, usually running in
 * the front end process that the Executor engine running in a back end process
 * can call to get information about the front end or to have the front end
 * display dialogs or update the GUI.
 *
 */
public interface FrontEndRemote extends Remote
{
    /**
     * Get the minimum interval that we should update status at
     * @return
     * @throws RemoteException
     */
    public long getMinimumUpdateInterval() throws RemoteException;
    /**
     * Get the maximum number of events that should be queued up
     * @return
     * @throws RemoteException
     */
    public int getMaxEvents() throws RemoteException;
    
    /**
     * Send status to the frontend so that it can be displayed to the user
     * @param info
     * @throws RemoteException
     */
    public void sendStatus(ExecutorStatusInfo info) throws RemoteException;
    
    /**
     * Configure the burn device
     */
    public BurnSetupProperties selectBurnDevice(RemoteDiscBurning remoteDiscBurning, 
    		String executingBackupName, String newVolumeName, int copyNum) throws RemoteException;
	
    /**
     * Delivers an event to the front end's registered handlers.
     */
    public void sendEvent(EventObject event) throws RemoteException;
    
	/**
	 * Asks the front end whether to continue after a burn fails.
	 */
	public boolean shouldContinueAfterError(BurnFailedException e) throws RemoteException;
	
	/**
	 * Asks the user for the next restore volume, out of the named volumes and accepted media IDs.
	 */
	public ClientFile selectNextVolumeForRestore(String[] volumeNames, MediaID[] validMediaIDs) throws RemoteException, IOException;
	
	public ClientFile loadSpecificVolume(VolumeInfo desiredVolume) throws RemoteException, IOException;
	
	/**
	 * Return values of useLimitedPrestagingSpaceOK, telling the engine how to go on when
	 * prestaging space is short.
	 */
	public static final int kUseAvailableSpace = 0;
	public static final int kAbort = 1;
	public static final int kRecheckFreeSpace = 2;
	public static final int kChangeMedia = 3;
	/**
	 * Returns one of kUseAvailableSpace, kAbort, kRecheckFreeSpace or kChangeMedia.
	 */
	public int useLimitedPrestagingSpaceOK(long spaceAvailable, long prestagingSpaceAvailable, long totalSpaceAvailable) throws RemoteException;
	
	/**
	 * Asks the front end to tell the user that an upgrade is available.
	 */
	public void showUpgradeAvailable(boolean showingAutoUpgrade) throws RemoteException, IOException;
}
