/*
 * Combines a day selector and a time selector into one Date whose seconds are zeroed. workCalendar
 * holds the working value, and this model listens to both submodels. Their changes are merged into
 * the calendar and fired as "date". setDate pushes a date outward into both submodels, and
 * dateFinished publishes the current value as "selectedDate".
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SelectedDatesModel extends IndelibleChangeModel implements PropertyChangeListener
{
	public static final String kDateProperty = "date";
	
	DaySelectorModel daySelectorModel;
	TimeSelectorModel timeSelectorModel;
	Date curDate;
	GregorianCalendar workCalendar;
	
	public SelectedDatesModel()
	{
		daySelectorModel = new DaySelectorModel();
		timeSelectorModel = new TimeSelectorModel();
		workCalendar = new GregorianCalendar();
		daySelectorModel.addPropertyChangeListener(this);
		timeSelectorModel.addPropertyChangeListener(this);
		setDate(new Date());
	}
	/**
	 * @return the daySelectorModel
	 */
	public DaySelectorModel getDaySelectorModel() {
		return daySelectorModel;
	}
	/**
	 * @return the timeSelectorModel
	 */
	public TimeSelectorModel getTimeSelectorModel() {
		return timeSelectorModel;
	}
	
	public synchronized void setDate(Date newDate)
	{
		curDate = newDate;
		// Seconds are cleared because the selectors only carry day, hour and minute.
		workCalendar.setTime(curDate);
		workCalendar.set(Calendar.SECOND, 0);
		curDate = workCalendar.getTime();
		// Listeners are detached while values are pushed into the submodels, so their change
		// events do not reenter propertyChange halfway through; they are then reattached and the
		// final call reads hour and minute back and fires "date".
		daySelectorModel.removePropertyChangeListener(this);
		timeSelectorModel.removePropertyChangeListener(this);
		daySelectorModel.setDate(curDate);
		timeSelectorModel.setHour(workCalendar.get(Calendar.HOUR_OF_DAY));
		timeSelectorModel.setMinute(workCalendar.get(Calendar.MINUTE));
		daySelectorModel.addPropertyChangeListener(this);
		timeSelectorModel.addPropertyChangeListener(this);
		getHourAndMinuteFromTimeSelectorModel();
	}
	
	public synchronized void propertyChange(PropertyChangeEvent evt) 
	{
		String changedPropName = evt.getPropertyName();
		if (changedPropName.equals("date"))
		{
			// The day selector's date replaces the whole calendar time, so hour and minute are
			// then restored from the time selector.
			workCalendar.setTime((Date)evt.getNewValue());
			getHourAndMinuteFromTimeSelectorModel();
		}
		if (changedPropName.equals("hour"))
		{
			int newHour = ((Integer)evt.getNewValue()).intValue();
			// Acts only when the hour differs, so an echo of the current value fires nothing; at
			// 14:30 an event of 14 is ignored, while 15 rereads both fields and, with the minute
			// unchanged, gives 15:30.
			if (newHour != workCalendar.get(Calendar.HOUR_OF_DAY))
			{
				getHourAndMinuteFromTimeSelectorModel();
			}
		}
		if (changedPropName.equals("minute"))
		{
			int newMinute = ((Integer)evt.getNewValue()).intValue();
			// The new minute is taken from the event itself rather than read back from the time
			// selector.
			if (newMinute != workCalendar.get(Calendar.MINUTE))
			{
				getMinuteFromTimeSelectorModel(newMinute);
			}
		}
	}

	private void getMinuteFromTimeSelectorModel(int newMinute)
	{
		workCalendar.set(Calendar.MINUTE, newMinute);
		dateChanged();
	}

	private void getHourAndMinuteFromTimeSelectorModel()
	{
		workCalendar.set(Calendar.HOUR_OF_DAY, timeSelectorModel.getHour());
		workCalendar.set(Calendar.MINUTE, timeSelectorModel.getMinute());
		dateChanged();
	}

	public void dateChanged()
	{
		Date oldDate = curDate;
		// curDate is replaced before firing, so getDate inside a listener already returns the new
		// value.
		curDate = workCalendar.getTime();
		firePropertyChange(this, kDateProperty, oldDate, curDate);
	}
	
	public void dateFinished()
	{
		curDate = workCalendar.getTime();
		// Passes null as the old value, unlike the "date" event.
		firePropertyChange(this, "selectedDate", null, curDate);
	}

	public Date getDate()
	{
		return curDate;
	}
	public void reset() 
	{
		setDate(new Date());
	}
}
