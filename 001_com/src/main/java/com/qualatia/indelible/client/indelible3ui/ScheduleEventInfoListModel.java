/*
 * Holds the ordered list of upcoming schedule event entries and tells listeners through the
 * eventList property when the list is replaced.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.util.ArrayList;

public class ScheduleEventInfoListModel extends IndelibleChangeModel
{

	private ArrayList<ScheduleEventInfo> events;
	public static final String kEventListPropertyName = "eventList";

	public ScheduleEventInfoListModel()
	{
		events = new ArrayList<ScheduleEventInfo>();
	}

	/**
	 * Marks the model changed and fires eventList with old and new values that differ.
	 */
	private void setChanged()
	{
		setChanged(this, true);
		firePropertyChange(kEventListPropertyName, false, true);
	}

	public int getNumEvents()
	{
		return events.size();
	}

	public ScheduleEventInfo getEventAtIndex(int index)
	{
		return events.get(index);
	}

	public ScheduleEventInfo[] getEventList()
	{
		ScheduleEventInfo[] returnList = null;

		returnList = new ScheduleEventInfo[events.size()];
		// Returns a new array sized to the list, so changing it does not alter the model.
		returnList = events.toArray(returnList);

		return returnList;
	}

	public void setEventInfoList(ScheduleEventInfo[] events)
	{
		// Replaces the contents in place and fires eventList without marking the model changed.
		this.events.clear();
		for (ScheduleEventInfo curEvent : events)
		{
			this.events.add(curEvent);
		}
		firePropertyChange(kEventListPropertyName, false, true);
	}
}
