/*
 * Keeps the editable list of schedule events for one operation set, loaded from a scheduled
 * execution plan and changed by add, remove and set calls. Each change fires eventList and marks
 * the model changed, while loading fires eventList but clears the changed flag. It also carries a
 * CD/DVD destination flag and a calendar model built over this list.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.InitiatorEvent;
import com.qualatia.indelible.client.ScheduledExecutionPlan;

import java.util.ArrayList;
import java.util.Date;

public class ScheduleEventListModel extends IndelibleChangeModel
{

	private ArrayList<ScheduleEvent> events = new ArrayList<ScheduleEvent>();
	private boolean destinationCDDVD;
	public static final String kEventListPropertyName = "eventList";
	private ScheduleCalendarModel calendarModel = new ScheduleCalendarModel(this);

	public void setFromSchedule(ScheduledExecutionPlan schedulePlan)
	{
		events.clear();
		// Initiator events go in before fixed execution dates, so indices follow that order; a
		// null plan leaves the list empty.
		if (schedulePlan != null)
		{
			InitiatorEvent planEvents[] = schedulePlan.getInitiatingEvents();
			for (int curEventNum = 0; curEventNum < planEvents.length; curEventNum++)
			{
				events.add(new ScheduleEvent(planEvents[curEventNum]));
			}

			Date executionDates[] = schedulePlan.getExecutionAtDates();
			for (int curDateNum = 0; curDateNum < executionDates.length; curDateNum++)
			{
				events.add(new ScheduleEvent(executionDates[curDateNum]));
			}
		}
		firePropertyChange(kEventListPropertyName, false, true);
		// Cleared after firing, so a freshly loaded schedule counts as unchanged.
		setChanged(this, false);
	}

	public void addEvent(InitiatorEvent addEvent)
	{
		events.add(new ScheduleEvent(addEvent));
		setChanged();
	}
	
	public void addEvent(Date dateEvent)
	{
		events.add(new ScheduleEvent(dateEvent));
		setChanged();
	}
	
	public void addEvent(ScheduleEvent addEvent)
	{
		events.add(addEvent);
		setChanged();
	}
	
	/**
	 * targetNum must be a valid index, or ArrayList throws IndexOutOfBoundsException before any
	 * change is fired.
	 */
	public void removeEvent(int targetNum)
	{
		events.remove(targetNum);
		setChanged();
	}
	
	public void setEvent(int targetNum, ScheduleEvent changedEvent)
	{
		events.set(targetNum, changedEvent);
		setChanged();
	}
	
	private void setChanged()
	{
		setChanged(this, true);
		firePropertyChange(kEventListPropertyName, false, true);
	}

	public int getNumEvents()
	{
		return events.size();
	}
	
	public ScheduleEvent getEventAtIndex(int index)
	{
		return events.get(index);
	}
	
	public void setDestinationCDDVD(boolean CDDVD)
	{
		destinationCDDVD = CDDVD;
	}
	
	public boolean isDestinationCDDVD()
	{
		return destinationCDDVD;
	}
	
	public ScheduleEvent [] getEventList(boolean newSet)
	{
		ScheduleEvent returnList[] = null;
		
		// With newSet true the stored events are cleared, not just hidden, and no change is fired,
		// so the model stays empty until events are added again.
		if (!newSet)
		{
			returnList = new ScheduleEvent[events.size()];
			returnList = events.toArray(returnList);
		}
		else
		{
			events.clear();
			returnList = new ScheduleEvent[0];
		}
		
		return returnList;
	}

	public ScheduleCalendarModel getCalendarModel()
	{
		return calendarModel;
	}
}
