/*
 * Holds which of the seven weekdays are chosen, plus an hour and minute kept in its own
 * TimeSelectorModel, and converts between that and a RepeatingDate. Each day change fires an event
 * named by the day index. dateFinished announces the assembled date under selectedDate.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.RepeatingDate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DayOfWeekSelectorModel extends IndelibleChangeModel implements PropertyChangeListener
{
	/**
	 * Indexed 0 to 6. RepeatingDate's day-of-week slots are one higher, so day 0 maps to slot 1.
	 */
	boolean [] daySelected = new boolean[7];
	
	TimeSelectorModel timeModel;
	public DayOfWeekSelectorModel()
	{
		timeModel = new TimeSelectorModel();
		timeModel.addPropertyChangeListener(this);
	}
	
	public void setDaySelected(int dayOfWeek, boolean value)
	{
		boolean oldValue = daySelected[dayOfWeek];
		daySelected[dayOfWeek] = value;
		firePropertyChange(Integer.toString(dayOfWeek), oldValue, daySelected[dayOfWeek]);
	}
	
	public boolean isDaySelected(int dayOfWeek)
	{
		return daySelected[dayOfWeek];
	}
	
	public RepeatingDate getDate()
	{
		RepeatingDate returnDate = new RepeatingDate();
		for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++)
		{
			returnDate.setDayOfWeek(dayOfWeek + 1, daySelected[dayOfWeek]);
		}
		returnDate.setHour(timeModel.getHour(), true);
		returnDate.setMinute(timeModel.getMinute(), true);
		return returnDate;
	}
	
	
	/**
	 * Time model changes are subscribed to but produce no event from this model.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		
	}
	
	public void dateFinished()
	{
		firePropertyChange(this, "selectedDate", null, getDate());
	}
	public TimeSelectorModel getTimeModel() 
	{
		return timeModel;
	}
	
	public void reset()
	{
		for (int curDayNum = 0; curDayNum < 7; curDayNum++)
		{
			setDaySelected(curDayNum, false);
		}
		timeModel.setHour(0);
		timeModel.setMinute(0);
	}
	public boolean areAnySelected() 
	{
		for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++)
		{
			if (daySelected[dayOfWeek])
				return true;
		}
		return false;
	}
	
	public void setDate(RepeatingDate dateEvent)
	{
		boolean [] daysOfWeek = dateEvent.getDayOfWeekArray();
		for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++)
		{
			boolean oldValue = daySelected[dayOfWeek];
			// Copies slots 1 to 7 of the RepeatingDate into days 0 to 6, so slot 0 is never read.
			daySelected[dayOfWeek] = daysOfWeek[dayOfWeek + 1];
			
			firePropertyChange(Integer.toString(dayOfWeek), oldValue, daySelected[dayOfWeek]);
		}
		
		boolean [] hours = dateEvent.getHourArray();
		// If several hours are set, the last one wins; for example, 9 and 17 leave 17. Minutes
		// work the same way, and when none is set the time model keeps its previous value.
		for (int hour = 0; hour < 24; hour++)
		{
			if (hours[hour])
			{
				timeModel.setHour(hour);
			}
		}
		
		boolean [] minutes = dateEvent.getMinuteArray();
		for (int minute = 0; minute < 60; minute++)
		{
			if (minutes[minute])
			{
				timeModel.setMinute(minute);
			}
		}
	}
}
