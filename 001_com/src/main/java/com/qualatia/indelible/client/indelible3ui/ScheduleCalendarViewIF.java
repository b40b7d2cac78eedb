package com.qualatia.indelible.client.indelible3ui;

public interface ScheduleCalendarViewIF
{
	/**
	 * When false, only five weeks (35 cells) are shown.
	 */
	public void displaySixthWeek(boolean showSixthWeek);

	public void setMonthString(String monthString);

	/**
	 * Displays the day string in the given cell
	 * @param row - the row to display it in
	 * @param column - the column to display it in
	 */
	public void setDayString(int row, int column, String dayString);

	/**
	 * i is a cell number from 0 to 34, or 0 to 41 with a sixth week, counted row by row.
	 */
	public void setDayString(int i, String dayString);
	
	public void setModel(ScheduleCalendarModel model);

	/**
	 * Uses the same cell numbering as setDayString(int, String).
	 */
	public void setScheduled(int i, boolean scheduled);
}
