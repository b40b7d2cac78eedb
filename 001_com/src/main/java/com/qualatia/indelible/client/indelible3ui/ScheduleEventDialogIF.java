/*
 * Dialog contract: open returns a ScheduleEvent, while setResult and dismiss are what
 * ScheduleEventDialogController calls, passing null as the result on cancel.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface ScheduleEventDialogIF
{
	public ScheduleEvent open();
	public void setResult(ScheduleEvent eventToSchedule);
	public void dismiss();
	public void setModel(ScheduleEventModel model);
}
