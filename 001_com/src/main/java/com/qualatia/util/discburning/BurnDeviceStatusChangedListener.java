/*
 * Receives BurnDeviceStatusChanged events through BurnDevice.addStatusChangedListener.
 */
package com.qualatia.util.discburning;

public interface BurnDeviceStatusChangedListener
{
	public void burnDeviceStatusChanged(BurnDeviceStatusChanged event);
}
