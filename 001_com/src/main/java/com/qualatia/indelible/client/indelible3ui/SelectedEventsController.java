/*
 * Connects an event-selection view to a SelectedEventsModel. Each button handler sets one event
 * type, passing this controller as the source. setModel first copies the current event type and
 * destination-mount availability into the view and then listens for later changes. The "eventType"
 * listener is built with this controller, the same object that setEventType is given as the
 * source.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.IgnoreSourcePropertyChangeAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SelectedEventsController 
{
	SelectedEventsModel model;
	SelectedEventsViewIF view;
	
	public SelectedEventsController(SelectedEventsViewIF inView)
	{
		view = inView;
	}
	
	public void destinationVolumeAppearanceButtonPressed()
	{
		model.setEventType(this, SelectedEventsViewIF.EventType.kDestinationVolumeMountedEvent);
	}
	
	public void systemStartupButtonPressed()
	{
		model.setEventType(this, SelectedEventsViewIF.EventType.kSystemStartupEvent);
	}
	
	public void systemShutdownButtonPressed()
	{
		model.setEventType(this, SelectedEventsViewIF.EventType.kSystemShutdownEvent);
	}
	
	public void sourceVolumeAppearanceButtonPressed()
	{
		model.setEventType(this, SelectedEventsViewIF.EventType.kSourceVolumeMountedEvent);
	}
	public void setModel(SelectedEventsModel newModel)
	{
		model = newModel;
		
		// The view is synced before any listener is added, so it matches the model even when no
		// event follows.
		view.setSelectedEvent(model.getEventType());
		view.enableDestinationMountEvent(model.isDestinationMountEventPossible());
		
		model.addPropertyChangeListener("destinationMountEventPossible", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) {
				// Rereads availability from the model instead of using the event's value.
				view.enableDestinationMountEvent(model.isDestinationMountEventPossible());	
			}
			
		});
		model.addPropertyChangeListener("eventType", new IgnoreSourcePropertyChangeAdapter(this)
		{
			@Override
			protected void handlePropertyChange(PropertyChangeEvent evt)
			{
				// The view is refreshed from the model's current event type rather than from the
				// event.
				view.setSelectedEvent(model.getEventType());
			}
		});
	}

}
