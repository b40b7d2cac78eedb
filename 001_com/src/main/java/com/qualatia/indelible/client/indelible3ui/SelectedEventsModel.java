/*
 * Holds which initiator event the user has picked, as an EventType, and a flag saying whether a
 * destination-volume mount event may be chosen. Setting either one fires a property change.
 * setEvent maps an InitiatorEvent object onto an EventType, and getEvent goes the other way by
 * building a fresh event for the stored type, so the two round-trip. Listeners tell the two
 * properties apart by the name constants.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.SystemShutdownEvent;
import com.qualatia.indelible.client.SystemStartupEvent;
import com.qualatia.indelible.client.VolumeMountedEvent;
import com.qualatia.indelible.client.indelible3ui.SelectedEventsViewIF.EventType;

public class SelectedEventsModel extends IndelibleChangeModel
{
	public static final String kEventTypePropertyName = "eventType";
	public static final String kDestinationMountEventPossiblePropertyName = "destinationMountEventPossible";
	
	private EventType eventType;
	private boolean destinationMountEventPossible;
	
	/**
	 * Starts on the startup event, and the mount flag starts false.
	 */
	public SelectedEventsModel()
	{
		eventType = EventType.kSystemStartupEvent;
	}
	
	public void setEvent(InitiatorEvent event)
	{
		setEvent(this, event);
	}
	
	/**
	 * Each instanceof test runs in turn, so an event of none of the three classes leaves the type
	 * unchanged and fires nothing. A VolumeMountedEvent picks source or destination from
	 * isSourceVolume.
	 */
	public void setEvent(Object source, InitiatorEvent event)
	{
		if (event instanceof SystemStartupEvent)
			setEventType(source, EventType.kSystemStartupEvent);
		if (event instanceof VolumeMountedEvent)
		{
			if (((VolumeMountedEvent)event).isSourceVolume())
				setEventType(source, EventType.kSourceVolumeMountedEvent);
			else
				setEventType(source, EventType.kDestinationVolumeMountedEvent);
		}
		if (event instanceof SystemShutdownEvent)
			setEventType(source, EventType.kSystemShutdownEvent);
	}
	
	/**
	 * The source argument is handed to listeners as the origin of the change, so a view can pass
	 * itself here.
	 */
	public void setEventType(Object source, EventType newEventType)
	{
		EventType oldEventType = eventType;
		eventType = newEventType;
		firePropertyChange(source, kEventTypePropertyName, oldEventType, eventType);
	}

	public EventType getEventType()
	{
		return eventType;
	}
	
	public boolean isDestinationMountEventPossible()
	{
		return destinationMountEventPossible;
	}

	public void setDestinationMountEventPossible(Object source, boolean destinationMountEventPossible)
	{
		boolean oldDestinationMountEventPossible = this.destinationMountEventPossible;
		this.destinationMountEventPossible = destinationMountEventPossible;
		firePropertyChange(source, kDestinationMountEventPossiblePropertyName, oldDestinationMountEventPossible, destinationMountEventPossible);
	}

	/**
	 * Builds a new event on each call. The boolean given to VolumeMountedEvent mirrors
	 * isSourceVolume, so kSourceVolumeMountedEvent gives VolumeMountedEvent(true).
	 */
	public InitiatorEvent getEvent()
	{
		InitiatorEvent event = null;
		
		switch(eventType)
		{
		case kSystemStartupEvent:
			event = new SystemStartupEvent();
			break;
		case kDestinationVolumeMountedEvent:
			event = new VolumeMountedEvent(false);
			break;
		case kSourceVolumeMountedEvent:
			event = new VolumeMountedEvent(true);
			break;
		case kSystemShutdownEvent:
			event = new SystemShutdownEvent();
			break;
		default:
			break;
		}
		return event;
	}

	/**
	 * Fires with this model as the source, unlike calls to setEventType that pass in a view.
	 */
	public void reset()
	{
		setEventType(this, EventType.kSystemStartupEvent);
	}
}
