/*
 * Gives up the device in reverse order of reserving it: first the media reservation, then
 * exclusive access.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.discburning.BurnDevice;

import java.io.IOException;

class ReleaseDeviceRunnable extends BurnDeviceRunnable
{
	ReleaseDeviceRunnable(BurnDevice device)
	{
		super(device);
	}

	@Override
	protected void runOnDevice() throws IOException
	{
		device.releaseMediaReservation();
		device.releaseExclusiveAccess();
	}
}
