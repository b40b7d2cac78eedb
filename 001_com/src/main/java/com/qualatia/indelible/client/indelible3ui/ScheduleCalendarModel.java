/*
 * Holds the date whose month a schedule calendar shows and answers whether a given day has a
 * scheduled event. setDate, nextMonth, prevMonth and goToToday each fire "date". An "eventList"
 * change on the parent ScheduleEventListModel is re-fired as "schedules" so views redraw.
 * isScheduledForDate compares each event in the parent's list by calendar day.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.RepeatingDate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.GregorianCalendar;

public class ScheduleCalendarModel extends IndelibleChangeModel 
{
	private Date date;
	private ScheduleEventListModel parent;
	

	public static final String kDatePropertyName = "date";
	public static final String kSchedulesPropertyName = "schedules";
	public ScheduleCalendarModel(ScheduleEventListModel parent)
	{
		// Starts at the current moment.
		date = new Date();
		this.parent = parent;
		parent.addPropertyChangeListener("eventList", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				firePropertyChange(kSchedulesPropertyName, false, true);
			}
			
		});
	}
	public void setDate(Date date) 
	{
		setDate(this, date);
	}

	public void setDate(Object source, Date date)
	{
		// The caller's source is passed through so listeners can tell who moved the date.
		Date oldDate = this.date;
		this.date = date;
		firePropertyChange(source, kDatePropertyName, oldDate, date);
	}
	
	public Date getDate()
	{
		return date;
	}

	public void nextMonth() 
	{
		GregorianCalendar workCalendar = new GregorianCalendar();
		workCalendar.setTime(date);
		// Calendar.add clamps the day of month, so January 31 becomes the last day of February.
		workCalendar.add(GregorianCalendar.MONTH, 1);
		setDate(workCalendar.getTime());
	}

	public void goToToday() 
	{
		setDate(new Date());
	}

	public void prevMonth() 
	{
		GregorianCalendar workCalendar = new GregorianCalendar();
		workCalendar.setTime(date);
		workCalendar.add(GregorianCalendar.MONTH, -1);
		setDate(workCalendar.getTime());
	}

	public boolean isScheduledForDate(Date checkDate)
	{
		GregorianCalendar workCalendar = new GregorianCalendar();
		workCalendar.setTime(checkDate);
		workCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		workCalendar.set(GregorianCalendar.MINUTE, 0);
		workCalendar.set(GregorianCalendar.SECOND, 0);	// Clear the time of day so checkDate is the start of the day
		workCalendar.set(GregorianCalendar.MILLISECOND, 0);
		checkDate = workCalendar.getTime();
		workCalendar.add(GregorianCalendar.SECOND, -1);	// Search repeating dates from one second before the start of the day
		Date startDate = workCalendar.getTime();
		for (ScheduleEvent curEvent:parent.getEventList(false))
		{
			Date curScheduleDate = curEvent.getDateEvent();
			if (curScheduleDate != null)
			{
				if (curScheduleDate instanceof RepeatingDate)
				{
					// Only the first occurrence after startDate is checked. It matches when it
					// lands on checkDate's calendar day, so a repeat whose next firing is on a
					// later day gives false for this day.
					Date nextDate = new Date(((RepeatingDate)curScheduleDate).getNextTime(startDate.getTime()));
					if (datesAreEqual(nextDate, checkDate))
						return true;
				}
				else
				{
					// A one-off date matches at any time of day, because datesAreEqual ignores
					// hours.
					if (datesAreEqual(checkDate, curScheduleDate))
						return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Calendars reused by datesAreEqual
	 */
	GregorianCalendar workCalendar1 = new GregorianCalendar();
	GregorianCalendar workCalendar2 = new GregorianCalendar();

	/**
	 * Returns true when both dates fall on the same year, month and day
	 */
	private synchronized boolean datesAreEqual(Date date1, Date date2)
	{
		workCalendar1.setTime(date1);
		workCalendar2.setTime(date2);
		// The calendars use the default time zone, so 23:59 on one day and 00:01 the next differ
		// by DAY_OF_MONTH.
		if (workCalendar1.get(GregorianCalendar.YEAR) != workCalendar2.get(GregorianCalendar.YEAR))
			return false;
		if (workCalendar1.get(GregorianCalendar.MONTH) != workCalendar2.get(GregorianCalendar.MONTH))
			return false;
		if (workCalendar1.get(GregorianCalendar.DAY_OF_MONTH) != workCalendar2.get(GregorianCalendar.DAY_OF_MONTH))
			return false;
		return true;
	}
}
