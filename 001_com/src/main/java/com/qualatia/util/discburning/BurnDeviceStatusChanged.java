package com.qualatia.util.discburning;

import java.util.Hashtable;

/**
 * Sent by a device when its status (tray, media, burn state) changes. status is the platform's
 * raw status table and may be null.
 */
public class BurnDeviceStatusChanged extends BurnDeviceEvent
{
	private static final long serialVersionUID = -2608372839123556417L;

	private final Hashtable<String, Object> status;

	public BurnDeviceStatusChanged(Object source, BurnDevice device, Hashtable<String, Object> status)
	{
		super(source, device);
		this.status = status;
	}

	public Hashtable<String, Object> getStatus()
	{
		return status;
	}
}
