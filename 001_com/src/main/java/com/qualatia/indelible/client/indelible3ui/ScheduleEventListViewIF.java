/*
 * Declares the editable schedule list view: it shows events plus an empty entry, opens the event
 * dialog that returns a new or edited event, and passes on add, remove, edit and refresh requests.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface ScheduleEventListViewIF
{
	public abstract void setModel(ScheduleEventListModel model);

	public abstract void setDisplayList(ScheduleEvent[] displayList);

	public abstract void addEmptyMember();

	public abstract void layout(boolean changed);

	public abstract ScheduleEvent showScheduleEventDialog(ScheduleEvent editEvent);

	public abstract void addSelected(int selected);

	public abstract void removeSelected(int targetNum);

	public abstract void editSelected(int targetNum);

	public abstract void updateList(boolean newSet);

}
