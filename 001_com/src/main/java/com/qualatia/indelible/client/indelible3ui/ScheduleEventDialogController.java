/*
 * Closes a schedule-event dialog, setting the result first (the model's event on set, null on
 * cancel) and then dismissing.
 */
package com.qualatia.indelible.client.indelible3ui;

public class ScheduleEventDialogController
{
	private ScheduleEventDialogIF view;
	private ScheduleEventModel model;

	public ScheduleEventDialogController(ScheduleEventDialogIF view)
	{
		this.view = view;
	}
	public void setModel(ScheduleEventModel model) 
	{
		this.model = model;
	}
	public void setButtonPressed() 
	{
		view.setResult(model.getEvent());
		view.dismiss();
	}
	public void cancelButtonPressed() 
	{
		view.setResult(null);
		view.dismiss();
	}

}
