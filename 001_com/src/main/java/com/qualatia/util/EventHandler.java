package com.qualatia.util;

import java.util.EventObject;

/**
 * Receives the events an EventDeliverySupport delivers for the event classes it was added for.
 */
public interface EventHandler
{
	public void handleEvent(EventObject eventToHandle);
}
