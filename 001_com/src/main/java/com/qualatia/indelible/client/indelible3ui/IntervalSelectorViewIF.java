/*
 * Operations an interval-picker view offers to IntervalSelectorController: filling and reading the
 * amount and unit choices, showing or hiding the time and extra selectors, and reporting the
 * chosen day of week.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface IntervalSelectorViewIF
{
	public abstract void setNumbersStrings(String[] values);

	public abstract int getSelectedUnitType();

	public abstract void setSelectedUnitType(int unitsType);

	public abstract int getSelectedValue();

	public abstract void setSelectedValue(int amount);
	
	public abstract void setUnitsStrings(String[] values);
	
	public abstract void setModel(IntervalSelectorModel model);

	public abstract void showTimeSelector(boolean show);

	public abstract void setDayOfWeek(int dayOfWeek);
	/**
	 * Called with false for hour intervals, whose start uses only the minute.
	 */
	public void showHours(boolean show);
	
	public int getDayOfWeekSelected();
	
	public void showSecondarySelector(SecondarySelectorType showWhichSelector);
	
	/**
	 * The controller picks kDayOfWeekSelector for weeks, kStartDaySelector for days and
	 * kBlankSelector for every other unit.
	 */
	public enum SecondarySelectorType {
		kBlankSelector,
		kDayOfWeekSelector,
		kStartDaySelector
	}
}
