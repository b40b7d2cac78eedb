/*
 * Builds a one-row schedule editor reading "Every <number> <unit>", followed by a weekday combo, a
 * start-day selector and "at <time>". showTimeSelector, showSecondarySelector and showHours switch
 * which parts appear. An IntervalSelectorController receives changes from the number, unit and
 * weekday combos. setModel hands the time and start-day sub-models to their child views before the
 * controller gets the whole model. With the constructor's items, unit indexes 0 to 3 are minutes,
 * hours, days and weeks.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.IntervalSelectorController;
import com.qualatia.indelible.client.indelible3ui.IntervalSelectorModel;
import com.qualatia.indelible.client.indelible3ui.IntervalSelectorViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.DateFormatSymbols;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class IntervalSelectorView extends Composite implements IntervalSelectorViewIF
{
	private IntervalSelectorController controller;
	private IntervalSelectorModel model;
	Combo numbers, units, dayOfWeek;
	private Label atLabel;
	TimeSelectorView time;
	private DaySelectorView startDay;

	public IntervalSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		// Seven columns hold the seven controls created below in order, from the "Every" label to
		// the time selector.
		setLayout(new GridLayout(7, false));
		controller = new IntervalSelectorController(this);
		new Label(this, SWT.NONE).setText(Internationalization.__("Every"));
		numbers = TimeSelectorView.combo(this);
		units = TimeSelectorView.combo(this);
		setUnitsStrings(new String[]{Internationalization.__("minutes"), Internationalization.__("hours"),
				Internationalization.__("days"), Internationalization.__("weeks")});
		dayOfWeek = TimeSelectorView.combo(this);
		// This array is indexed by Calendar's SUNDAY=1 to SATURDAY=7 with slot 0 empty, so the
		// list below takes index 2 first and index 1 last.
		String [] weekdays = new DateFormatSymbols().getWeekdays();
		// Day of week 0 is Monday
		dayOfWeek.setItems(new String[]{weekdays[2], weekdays[3], weekdays[4], weekdays[5], weekdays[6], weekdays[7], weekdays[1]});
		startDay = new DaySelectorView(this);
		atLabel = new Label(this, SWT.NONE);
		atLabel.setText(Internationalization.__("at"));
		time = new TimeSelectorView(this);
		numbers.addListener(SWT.Selection, e -> controller.numberSelected());
		units.addListener(SWT.Selection, e -> controller.unitsSelected());
		dayOfWeek.addListener(SWT.Selection, e -> controller.dowSelected());
		// At start, neither the weekday combo nor the start-day selector is shown.
		showSecondarySelector(SecondarySelectorType.kBlankSelector);
	}

	public void setNumbersStrings(String[] values)
	{
		// Once the combo is disposed, later calls are ignored.
		if (!numbers.isDisposed())
			numbers.setItems(values);
	}

	public int getSelectedUnitType()
	{
		return units.getSelectionIndex();
	}

	public void setSelectedUnitType(int unitsType)
	{
		TimeSelectorView.select(units, unitsType);
	}

	public int getSelectedValue()
	{
		// Parses the combo's displayed text rather than its index, so its items must be integer
		// strings; empty or non-numeric text throws NumberFormatException.
		return Integer.parseInt(numbers.getText());
	}

	public void setSelectedValue(int amount)
	{
		if (!numbers.isDisposed())
			TimeSelectorView.select(numbers, numbers.indexOf(Integer.toString(amount)));
	}

	public void setUnitsStrings(String[] values)
	{
		units.setItems(values);
	}

	public void setModel(IntervalSelectorModel newModel)
	{
		// The model is kept because showHours reads it, so setModel must come before any showHours
		// call.
		model = newModel;
		time.setModel(model.getTimeSelectorModel());
		startDay.setModel(model.getStartDaySelectorModel());
		controller.setModel(model);
	}

	public void showTimeSelector(boolean show)
	{
		TimeSelectorView.showControl(atLabel, show);
		TimeSelectorView.showControl(time, show);
	}

	public void setDayOfWeek(int dow)
	{
		TimeSelectorView.select(dayOfWeek, dow);
	}

	public void showHours(boolean show)
	{
		time.showHours(show);
		// The AM/PM popup is hidden along with the hours, but only when the model uses a 12-hour
		// clock.
		if (model.getTimeSelectorModel().getUseAMPM())
			time.hideAMPMPopup(!show);
	}

	public int getDayOfWeekSelected()
	{
		return dayOfWeek.getSelectionIndex();
	}

	public void showSecondarySelector(SecondarySelectorType showWhichSelector)
	{
		TimeSelectorView.showControl(dayOfWeek, showWhichSelector == SecondarySelectorType.kDayOfWeekSelector);
		TimeSelectorView.showControl(startDay, showWhichSelector == SecondarySelectorType.kStartDaySelector);
	}
}
