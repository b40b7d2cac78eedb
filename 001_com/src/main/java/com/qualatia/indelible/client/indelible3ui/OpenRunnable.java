/*
 * Opens the tray of the given burn device, with failures logged by BurnDeviceRunnable.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.discburning.BurnDevice;

import java.io.IOException;

class OpenRunnable extends BurnDeviceRunnable
{
	OpenRunnable(BurnDevice device)
	{
		super(device);
	}

	@Override
	protected void runOnDevice() throws IOException
	{
		device.openTray();
	}
}
