/*
 * Holds a plan's schedule as one-shot or repeating dates plus a list of initiator events, and
 * answers when the plan should next run. Dates live in a TreeMap keyed by their millisecond value,
 * so adding two dates with the same instant keeps only the later one, and removal works by
 * instant. After a scheduled date has run, dateCompleted drops it and re-inserts a repeating date
 * under its next time. Every method that changes the map or the list is synchronized on the plan.
 */
package com.qualatia.indelible.client;

import com.qualatia.util.DateComparator;
import com.qualatia.util.RepeatingDate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

public class ScheduledExecutionPlan extends ExecutionPlan implements Serializable
{
	static final long serialVersionUID = 7651878219842901679L;
	/**
	 * Keyed by getTime() at insertion, so iteration and the copied arrays follow ascending stored
	 * instants.
	 */
	TreeMap<Long, Date>atList;
	Vector<InitiatorEvent>eventList;
	boolean wakeFromSleepOrPowerOff = true;	// Wake from sleep or power off unless told not to
	
	public ScheduledExecutionPlan()
	{
		atList = new TreeMap<>();
		eventList = new Vector<>();
	}

	/**
	 * Returns the next time after 'checkTime' at which this plan will be executed, or null if there is none
	 * @param checkTime
	 * @return
	 */
	public synchronized Date getNextExecutionTime(Date checkTime)
	{
		if (atList.size() == 0)
			return null;
		Date[] scheduleDates = new Date[atList.size()];
		Collection<Date>values = atList.values();
		scheduleDates = values.toArray(scheduleDates);
		Date[] returnDates = new Date[scheduleDates.length];
		for (int curDateNum = 0; curDateNum < scheduleDates.length; curDateNum++)
		{
			if (scheduleDates[curDateNum] instanceof RepeatingDate)
			{
				RepeatingDate curRepeatDate = (RepeatingDate) scheduleDates[curDateNum];
				// A repeating date is resolved to its next occurrence relative to checkTime. A
				// plain date is used as stored, even if it is already past.
				returnDates[curDateNum] = new Date(curRepeatDate.getNextTime(checkTime.getTime(), true));
			}
			else
				returnDates[curDateNum] = scheduleDates[curDateNum];
		}
		Arrays.sort(returnDates, new DateComparator());
		for (int curDateNum = 0; curDateNum < returnDates.length; curDateNum++)
		{
			Date returnDate = returnDates[curDateNum];
			// Only strictly later dates count. With one-shot dates at 100 and 300 ms and checkTime
			// 200, the 100 is skipped and 300 is returned; a checkTime of 300 returns null.
			if (returnDate.getTime() > checkTime.getTime())
				return returnDate;
		}
		return null;
	}
	public synchronized Date[] getExecutionAtDates()
	{
		Date[] returnDates = new Date[atList.size()];
		Collection<Date>values = atList.values();
		returnDates = values.toArray(returnDates);
		return returnDates;
	}
	
	public int getNumDates()
	{
		return atList.size();
	}
	public int getNumEvents()
	{
		return eventList.size();
	}
	
	public boolean isWakeFromSleepOrPowerOff()
	{
		return wakeFromSleepOrPowerOff;
	}

	public void setWakeFromSleepOrPowerOff(boolean wakeFromSleepOrPowerOff)
	{
		this.wakeFromSleepOrPowerOff = wakeFromSleepOrPowerOff;
	}

	public synchronized void addExecutionAtDate(Date executeAt)
	{
		atList.put(new Long(executeAt.getTime()), executeAt);
	}
	
	public synchronized void clearDatesAndEvents()
	{
		atList.clear();
		eventList.clear();
	}
	
	public synchronized void removeExecutionAtDate(Date removeDate)
	{
		atList.remove(new Long(removeDate.getTime()));
	}
	
	public synchronized void addInitiatorEvent(InitiatorEvent newEvent)
	{
		eventList.add(newEvent);
	}
	
	public synchronized void removeInitiatorEvent(InitiatorEvent removeEvent)
	{
		eventList.remove(removeEvent);
	}
	
	public synchronized void dateCompleted(Date completedDate)
	{
		// If completedDate is not a key, get yields null, the instanceof test fails and nothing is
		// re-added.
		Long key = new Long(completedDate.getTime());
		Object dateObj = atList.get(key);
		atList.remove(key);
		if (dateObj instanceof RepeatingDate)
		{
			RepeatingDate date = (RepeatingDate)dateObj;
			key = new Long(date.getNextTime());
			atList.put(key, date);
		}
	}
	
	public InitiatorEvent[] getInitiatingEvents()
	{
		InitiatorEvent[] returnEvents = new InitiatorEvent[eventList.size()];
		returnEvents = eventList.toArray(returnEvents);
		return returnEvents;
	}
	@Override
	public void onSuccess() 
	{
		// Nothing to do
	}
	@Override
	public void onError() 
	{
		// Nothing to do
	}
}
