package com.qualatia.util.discburning;

/**
 * Told when burn devices appear or disappear.
 */
public interface BurnDeviceEventListener
{
	public void burnDeviceEvent(BurnDeviceEvent firedEvent);
}
