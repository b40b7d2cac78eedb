/*
 * Fills a month grid in a ScheduleCalendarViewIF from a ScheduleCalendarModel. setDate writes the
 * month title, chooses five or six week rows, then backs up to the start of the first week and
 * walks forward day by day, setting each cell's day number and scheduled flag. Grids are redrawn
 * on the model's "date" and "schedules" events, and once on the UI thread when a model is
 * attached. The prev, next and today buttons only move the model's date, and the redraw follows
 * from "date".
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ScheduleCalenderController
{
	private ScheduleCalendarViewIF view;
	private ScheduleCalendarModel model;

	/**
	 * Scratch calendar that every setDate call changes.
	 */
	private GregorianCalendar calendar;

	public ScheduleCalenderController(ScheduleCalendarViewIF view)
	{
		this.view = view;
		calendar = new GregorianCalendar();
	}
	public void setModel(ScheduleCalendarModel newModel) 
	{
		this.model = newModel;
		this.model.addPropertyChangeListener(ScheduleCalendarModel.kDatePropertyName, new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				setDate(model.getDate());				
			}
			
		});
		model.addPropertyChangeListener(ScheduleCalendarModel.kSchedulesPropertyName, new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				setDate(model.getDate());				
			}
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			public void runTrapped() 
			{
				setDate(model.getDate());
			}
		});
	}
	public void setDate(Date date) 
	{
		calendar.setTime(date);
		calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
		String monthString = calendar.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.LONG, Locale.getDefault()) + " " + calendar.get(GregorianCalendar.YEAR);
		view.setMonthString(monthString);
		boolean needsSixthRow = false;
		
		int startDayOfWeek = calendar.get(GregorianCalendar.DAY_OF_WEEK);
		int numDays = calendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		// The number of this month's days in the first row: a month starting on Wednesday
		// (DAY_OF_WEEK 4) gives 7 - 3 = 4.
		int firstWeekOffset = 7 - (startDayOfWeek - 1); 
		
		int remainderDays = numDays - firstWeekOffset;
		// more than four weeks left after the first row needs a sixth row
		if ((double)remainderDays / 7.0 > 4)
			needsSixthRow = true;
		
		view.displaySixthWeek(needsSixthRow);
		int numCells;
		if (needsSixthRow)
			numCells = 42;
		else
			numCells = 35;
		
		// Steps back to the grid's first column, since Calendar numbers SUNDAY as 1. The leading
		// cells show days of the previous month.
		calendar.add(GregorianCalendar.DAY_OF_YEAR, -(startDayOfWeek - 1));
		for (int curCellNum = 0; curCellNum < numCells; curCellNum++)
		{
			String dayString = Integer.toString(calendar.get(GregorianCalendar.DAY_OF_MONTH));
			view.setDayString(curCellNum, dayString);
			Date curDate = calendar.getTime();
			// Spill-over cells from the neighbouring months are also checked for schedules.
			view.setScheduled(curCellNum, model.isScheduledForDate(curDate));
			calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
		}
	}
	public void nextButtonPressed() 
	{
		model.nextMonth();
	}
	public void todayButtonPressed() 
	{
		model.goToToday();
	}
	public void prevButtonPressed()
	{
		model.prevMonth();
	}
	
}
