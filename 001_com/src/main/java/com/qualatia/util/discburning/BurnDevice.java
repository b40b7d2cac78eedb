package com.qualatia.util.discburning;

import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.EventDeliverySupport;
import com.qualatia.util.EventHandler;

import java.io.IOException;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * One CD/DVD burner. Subclasses report the device's state and drive the hardware; this class keeps
 * the name and ID and delivers BurnDeviceStatusChanged events, which subclasses send through
 * deliverySupport.
 */
public abstract class BurnDevice
{
	private final String name;
	private final BurnDeviceID id;
	protected EventDeliverySupport deliverySupport;
	private final Hashtable<BurnDeviceStatusChangedListener, EventHandler> statusHandlers = new Hashtable<BurnDeviceStatusChangedListener, EventHandler>();

	public BurnDevice(String name, BurnDeviceID id, CheckCorrectDispatchThread threadChecker)
	{
		this.name = name;
		this.id = id;
		deliverySupport = new EventDeliverySupport(threadChecker);
	}

	public String getName()
	{
		return name;
	}

	public BurnDeviceID getID()
	{
		return id;
	}

	/**
	 * Adding the same listener twice has no further effect.
	 */
	public void addStatusChangedListener(final BurnDeviceStatusChangedListener listener)
	{
		EventHandler handler;
		synchronized (statusHandlers)
		{
			if (statusHandlers.containsKey(listener))
				return;
			handler = new EventHandler()
			{
				public void handleEvent(EventObject event)
				{
					listener.burnDeviceStatusChanged((BurnDeviceStatusChanged)event);
				}
			};
			statusHandlers.put(listener, handler);
		}
		deliverySupport.addEventHandler(BurnDeviceStatusChanged.class, handler);
	}

	public void removeStatusChangedListener(BurnDeviceStatusChangedListener listener)
	{
		EventHandler handler = statusHandlers.remove(listener);
		if (handler != null)
			deliverySupport.removeEventHandler(BurnDeviceStatusChanged.class, handler);
	}

	/**
	 * Each available speed as a multiple of the media's 1x rate, in the order of
	 * getAvailableSpeeds (whose first entry is that 1x rate). Empty when no speeds are known.
	 */
	public int[] getAvailableSpeedMultiples()
	{
		double[] speeds = getAvailableSpeeds();
		if (speeds == null || speeds.length < 2 || speeds[0] <= 0.0)
			return new int[0];
		int[] multiples = new int[speeds.length];
		for (int curSpeedNum = 0; curSpeedNum < speeds.length; curSpeedNum++)
			multiples[curSpeedNum] = (int)Math.round(speeds[curSpeedNum] / speeds[0]);
		return multiples;
	}

	public abstract BurnState getBurnState();
	public abstract MediaState getMediaState();
	public abstract MediaStatus getMediaStatus();
	public abstract MediaType getMediaType();
	public abstract MediaType[] getSupportedMedia();
	/**
	 * Free space on the loaded media, in bytes.
	 */
	public abstract long getAvailableSpace();
	/**
	 * Burn speeds in KB/sec; the first entry is the 1x rate of the loaded media.
	 */
	public abstract double[] getAvailableSpeeds();
	public abstract boolean canTrayOpen();
	public abstract boolean isTrayOpen();
	public abstract void openTray() throws IOException;
	public abstract void closeTray() throws IOException;
	public abstract void ejectMedia() throws IOException;
	public abstract boolean acquireExclusiveAccess() throws IOException;
	public abstract void releaseExclusiveAccess() throws IOException;
	public abstract boolean isAccessExclusive();
	public abstract void askForMediaReservation() throws IOException;
	public abstract void releaseMediaReservation() throws IOException;
	public abstract boolean isMediaReserved();

	public boolean equals(Object obj)
	{
		if (!(obj instanceof BurnDevice))
			return false;
		BurnDeviceID otherID = ((BurnDevice)obj).id;
		return id == null ? otherID == null && obj == this : id.equals(otherID);
	}

	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
