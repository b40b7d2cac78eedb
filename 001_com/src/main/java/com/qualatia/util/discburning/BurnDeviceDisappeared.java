/*
 * Event announcing that a burn device has gone. The ID constructor serves when no BurnDevice
 * object remains.
 */
package com.qualatia.util.discburning;

public class BurnDeviceDisappeared extends BurnDeviceEvent
{
	private static final long serialVersionUID = 1803306128394734291L;

	public BurnDeviceDisappeared(Object source, BurnDevice device)
	{
		super(source, device);
	}

	public BurnDeviceDisappeared(Object source, BurnDeviceID deviceID)
	{
		super(source, deviceID);
	}
}
