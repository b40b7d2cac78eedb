/*
 * Builds a date picker from three combos for month, day and year, whose contents and selections
 * are driven by the controller. The view converts between combo positions and the controller's
 * numbers. Months and year indices are passed as zero-based positions, while days are one-based,
 * so the view adds or subtracts one for the day combo.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.DaySelectorController;
import com.qualatia.indelible.client.indelible3ui.DaySelectorModel;
import com.qualatia.indelible.client.indelible3ui.DaySelectorViewIF;

import java.text.DateFormatSymbols;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class DaySelectorView extends Composite implements DaySelectorViewIF
{
	private DaySelectorController controller;
	private Combo month, day, year;

	public DaySelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(3, false));
		controller = new DaySelectorController(this);
		month = TimeSelectorView.combo(this);
		// getMonths returns 13 entries, the last for calendars with 13 months. Keeping the first
		// 12 makes combo index 0 to 11 match the months from January to December.
		month.setItems(Arrays.copyOf(new DateFormatSymbols().getMonths(), 12));
		day = TimeSelectorView.combo(this);
		year = TimeSelectorView.combo(this);
		month.addListener(SWT.Selection, e -> controller.monthSelected(month.getSelectionIndex()));
		// The day combo lists day 1 at index 0, so the index is shifted to a day-of-month number.
		// The selectDay method reverses this, for example day 15 selects index 14.
		day.addListener(SWT.Selection, e -> controller.daySelected(day.getSelectionIndex() + 1));
		year.addListener(SWT.Selection, e -> controller.yearIndexSelected(year.getSelectionIndex()));
	}

	public void selectMonth(int monthNum)
	{
		TimeSelectorView.select(month, monthNum);
	}

	public void selectDay(int dayNum)
	{
		TimeSelectorView.select(day, dayNum - 1);
	}

	public void selectYearAtIndex(int i)
	{
		TimeSelectorView.select(year, i);
	}

	/**
	 * The controller supplies the day list, for example 28 to 31 entries depending on the month.
	 * The disposal checks stop updates that arrive after the view has closed from failing.
	 */
	public void setDaysDisplayed(String[] days)
	{
		if (!day.isDisposed())
			day.setItems(days);
	}

	public void setYearsDisplayed(String[] years)
	{
		if (!year.isDisposed())
			year.setItems(years);
	}

	public void setModel(DaySelectorModel model)
	{
		controller.setModel(model);
	}
}
