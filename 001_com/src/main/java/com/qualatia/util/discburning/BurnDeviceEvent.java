package com.qualatia.util.discburning;

import java.util.EventObject;

/**
 * An event about one burn device. It carries the device's ID, so it still names the device once
 * the device is gone.
 */
public abstract class BurnDeviceEvent extends EventObject
{
	private static final long serialVersionUID = 3047797427311575364L;

	private final BurnDeviceID deviceID;

	public BurnDeviceEvent(Object source, BurnDevice device)
	{
		this(source, device != null ? device.getID() : null);
	}

	public BurnDeviceEvent(Object source, BurnDeviceID deviceID)
	{
		super(source);
		this.deviceID = deviceID;
	}

	public BurnDeviceID getDeviceID()
	{
		return deviceID;
	}
}
