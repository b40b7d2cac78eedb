/*
 * Connects a dates view to a SelectedDatesModel: the add button calls dateFinished, which
 * publishes the current date as "selectedDate". setModel must run before addButtonPressed, or
 * model is still null.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SelectedDatesController 
{
	SelectedDatesModel model;
	SelectedDatesViewIF view;
	
	public SelectedDatesController(SelectedDatesViewIF newView)
	{
		view = newView;
	}
	
	public void addButtonPressed()
	{
		model.dateFinished();
	}
	public void setModel(SelectedDatesModel newModel)
	{
		model = newModel;
		model.addPropertyChangeListener(SelectedDatesModel.kDateProperty, new PropertyChangeListener()
		{

			public void propertyChange(PropertyChangeEvent evt) {
				// Each "date" event from the model is routed to dateChanged.
				dateChanged();
			}
			
		});
	}

	public void dateChanged()
	{
		model.getDate();
	}
}
