/*
 * Keeps the view's shown event type and screen in step with the "eventType" property of
 * ScheduleEventModel. A user's selection is written to the model, and the model's change event
 * then updates the view. setModel also updates the view once on the UI thread, so a newly attached
 * model is shown before any change.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScheduleEventController 
{
	private ScheduleEventModel model;
	private ScheduleEventViewIF view;

	public ScheduleEventController(ScheduleEventViewIF view)
	{
		this.view = view;
	}
	public void setModel(ScheduleEventModel model) 
	{
		this.model = model;
		model.addPropertyChangeListener("eventType", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				scheduleTypeChanged();
			}
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{

			public void runTrapped() 
			{
				scheduleTypeChanged();
			}
			
		});
	}
	
	public void scheduleTypeSelected() 
	{
		// Round trip: view to model, then the "eventType" event calls scheduleTypeChanged, which
		// sets the view again.
		model.setEventType(view.getDisplayedEventType());
	}
	
	void scheduleTypeChanged()
	{
		ScheduleEventViewIF.DisplayedEventType eventType = model.getEventType();
		view.setDisplayedEventType(eventType);
		view.showScreenForEventType(eventType);
	}
}
