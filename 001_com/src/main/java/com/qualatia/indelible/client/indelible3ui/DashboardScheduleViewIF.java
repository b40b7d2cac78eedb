/*
 * Lets the schedule controller switch the view's queue display on or off.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface DashboardScheduleViewIF
{
	public abstract void setModel(DashboardScheduleModel scheduleModel);
	public abstract void showQueueDisplay(boolean show);

}
