/*
 * Serves a local DiscBurning over RMI. getBurnDeviceInfo copies each device's state into a
 * BurnDeviceInfo, and each per-device call looks the device up again by ID, then calls the
 * BurnDevice method of the same name. IOExceptions from the device reach the remote caller.
 */
package com.qualatia.util.discburning.remote;

import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.BurnDeviceID;
import com.qualatia.util.discburning.DiscBurning;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports a local DiscBurning as a RemoteDiscBurning.
 */
public class RemoteDiscBurningImpl extends UnicastRemoteObject implements RemoteDiscBurning
{
	private static final long serialVersionUID = -1560343290412358512L;

	/**
	 * Transient keeps the local DiscBurning out of this object's serialized form.
	 */
	private transient DiscBurning discBurning;

	public RemoteDiscBurningImpl(DiscBurning discBurning) throws RemoteException
	{
		// The UnicastRemoteObject constructor exports this object; if exporting fails, a
		// RemoteException is thrown.
		super();
		this.discBurning = discBurning;
	}

	public BurnDeviceInfo[] getBurnDeviceInfo() throws RemoteException
	{
		// One info per device, in getBurningDevices order; the array is empty when there are no
		// devices.
		BurnDevice[] devices = discBurning.getBurningDevices();
		BurnDeviceInfo[] returnInfo = new BurnDeviceInfo[devices.length];
		for (int curDeviceNum = 0; curDeviceNum < devices.length; curDeviceNum++)
			returnInfo[curDeviceNum] = new BurnDeviceInfo(devices[curDeviceNum]);
		return returnInfo;
	}

	/**
	 * An ID that names no current device (it went away) gives an IOException.
	 */
	private BurnDevice getDevice(BurnDeviceID deviceID) throws IOException
	{
		// The lookup runs on every call, so a device that went away since the caller's last poll
		// gives an IOException rather than a stale object.
		BurnDevice device = discBurning.getBurnDeviceForID(deviceID);
		if (device == null)
			throw new IOException("No burn device " + deviceID);
		return device;
	}

	public void openTray(BurnDeviceID deviceID) throws IOException
	{
		getDevice(deviceID).openTray();
	}

	public void closeTray(BurnDeviceID deviceID) throws IOException
	{
		getDevice(deviceID).closeTray();
	}

	public void ejectMedia(BurnDeviceID deviceID) throws IOException
	{
		getDevice(deviceID).ejectMedia();
	}

	public boolean acquireExclusiveAccess(BurnDeviceID deviceID) throws IOException
	{
		return getDevice(deviceID).acquireExclusiveAccess();
	}

	public void releaseExclusiveAccess(BurnDeviceID deviceID) throws IOException
	{
		getDevice(deviceID).releaseExclusiveAccess();
	}

	public void askForMediaReservation(BurnDeviceID deviceID) throws IOException
	{
		getDevice(deviceID).askForMediaReservation();
	}

	public void releaseMediaReservation(BurnDeviceID deviceID) throws IOException
	{
		getDevice(deviceID).releaseMediaReservation();
	}
}
