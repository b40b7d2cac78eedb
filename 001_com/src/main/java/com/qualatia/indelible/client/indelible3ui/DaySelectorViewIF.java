/*
 * Day, month and year pickers that the controller fills and selects. Years are chosen by index
 * into the list given to setYearsDisplayed.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface DaySelectorViewIF 
{

	public abstract void selectMonth(int month);

	public abstract void selectDay(int day);

	public abstract void selectYearAtIndex(int i);

	public abstract void setDaysDisplayed(String[] days);

	public abstract void setYearsDisplayed(String[] years);

	public abstract void setModel(DaySelectorModel model);

}
