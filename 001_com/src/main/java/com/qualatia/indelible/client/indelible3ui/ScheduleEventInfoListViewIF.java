/*
 * Declares the upcoming-events list view: it takes its model and a display list, lays out, and
 * passes add, remove and edit on for a row index.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface ScheduleEventInfoListViewIF
{

	public abstract void setModel(ScheduleEventInfoListModel scheduleEventInfoListModel);

	public abstract void setDisplayList(ScheduleEventInfo[] displayList);

	public abstract void layout(boolean changed);

	public abstract void removeSelected(int targetNum);

	public abstract void editSelected(int targetNum);

	public abstract void addSelected(int targetNum);

}
