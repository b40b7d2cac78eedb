/*
 * Base for burn device actions that are handed to another thread as plain Runnables. Each subclass
 * puts one device call in runOnDevice, and run logs any IOException it throws with the device
 * name. Other exceptions are not caught here.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Runs one burn device operation off the UI thread; a failure is logged.
 */
abstract class BurnDeviceRunnable implements Runnable
{
	/**
	 * The device every subclass acts on; it is fixed at construction.
	 */
	protected final BurnDevice device;

	/**
	 * CloseRunnable, EjectRunnable, OpenRunnable, ReleaseDeviceRunnable and ReserveDeviceRunnable
	 * subclass this.
	 */
	BurnDeviceRunnable(BurnDevice device)
	{
		this.device = device;
	}

	protected abstract void runOnDevice() throws IOException;

	public void run()
	{
		try
		{
			runOnDevice();
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Burn device {0} operation failed", new Serializable[]{device.getName()}), e);
		}
	}
}
