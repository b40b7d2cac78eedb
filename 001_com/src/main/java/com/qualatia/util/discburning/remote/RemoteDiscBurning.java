package com.qualatia.util.discburning.remote;

import com.qualatia.util.discburning.BurnDeviceID;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A DiscBurning exported over RMI, so another process can see the burners and choose one. Devices
 * are named by their IDs; burning itself stays with the exporting process.
 */
public interface RemoteDiscBurning extends Remote
{
	public BurnDeviceInfo[] getBurnDeviceInfo() throws RemoteException;
	public void openTray(BurnDeviceID deviceID) throws RemoteException, IOException;
	public void closeTray(BurnDeviceID deviceID) throws RemoteException, IOException;
	public void ejectMedia(BurnDeviceID deviceID) throws RemoteException, IOException;
	public boolean acquireExclusiveAccess(BurnDeviceID deviceID) throws RemoteException, IOException;
	public void releaseExclusiveAccess(BurnDeviceID deviceID) throws RemoteException, IOException;
	public void askForMediaReservation(BurnDeviceID deviceID) throws RemoteException, IOException;
	public void releaseMediaReservation(BurnDeviceID deviceID) throws RemoteException, IOException;
}
