/*
 * Callbacks through which disc-burning code consults the user interface: picking a burn device,
 * deciding whether to continue after a burn failure, and approving a smaller prestaging area than
 * required.
 */
package com.qualatia.indelible.client;

import com.qualatia.util.discburning.BurnFailedException;
import com.qualatia.util.discburning.BurnSetupProperties;
import com.qualatia.util.discburning.DiscBurning;

import java.rmi.RemoteException;

/**
 * Asks the UI to choose a burn device
 *
 */
public interface BurnDeviceSelector 
{
	public BurnSetupProperties selectBurnDevice(DiscBurning discBurning, String repairText, String notRepairableText, int burnLevel);

	/**
	 * Declares RemoteException, so an implementation may be reached over RMI.
	 */
	public boolean shouldContinueAfterError(BurnFailedException e) throws RemoteException;

	public int useLimitedPrestagingSpaceOK(long burnAreaSize, long requiredSpace, long availSize);
}
