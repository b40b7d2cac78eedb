/*
 * Shows or hides the view's queue display depending on whether the schedule model has any queued
 * sets. setModel subscribes to the model's queued-sets event and also runs one check on the UI
 * thread, so the view starts in the right state.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DashboardScheduleController
{
	private DashboardScheduleModel model;
	private DashboardScheduleViewIF view;
	public DashboardScheduleController(DashboardScheduleViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(DashboardScheduleModel model)
	{
		this.model = model;
		model.addPropertyChangeListener(DashboardScheduleModel.kQueuedSetsChangedPropertyName, new PropertyChangeListener(){

			public void propertyChange(
					PropertyChangeEvent evt) {
				// The event's values are ignored and the count is reread. This runs on the thread
				// that fires the event, which for the schedule model is its polling loop.
				queuedSetsChanged();
			}
			
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

			@Override
			protected void runTrapped() throws Exception 
			{
				queuedSetsChanged();
			}
			
		});
	}

	protected void queuedSetsChanged() 
	{
		if (model.getNumQueuedSets() > 0)
			view.showQueueDisplay(true);
		else
			view.showQueueDisplay(false);
	}

}
