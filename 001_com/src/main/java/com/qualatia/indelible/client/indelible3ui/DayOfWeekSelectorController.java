/*
 * Keeps the view's seven day buttons in step with a DayOfWeekSelectorModel. Any model property
 * change repaints all seven buttons, and button presses write the view's state back into the
 * model.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DayOfWeekSelectorController implements PropertyChangeListener {
	DayOfWeekSelectorModel model;
	DayOfWeekSelectorViewIF view;
	public DayOfWeekSelectorController(DayOfWeekSelectorViewIF inView)
	{
		this.view = inView;
	}
	public void setModel(DayOfWeekSelectorModel newModel)
	{
		model = newModel;
		model.addPropertyChangeListener(this);
		// The first repaint is posted to the UI thread after subscribing, so the view shows the
		// model's starting days.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

			@Override
			public void runTrapped() 
			{
				updateFromModel();
			}
			
		});
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		updateFromModel();
	}
	
	public void dayButtonPressed(int buttonNum)
	{
		// Reads the button's state from the view instead of toggling, so the model follows what
		// the view shows.
		model.setDaySelected(buttonNum, view.buttonState(buttonNum));
	}
	
	public void addButtonPressed()
	{
		model.dateFinished();
	}
	
	public void updateFromModel()
	{
		for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++)
		{
			view.setButtonState(dayOfWeek, model.isDaySelected(dayOfWeek));
		}
	}
	
	
}
