/*
 * A Composite that shows a month as a seven-column grid: a header of previous, month name (four
 * columns wide), Today and next, a row of short weekday names, then 42 day cells. A
 * ScheduleCalenderController does the paging and fills the grid through the view interface. The
 * view keeps each cell's text and scheduled flag in parallel arrays and redraws only the changed
 * cell.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScheduleCalendarModel;
import com.qualatia.indelible.client.indelible3ui.ScheduleCalendarViewIF;
import com.qualatia.indelible.client.indelible3ui.ScheduleCalenderController;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.DateFormatSymbols;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A month grid of 6 rows of 7 days starting on Sunday; scheduled days are marked.
 */
public class ScheduleCalendarView extends Composite implements ScheduleCalendarViewIF
{
	private ScheduleCalenderController controller;
	private Label month;
	/**
	 * Cell index is row * 7 + column, rows 0..5 and columns 0..6; dayStrings and scheduled use the
	 * same index.
	 */
	Label [] cells = new Label[42];
	private String [] dayStrings = new String[42];
	private boolean [] scheduled = new boolean[42];

	public ScheduleCalendarView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(7, true));
		controller = new ScheduleCalenderController(this);
		Button prev = button("<");
		prev.addListener(SWT.Selection, e -> controller.prevButtonPressed());
		month = new Label(this, SWT.CENTER);
		// Prev, a four-column label, Today and next add up to 1 + 4 + 1 + 1 = 7, so the header
		// fills exactly one grid row.
		month.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		Button today = button(Internationalization.__("Today"));
		today.addListener(SWT.Selection, e -> controller.todayButtonPressed());
		Button next = button(">");
		next.addListener(SWT.Selection, e -> controller.nextButtonPressed());
		// getShortWeekdays is indexed by Calendar day constants 1..7, with index 0 empty, so the
		// loop starts at 1 and puts Sunday first.
		String [] dayNames = new DateFormatSymbols().getShortWeekdays();
		for (int dayNum = 1; dayNum <= 7; dayNum++)
			new Label(this, SWT.CENTER).setText(dayNames[dayNum]);
		for (int cellNum = 0; cellNum < cells.length; cellNum++)
		{
			cells[cellNum] = new Label(this, SWT.CENTER | SWT.BORDER);
			cells[cellNum].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
	}

	private Button button(String text)
	{
		Button button = new Button(this, SWT.PUSH);
		button.setText(text);
		return button;
	}

	public void displaySixthWeek(boolean showSixthWeek)
	{
		// Cells 35..41 are row 5, the sixth week, hidden for months that fit in five.
		for (int cellNum = 35; cellNum < 42; cellNum++)
			TimeSelectorView.showControl(cells[cellNum], showSixthWeek);
	}

	public void setMonthString(String monthString)
	{
		if (!month.isDisposed())
			month.setText(monthString);
	}

	public void setDayString(int row, int column, String dayString)
	{
		// For example, row 2 and column 3 give 2 * 7 + 3 = 17. Row must be 0..5 and column 0..6
		// for the index to name the intended cell.
		setDayString(row * 7 + column, dayString);
	}

	public void setDayString(int i, String dayString)
	{
		dayStrings[i] = dayString;
		updateCell(i);
	}

	public void setModel(ScheduleCalendarModel model)
	{
		controller.setModel(model);
	}

	public void setScheduled(int i, boolean isScheduled)
	{
		scheduled[i] = isScheduled;
		updateCell(i);
	}

	boolean isScheduled(int i)
	{
		return scheduled[i];
	}

	/**
	 * A scheduled day with string "14" shows "14 *" on the list-selection colour; otherwise the
	 * text is the day string alone (empty when null), and a null background restores the default.
	 */
	private void updateCell(int i)
	{
		if (!cells[i].isDisposed())
		{
			cells[i].setText((dayStrings[i] == null ? "" : dayStrings[i]) + (scheduled[i] ? " *" : ""));
			cells[i].setBackground(scheduled[i] ? getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION) : null);
		}
	}
}
