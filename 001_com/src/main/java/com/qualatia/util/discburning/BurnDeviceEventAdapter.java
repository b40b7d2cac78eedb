/*
 * Wraps a BurnDeviceEventListener as an EventHandler, casting each event to BurnDeviceEvent.
 */
package com.qualatia.util.discburning;

import com.qualatia.util.EventHandler;

import java.util.EventObject;

/**
 * Hands BurnDeviceEvents from an EventDeliverySupport to a BurnDeviceEventListener.
 */
public class BurnDeviceEventAdapter implements EventHandler
{
	private final BurnDeviceEventListener listener;

	public BurnDeviceEventAdapter(BurnDeviceEventListener listener)
	{
		this.listener = listener;
	}

	public void handleEvent(EventObject event)
	{
		listener.burnDeviceEvent((BurnDeviceEvent)event);
	}

	/**
	 * Adapters are equal when they wrap the same listener object, and hashCode uses that object's
	 * identity. A fresh adapter can therefore stand in for one registered earlier.
	 */
	public boolean equals(Object obj)
	{
		return obj instanceof BurnDeviceEventAdapter && ((BurnDeviceEventAdapter)obj).listener == listener;
	}

	public int hashCode()
	{
		return System.identityHashCode(listener);
	}
}
