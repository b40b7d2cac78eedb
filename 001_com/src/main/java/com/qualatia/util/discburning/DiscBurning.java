package com.qualatia.util.discburning;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

/**
 * The burners of a machine: the devices present, notice of devices coming and going, and burning
 * a volume onto the media in one of them.
 */
public interface DiscBurning
{
	public BurnDevice[] getBurningDevices();
	public BurnDevice getBurnDeviceForID(BurnDeviceID deviceID);
	public void addBurnDeviceEventListener(BurnDeviceEventListener addListener);
	public void removeBurnDeviceEventListener(BurnDeviceEventListener removeListener);
	public BurnVolume createRecordableVolume(String volumeName, PauserControlleeIF pauser) throws IOException, AbortedException;
	/**
	 * Burns volumeToBurn onto the media in burnDevice and returns once the burn has finished.
	 */
	public void burnVolume(BurnDevice burnDevice, BurnVolume volumeToBurn, BurnSetupProperties burnProperties,
			BurnProgressIndicator burnProgress, PauserControlleeIF pauser) throws BurnFailedException, AbortedException;
	public void close() throws IOException;
}
