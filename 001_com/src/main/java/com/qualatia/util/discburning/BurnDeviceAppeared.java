/*
 * Event announcing that a burn device has become available. It carries only the device's ID.
 */
package com.qualatia.util.discburning;

public class BurnDeviceAppeared extends BurnDeviceEvent
{
	private static final long serialVersionUID = -7467460389458271032L;

	public BurnDeviceAppeared(Object source, BurnDevice device)
	{
		super(source, device);
	}

	public BurnDeviceAppeared(Object source, BurnDeviceID deviceID)
	{
		super(source, deviceID);
	}
}
