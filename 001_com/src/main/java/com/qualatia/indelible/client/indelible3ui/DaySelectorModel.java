/*
 * Holds one date for the day selector and recomputes the offered year range each time the date is
 * set. The range ends five years after the current year. The start is either fixed by the
 * constructor or, when automatic, the earlier of the date's year and the current year.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DaySelectorModel extends IndelibleChangeModel
{
	public static final String kDatePropertyName = "date";
	private Date date;
	private int startYear, endYear;
	private boolean setStartYearAutomatically;
	
	public DaySelectorModel()
	{
		this(true, 0);
	}
	
	public DaySelectorModel(boolean setStartYearAutomatically, int startYear)
	{
		this.setStartYearAutomatically = setStartYearAutomatically;
		this.startYear = startYear;
		setDate(new Date());
	}
	
	public void setDate(Date newDate)
	{
		Date oldDate = date;
		// Dates are cloned on the way in and out, so changing a caller's Date object can't alter
		// the stored one.
		date = (Date) newDate.clone();
		
		GregorianCalendar workCalendar = new GregorianCalendar();
		Date now = new Date();
		workCalendar.setTime(newDate);
		int setYear = workCalendar.get(Calendar.YEAR);
		workCalendar.setTime(now);
		int curYear = workCalendar.get(Calendar.YEAR);
		if (setStartYearAutomatically)
		{
			if (setYear < curYear)
				startYear = setYear;
			else
				startYear = curYear;
		}
		endYear = curYear + 5;
		
		firePropertyChange(this, kDatePropertyName, oldDate, date);
	}
	public Date getDate()
	{
		return (Date)date.clone();
	}
	public int getEndYear() {
		return endYear;
	}
	public int getStartYear() {
		return startYear;
	}
	
}
