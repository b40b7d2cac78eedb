/*
 * Holds the settings of a repeating interval (unit type, amount, day of week, a time-of-day model
 * and a start-day model) and converts them to and from an IntervalDate. getIntervalDate builds a
 * start date from these settings. setDate loads one back, translating between this class's unit
 * constants and IntervalDate's numeric units. Changes to units, amount and day of week are
 * announced as property changes, which the interval controller listens to.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.IntervalDate;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class IntervalSelectorModel extends IndelibleChangeModel
{
    public static final String kSelectedDatePropertyName = "selectedDate";
    public static final String kAmountPropertyName = "amount";
	public static final String kUnitsPropertyName = "units";
	public static final String kDayOfWeekPropertyName = "dow";
	private int amount;
	private int units;
	/**
	 * Hour and minute of day read by getIntervalDate and written by setDate and reset.
	 */
	private TimeSelectorModel timeSelectorModel = new TimeSelectorModel();
	private DaySelectorModel startDaySelectorModel = new DaySelectorModel();
	/**
	 * Day number with Monday = 0 through Sunday = 6, used as an index into kDaysToCalendarDays.
	 */
	private int dayOfWeek;
	public static final int kMinutes = 0;
	public static final int kHours = 1;
	public static final int kDays = 2;
	public static final int kWeeks = 3;
	
	/**
	 * Maps day numbers (Monday = 0) to Calendar constants; kCalendarDaysToDays performs the
	 * reverse mapping.
	 */
	private static final int[] kDaysToCalendarDays = new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
		                                                   Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
		                                                   Calendar.SUNDAY};
	
	// Indexed by Calendar day of week (Sunday = 1), gives the day number (Monday = 0)
	private static final int kCalendarDaysToDays[] = new int[] { -1, 6, 0, 1, 2, 3, 4, 5 };
	
	/**
	 * Returns the choice labels for a unit type, or null for an unknown type: hours 1 to 23, days
	 * 1 to 30, weeks 1 to 4.
	 */
	public String [] getValuesForUnitType(int unitType)
	{
        String [] returnValues = null;
        switch(unitType)
        {
        case kMinutes:
            // Fifteen labels: 1 to 4 at indexes 0 to 3, then the multiples of five from 5 to 55 at
            // indexes 4 to 14.
            returnValues = new String[15];
            for (int curMinute = 1; curMinute < 5; curMinute ++)
            {
                returnValues[curMinute - 1] = Integer.toString(curMinute);
            }
            for (int curMinute = 1; curMinute < 12; curMinute ++)
            {
                returnValues[curMinute + 3] = Integer.toString(curMinute * 5);
            }
            break;
            
        case kHours:
            returnValues = new String[23];
            for (int curHour = 1; curHour < 24; curHour ++)
            {
                returnValues[curHour - 1] = Integer.toString(curHour);
            }
            break;
            
        case kDays:
            returnValues = new String[30];
            for (int curDay = 1; curDay <= 30; curDay ++)
            {
                returnValues[curDay - 1] = Integer.toString(curDay);
            }
            break;
            
        case kWeeks:
            returnValues = new String[4];
            for (int curWeek = 1; curWeek <= 4; curWeek ++)
            {
                returnValues[curWeek - 1] = Integer.toString(curWeek);
            }
            break;
        }
        
	    return returnValues;
	}

	public void setUnitsType(int newUnits)
	{
		int oldUnits = units;
		units = newUnits;
		firePropertyChange(kUnitsPropertyName, oldUnits, units);
	}
	
	public int getUnitsType()
	{
		return units;
	}
	
    public void setAmount(int newAmount)
    {
        int oldAmount = amount;
        amount = newAmount;
        firePropertyChange(kAmountPropertyName, oldAmount, amount);
    }
    
    public int getAmount()
    {
        return amount;
    }
    public IntervalDate getIntervalDate()
    {
		IntervalDate returnDate = null;
        
		int hour = timeSelectorModel.getHour();
		int minute = timeSelectorModel.getMinute();
		GregorianCalendar workCalendar = new GregorianCalendar();
		// Day intervals start from the chosen start day; every other unit starts from today.
		if (units == kDays)
		{
			workCalendar.setTime(startDaySelectorModel.getDate());
		}
		else
		{
			workCalendar.setTime(new Date());
		}
		workCalendar.set(Calendar.HOUR_OF_DAY, hour);
		workCalendar.set(Calendar.MINUTE, minute);
		workCalendar.set(Calendar.SECOND, 0);
		workCalendar.set(Calendar.MILLISECOND, 0);
		switch (units)
		{
		case kMinutes:
			// Minute intervals start today at the chosen hour with the minute zeroed, for example
			// 14:00 for a chosen time of 14:25.
			workCalendar.set(Calendar.MINUTE, 0);
			Date startDate = workCalendar.getTime();
			returnDate = new IntervalDate(startDate, IntervalDate.kMinutes, amount, false);
			break;
			
		case kHours:
			// Hour intervals start at midnight plus the chosen minute, for example 00:25 for a
			// chosen time of 14:25.
			workCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startDate = workCalendar.getTime();
			returnDate = new IntervalDate(startDate, IntervalDate.kHours, amount, false);
			break;
			
		case kDays:
		    startDate = workCalendar.getTime();
            returnDate = new IntervalDate(startDate, IntervalDate.kDays, amount, false);
			break;
			
		case kWeeks:
			// Steps back one day at a time to the most recent matching weekday, at most six steps,
			// and stays on today if it already matches; on a Thursday with dayOfWeek 0 (Monday),
			// it moves back three days.
			int desiredDOW = kDaysToCalendarDays[dayOfWeek];
			while (workCalendar.get(Calendar.DAY_OF_WEEK) != desiredDOW)
				workCalendar.add(Calendar.DAY_OF_MONTH, -1);
			
			startDate = workCalendar.getTime();
			returnDate = new IntervalDate(startDate, IntervalDate.kWeeks, amount, false);
			break;
		}
		
		return returnDate;
    }

    public void setDate(IntervalDate date)
    {
        GregorianCalendar workCalendar = new GregorianCalendar();
        workCalendar.setTimeInMillis(date.getStartTime());
		timeSelectorModel.setHour(workCalendar.get(Calendar.HOUR_OF_DAY));
		timeSelectorModel.setMinute(workCalendar.get(Calendar.MINUTE));
		// Map IntervalDate units (1 = days, 2 = weeks, 3 = hours, 4 = minutes) to our unit types
		switch(date.getIntervalUnits())
		{
        case 1:
            setUnitsType(kDays);
            break;
            
        case 2:
            setUnitsType(kWeeks);
            // Converts the start time's Calendar weekday to a day number, for example WEDNESDAY
            // (4) gives kCalendarDaysToDays[4] = 2.
            setDayOfWeek(kCalendarDaysToDays[workCalendar.get(Calendar.DAY_OF_WEEK)]);
            break;
            
        case 3:
            setUnitsType(kHours);
            break;

        case 4:
            setUnitsType(kMinutes);
            break;
		}
		// Units are set before the amount, so a listener that refreshes the value list for the new
		// units runs before the amount is applied.
		setAmount((int)date.getInterval());
		// The start day takes the full start time and is used by getIntervalDate only for day
		// intervals.
		startDaySelectorModel.setDate(new Date(date.getStartTime()));
    }
    
    public DaySelectorModel getStartDaySelectorModel()
    {
    	return startDaySelectorModel;
    }
    
    public TimeSelectorModel getTimeSelectorModel()
    {
    	return timeSelectorModel;
    }
    
    /**
     * Defaults to every 1 day at 00:00 starting today, with Monday as the day of week.
     */
    public void reset()
    {
		timeSelectorModel.setHour(0);
		timeSelectorModel.setMinute(0);
		setAmount(1);
		setUnitsType(kDays);
		setDayOfWeek(0);
		startDaySelectorModel.setDate(new Date());
    }

	public int getDayOfWeek()
	{
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek)
	{
		int oldDayOfWeek = this.dayOfWeek;
		this.dayOfWeek = dayOfWeek;
		firePropertyChange(this, kDayOfWeekPropertyName, oldDayOfWeek, dayOfWeek);
	}

}
