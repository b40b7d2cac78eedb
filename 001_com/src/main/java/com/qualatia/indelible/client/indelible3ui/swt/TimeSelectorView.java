/*
 * Builds a time picker from hour and minute popups, a colon and an AM/PM popup, and forwards each
 * pick to TimeSelectorController. The controller also receives a release call when the composite
 * is disposed, and it gets the model through setModel. The setters fill the popups and set their
 * indexes; select ignores out-of-range indexes, so a bad index leaves a popup unchanged. The
 * static helpers combo, showControl and select are also used by the other views in this package.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.TimeSelectorController;
import com.qualatia.indelible.client.indelible3ui.TimeSelectorModel;
import com.qualatia.indelible.client.indelible3ui.TimeSelectorViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class TimeSelectorView extends Composite implements TimeSelectorViewIF
{
	private TimeSelectorController controller;
	Combo hours, minutes, amPM;
	private Label colon;

	public TimeSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(4, false));
		controller = new TimeSelectorController(this);
		hours = combo(this);
		colon = new Label(this, SWT.NONE);
		colon.setText(":");
		minutes = combo(this);
		amPM = combo(this);
		amPM.setItems(new String[]{Internationalization.__("AM"), Internationalization.__("PM")});
		hours.addListener(SWT.Selection, e -> controller.hourSelected());
		minutes.addListener(SWT.Selection, e -> controller.minuteSelected());
		amPM.addListener(SWT.Selection, e -> controller.amPmSelected());
		// Lets the controller drop what it holds once the widget is gone.
		addListener(SWT.Dispose, e -> controller.release());
	}

	static Combo combo(Composite parent)
	{
		// READ_ONLY, so only listed items can be chosen and getText returns one of them.
		return new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
	}

	/**
	 * Shows or hides a control and takes it out of the layout while hidden.
	 */
	static void showControl(Control control, boolean show)
	{
		if (control.isDisposed())
			return;
		Object data = control.getLayoutData();
		// Replaces any layout data that is not GridData, since exclude exists only on GridData.
		if (!(data instanceof GridData))
			control.setLayoutData(data = new GridData());
		((GridData)data).exclude = !show;
		control.setVisible(show);
		control.getParent().layout(true, true);
	}

	static void select(Combo combo, int index)
	{
		if (!combo.isDisposed() && index >= 0 && index < combo.getItemCount())
			combo.select(index);
	}

	public String getHourSelectedString()
	{
		return hours.getText();
	}

	public String getMinuteSelectedString()
	{
		return minutes.getText();
	}

	public void setHoursPopupItems(String[] hoursStrings)
	{
		if (hours.isDisposed())
			return;
		// setItems clears the selection, so the old index is applied again. With no old selection
		// the first item is chosen, and an old index past the new list's end leaves nothing
		// selected.
		int selected = hours.getSelectionIndex();
		hours.setItems(hoursStrings);
		select(hours, selected < 0 ? 0 : selected);
	}

	public void setMinutesPopupItems(String[] minutesStrings)
	{
		if (!minutes.isDisposed())
			minutes.setItems(minutesStrings);
	}

	public void setModel(TimeSelectorModel model)
	{
		controller.setModel(model);
	}

	public void setHoursPopupSelectedIndex(int hour)
	{
		select(hours, hour);
	}

	public void setMinutesPopupSelectedIndex(int minutesIndex)
	{
		select(minutes, minutesIndex);
	}

	public void hideAMPMPopup(boolean hide)
	{
		showControl(amPM, !hide);
	}

	public boolean amSelected()
	{
		// Anything but PM counts as AM, including no selection (-1).
		return amPM.getSelectionIndex() != 1;
	}

	public void setAMSelected(boolean amSelected)
	{
		select(amPM, amSelected ? 0 : 1);
	}

	public void showHours(boolean showHours)
	{
		showControl(hours, showHours);
		// The colon goes with the hours, so a minutes-only picker shows no separator.
		showControl(colon, showHours);
	}
}
