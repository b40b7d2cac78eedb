/*
 * Lays out seven day-of-week check boxes in one row, with a time selector and an Add button on the
 * row below. Each box reports its index to the controller when toggled, and the controller reads
 * and sets the boxes by the same index through buttonState and setButtonState. setModel passes the
 * time sub-model to the time selector and the day model to the controller.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.DayOfWeekSelectorController;
import com.qualatia.indelible.client.indelible3ui.DayOfWeekSelectorModel;
import com.qualatia.indelible.client.indelible3ui.DayOfWeekSelectorViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.DateFormatSymbols;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Buttons 0 to 6 are Sunday to Saturday (RepeatingDate days 1 to 7).
 */
public class DayOfWeekSelectorView extends Composite implements DayOfWeekSelectorViewIF
{
	private DayOfWeekSelectorController controller;
	private Button [] days = new Button[7];
	private TimeSelectorView time;
	private Button addButton;

	public DayOfWeekSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(7, false));
		controller = new DayOfWeekSelectorController(this);
		// getShortWeekdays is indexed by the Calendar day constants (SUNDAY is 1 through SATURDAY
		// 7) and does not use entry 0, so button dayNum takes the name at dayNum + 1. For example,
		// button 0 shows Sunday.
		String [] dayNames = new DateFormatSymbols().getShortWeekdays();
		for (int dayNum = 0; dayNum < 7; dayNum++)
		{
			// Each listener needs its own final copy of the loop index to report which button was
			// pressed.
			final int buttonNum = dayNum;
			days[dayNum] = new Button(this, SWT.CHECK);
			days[dayNum].setText(dayNames[dayNum + 1]);
			days[dayNum].addListener(SWT.Selection, e -> controller.dayButtonPressed(buttonNum));
		}
		time = new TimeSelectorView(this);
		// The time selector spans five of the seven columns, and the Add button takes the
		// remaining two, right-aligned.
		time.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 5, 1));
		addButton = new Button(this, SWT.PUSH);
		addButton.setText(Internationalization.__("Add"));
		addButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		addButton.addListener(SWT.Selection, e -> controller.addButtonPressed());
	}

	public void setAddButtonVisible(boolean visible)
	{
		TimeSelectorView.showControl(addButton, visible);
	}

	/**
	 * buttonNum must be 0 to 6. Any other value throws ArrayIndexOutOfBoundsException.
	 */
	public boolean buttonState(int buttonNum)
	{
		return days[buttonNum].getSelection();
	}

	public void setModel(DayOfWeekSelectorModel dayOfWeekSelectorModel)
	{
		time.setModel(dayOfWeekSelectorModel.getTimeModel());
		controller.setModel(dayOfWeekSelectorModel);
	}

	/**
	 * The disposal check lets the controller push state after the view has closed without the
	 * setter failing.
	 */
	public void setButtonState(int dayOfWeek, boolean selected)
	{
		if (!days[dayOfWeek].isDisposed())
			days[dayOfWeek].setSelection(selected);
	}
}
