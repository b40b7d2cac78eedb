/*
 * Front-end object that the back-end engine calls remotely through the FrontEndRemote interface,
 * with each call answered by a helper given to the constructor. Status messages go to the copied
 * logging targets. Burn device, burn error and prestaging questions go to burnDeviceSelector, and
 * restore volume choices go to restoreVolumeSelector. Events go through EventDeliverySupport to
 * handlers registered with addEventHandler, and the upgrade notice is shown on the SWT UI thread.
 * The helpers sit in transient fields, so Java serialization of this object leaves them out.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutorStatusInfo;
import com.qualatia.indelible.client.indelible3ui.TrappedRunnable;
import com.qualatia.indelible.client.indelible3ui.swt.SWTMVCFactory;
import com.qualatia.indelible.client.logging.LogMessageTarget;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.ClientFile;
import com.qualatia.util.EventDeliverySupport;
import com.qualatia.util.EventHandler;
import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.remote.DiscBurningRemoteProxy;
import com.qualatia.util.discburning.remote.RemoteDiscBurning;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.EventObject;

import org.apache.log4j.Logger;

public class FrontEndRemoteImpl extends IndelibleUnicastRemoteObject implements FrontEndRemote
{
	static final long serialVersionUID = -6042688198409536055L;
	private long updateInterval;
    private int maxEvents;
    private transient LogMessageTarget [] loggingTargets;
    private transient BurnDeviceSelector burnDeviceSelector;
    private transient RestoreVolumeSelector restoreVolumeSelector;
    private transient EventDeliverySupport eventDelivery;
    private transient Logger logger;
    private CheckCorrectDispatchThread checker;
    
    public FrontEndRemoteImpl(long updateInterval, int maxEvents, LogMessageTarget[] loggingTargets, 
    		BurnDeviceSelector burnDeviceSelector, RestoreVolumeSelector restoreVolumeSelector, CheckCorrectDispatchThread checker) throws RemoteException
    {
        super();
        this.updateInterval = updateInterval;
        this.maxEvents = maxEvents;
        // The array itself is copied, so later changes to the caller's array do not change who
        // receives messages. A null array fails here with NullPointerException.
        this.loggingTargets = new LogMessageTarget[loggingTargets.length];
        System.arraycopy(loggingTargets, 0, this.loggingTargets, 0, loggingTargets.length);
        this.burnDeviceSelector = burnDeviceSelector;
        this.restoreVolumeSelector = restoreVolumeSelector;
        this.checker = checker;
        eventDelivery = new EventDeliverySupport(checker);
        logger = Logger.getLogger(getClass());
    }

    public long getMinimumUpdateInterval() throws RemoteException
    {
        return updateInterval;
    }

    public int getMaxEvents() throws RemoteException
    {
        return maxEvents;
    }

    public void sendStatus(ExecutorStatusInfo info) throws RemoteException
    {
        // Only the messages in info are read. Each one is passed to every logging target in turn,
        // on the thread that made the remote call.
        LogMessage [] messages = info.getMessages();
        for (int curMessageNum = 0; curMessageNum < messages.length; curMessageNum++)
        {
            for (int curTargetNum = 0; curTargetNum < loggingTargets.length; curTargetNum++)
            {
                loggingTargets[curTargetNum].updateFromMessage(messages[curMessageNum]);
            }
        }
    }

    public BurnSetupProperties selectBurnDevice(
    		RemoteDiscBurning remoteDiscBurning, String executingBackupName, String newVolumeName, int copyNum) throws RemoteException
    {
    	// The selector gets a DiscBurningRemoteProxy around the remote burning handle, not the
    	// remote reference itself.
    	DiscBurningRemoteProxy remoteProxy = new DiscBurningRemoteProxy(remoteDiscBurning, null);
        return burnDeviceSelector.selectBurnDevice(remoteProxy, executingBackupName, newVolumeName, copyNum);
    }

	public boolean shouldContinueAfterError(BurnFailedException e)
			throws RemoteException 
	{
		// The same selector that chose the burn device decides whether the burn goes on after the
		// failure.
		return burnDeviceSelector.shouldContinueAfterError(e);
	}

	public void addEventHandler(Class<? extends EventObject> eventType,
			EventHandler eventHandler) {
		eventDelivery.addEventHandler(eventType, eventHandler);
	}

	public void removeEventHandler(Class<? extends EventObject> eventType,
			EventHandler eventHandler) {
		eventDelivery.removeEventHandler(eventType, eventHandler);
	}

	public void sendEvent(EventObject eventToSend) throws RemoteException
	{
		try
			{
			// Any Throwable, an Error included, is logged here and rethrown as a RemoteException
			// carrying it as the cause, so the engine side learns that delivery failed.
			eventDelivery.sendEvent(eventToSend);
			}
		catch (Throwable t)
		{
			// Log the failure here and pass it on to the remote caller
			logger.error(new ErrorLogMessage("Caught error/exception sending event"), t);
			throw new RemoteException("Caught error/exception sending event", t);
		}
	}

	public ClientFile selectNextVolumeForRestore(String[] volumeNames,
			MediaID[] validMediaIDs) throws RemoteException, IOException
	{
		// The restore selector's answer is returned unchanged, and IOException from it passes
		// straight to the remote caller.
		return restoreVolumeSelector.selectNextVolumeForRestore(volumeNames, validMediaIDs);
	}
	
	public ClientFile loadSpecificVolume(VolumeInfo desiredVolume) throws RemoteException, IOException
	{
		return restoreVolumeSelector.loadSpecificVolume(desiredVolume);
	}

	public int useLimitedPrestagingSpaceOK(long spaceAvailable, long prestagingSpaceAvailable,
			long totalSpaceAvailable) throws RemoteException {
		// The selector's int is returned unchanged. The interface defines kUseAvailableSpace,
		// kAbort, kRecheckFreeSpace and kChangeMedia for this answer.
		return burnDeviceSelector.useLimitedPrestagingSpaceOK(spaceAvailable, prestagingSpaceAvailable, totalSpaceAvailable);
	}

	public void showUpgradeAvailable(final boolean showingAutoUpgrade) throws RemoteException, IOException {
		// The dialog is built in a runnable handed to runOnUIThread, because the remote call
		// arrives on a non-UI thread and SWT widgets may only be touched on the UI thread.
		// showingAutoUpgrade is final so that the anonymous runnable can read it.
		SWTMVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{

			@Override
			protected void runTrapped() throws Exception {
				SWTMVCFactory.getMVCFactory().showUpgradeAvailableDialog(showingAutoUpgrade);				
			}
			
		});
	}

}
