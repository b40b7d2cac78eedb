/*
 * Connects an editable list of schedule events to its view: each model change refreshes the view,
 * while add and edit go through the view's event dialog before the model is updated.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScheduleEventListController
{
	private ScheduleEventListViewIF view;
	private ScheduleEventListModel model;
	
	public ScheduleEventListController(ScheduleEventListViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(final ScheduleEventListModel model)
	{
		this.model = model;
		model.addPropertyChangeListener(ScheduleEventListModel.kEventListPropertyName, new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent arg0)
			{
				updateList(false);
			}
			
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			public void runTrapped()
			{
				updateList(false);				
			}
		});
	}

	public void addSelected()
	{
		// Passes null as the event to edit; only a non-null result is added.
		ScheduleEvent addEvent = view.showScheduleEventDialog(null);
		if (addEvent != null)
			model.addEvent(addEvent);
	}
	
	public void updateList(boolean newSet)
	{		
		// Shows the model's events and then appends an empty member; with newSet true the model
		// clears its list first, so the view gets an empty array before that member.
		view.setDisplayList(model.getEventList(newSet));		
		view.addEmptyMember();
	}

	public void removeSelected(int targetNum)
	{
		model.removeEvent(targetNum);
	}

	public void editSelected(int targetNum)
	{
		ScheduleEvent editEvent = model.getEventAtIndex(targetNum);
		ScheduleEvent changedEvent = view.showScheduleEventDialog(editEvent);
		if (changedEvent != null)
			model.setEvent(targetNum, changedEvent);
	}
}
