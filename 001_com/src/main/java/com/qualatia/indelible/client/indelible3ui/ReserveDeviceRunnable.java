/*
 * Takes the device for exclusive use, and asks for a media reservation only once exclusive access
 * has been acquired.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.discburning.BurnDevice;

import java.io.IOException;

class ReserveDeviceRunnable extends BurnDeviceRunnable
{
	ReserveDeviceRunnable(BurnDevice device)
	{
		super(device);
	}

	@Override
	protected void runOnDevice() throws IOException
	{
		if (device.acquireExclusiveAccess())
			device.askForMediaReservation();
	}
}
