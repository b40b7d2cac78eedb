/*
 * Connects a ScheduleBackupViewIF to a ScheduleBackupModel. The button handlers dismiss the view
 * with one of three result codes. As a listener on the whole model, it enables the schedule button
 * only while the event list is non-empty and reloads the view after every model change. The
 * handlers use view and model without null checks, so both setters must run first.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScheduleBackupController implements PropertyChangeListener
{
	/**
	 * Result codes passed to view.dismiss.
	 */
	public static final int kSchedule = 0;
	public static final int kCancelled = 1;
	public static final int kUnschedule = 2;
	
	ScheduleBackupViewIF view;
	ScheduleBackupModel model;
	
	public ScheduleBackupController()
	{
	}
	public void setView(ScheduleBackupViewIF newView)
	{
		view = newView;
	}

	public void cancelButtonPressed() 
	{
		view.dismiss(kCancelled);
	}

	public void scheduleButtonPressed() 
	{
		// The view is dismissed before the model fires "scheduleFinished".
		view.dismiss(kSchedule);
		model.scheduleFinished();
	}

	public void unscheduleButtonPressed()
	{
		view.dismiss(kUnschedule);
	}

	public void propertyChange(PropertyChangeEvent evt) 
	{
		if (evt.getPropertyName().equals(ScheduleBackupModel.kEventsListPropertyName))
		{
			if (model.getNumEvents() > 0)
				view.enableScheduleButton(true);
			else
				view.enableScheduleButton(false);
		}
		// Runs for every property the model fires, including eventAdded and eventRemoved, so one
		// add causes more than one reload.
		view.reloadView();
	}

	public void eventListSelected()
	{
		view.enableRemoveButton(true);
	}

	public void removeButtonPressed()
	{
		int index = view.getSelectedEventListIndex();
		model.removeEventAtIndex(index);
		// The buttons are switched off only once the list is empty. The "events" change fired by
		// removeEventAtIndex also reaches propertyChange, which sets the schedule button again.
		if (model.getNumEvents() == 0)
		{
			view.enableRemoveButton(false);
			view.enableScheduleButton(false);
		}
	}

	public void setModel(ScheduleBackupModel newModel) 
	{
		model = newModel;
		model.addPropertyChangeListener(this);
	}

	public void show() 
	{
		view.showEventSelector(ScheduleBackupViewIF.kSelectedDateSelector);
	}
}
