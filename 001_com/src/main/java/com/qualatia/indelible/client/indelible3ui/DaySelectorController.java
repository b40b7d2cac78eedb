/*
 * Turns the view's day, month and year picks into a new Date on the DaySelectorModel, and redraws
 * the view whenever the model's date changes. Each pick starts from the model's current date and
 * changes one field in the shared calendar. It then writes the result back, which fires the
 * model's date event and so calls update.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DaySelectorController
{
	DaySelectorViewIF view;
	DaySelectorModel model;
	/**
	 * Shared scratch calendar. The pick handlers lock it while using it, but update does not.
	 */
	GregorianCalendar workCalendar;
	public DaySelectorController(DaySelectorViewIF inView)
	{
		this.view = inView;
		workCalendar = new GregorianCalendar();
	}
	public void daySelected(int day) 
	{
		if (model == null)
			return;
		
		Date time;
		synchronized (workCalendar)
		{
			workCalendar.setTime(model.getDate());
			// The day is not clamped here. GregorianCalendar is lenient by default, so day 31 in a
			// 30-day month rolls over into the next month.
			workCalendar.set(Calendar.DAY_OF_MONTH, day);
			time = workCalendar.getTime();
		}
		
		model.setDate(time);
	}

	public void monthSelected(int month) 
	{
		Date time;
		if (model == null)
			return;
		synchronized(workCalendar)
		{
			workCalendar.setTime(model.getDate());
			int dayOfMonth = workCalendar.get(Calendar.DAY_OF_MONTH);
			workCalendar.set(Calendar.DAY_OF_MONTH, 1);	// Set to the first of the month so we don't roll over to March
			workCalendar.set(Calendar.MONTH, month);
			// Some months will be shorter than others so if we can't select the currently selected
			// day for the new month, go to the last day of the month rather than roll over to the
			// next month
			if (dayOfMonth > workCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))	
			{
				dayOfMonth = workCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			// For example, 31 March moved to February in a non-leap year becomes 28 February.
			workCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			
			time = workCalendar.getTime();
		}
		
		model.setDate(time);
	}

	public void yearIndexSelected(int yearIndex) 
	{
		Date time;
		if (model == null)
			return;
		synchronized(workCalendar)
		{
			// The year list starts at the model's start year, so index 0 means startYear.
			int year = yearIndex + model.getStartYear();
			workCalendar.setTime(model.getDate());
			workCalendar.set(Calendar.YEAR, year);
			time = workCalendar.getTime();
		}
		
		model.setDate(time);
	}
	public void setModel(DaySelectorModel newModel) 
	{
		model = newModel;
		newModel.addPropertyChangeListener(DaySelectorModel.kDatePropertyName, new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				Date newDate = model.getDate();
				update(newDate);
			}
			
		});
		
		update(newModel.getDate());
	}
	
	public void update(Date setDate)
	{
		if (model == null)
			return;
		workCalendar.setTime(setDate);

		view.selectMonth(workCalendar.get(Calendar.MONTH));		
		
		// The day list is rebuilt each time; for example, February of a non-leap year gets "1" to
		// "28".
		int daysInMonth = workCalendar.getActualMaximum(Calendar.DATE);
		String [] dayStrings = new String[daysInMonth];
		for (int curDay = 1; curDay <= daysInMonth; curDay++)
		{
			dayStrings[(curDay-1)] = Integer.toString(curDay);
		}
		view.setDaysDisplayed(dayStrings);
		int setDay = workCalendar.get(Calendar.DAY_OF_MONTH);
		view.selectDay(setDay);
		
		
		int setYear = workCalendar.get(Calendar.YEAR);
		// A start year S and end year E give E − S + 1 entries, and the selected index is the
		// date's year minus S.
		String [] yearStrings = new String[model.getEndYear() - model.getStartYear() + 1];
		for (int addYear = model.getStartYear(); addYear <= model.getEndYear(); addYear++)
		{
			yearStrings[(addYear - model.getStartYear())] = Integer.toString(addYear);
		}
		view.setYearsDisplayed(yearStrings);
		view.selectYearAtIndex(setYear - model.getStartYear());
	}

	
}
