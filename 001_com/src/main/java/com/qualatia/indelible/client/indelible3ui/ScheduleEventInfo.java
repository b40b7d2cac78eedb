/*
 * Pairs a scheduled execution plan with one of its schedule events and the next date that event
 * fires, so a list of upcoming events can show the plan name, a display string for the event and
 * the next date.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ScheduledExecutionPlan;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleEventInfo
{
	private ScheduledExecutionPlan	plan;
	private ScheduleEvent event;
	private Date nextEvent;
	
	public ScheduleEventInfo(ScheduledExecutionPlan plan, ScheduleEvent event, Date nextEvent)
	{
		this.plan = plan;
		this.event = event;
		this.nextEvent = nextEvent;
	}

	public String getPlanName()
	{
		return plan.getName();
	}
	
	public String getEventString()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		String eventString;
		if (event.getClass().equals(Date.class))
			eventString = dateFormat.format(event);
		else
			eventString = event.toString();
		// Only the first character is uppercased, e.g. "every day" becomes "Every day";
		// substring(0, 1) needs a non-empty string.
		String startChar = eventString.substring(0, 1);
		String remainder = eventString.substring(1);
		eventString = startChar.toUpperCase() + remainder;
		return eventString;
	}
	
	public Date getNextEvent()
	{
		return nextEvent;
	}

	public ScheduledExecutionPlan getPlan()
	{
		return plan;
	}

	public ScheduleEvent getEvent()
	{
		return event;
	}
}
