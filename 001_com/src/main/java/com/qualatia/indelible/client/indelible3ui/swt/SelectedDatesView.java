/*
 * Shows a single date-and-time choice as "On <day> at <time>" with an Add button that goes to
 * SelectedDatesController. setModel gives the day and time selectors their sub-models before the
 * controller gets the whole model.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.SelectedDatesController;
import com.qualatia.indelible.client.indelible3ui.SelectedDatesModel;
import com.qualatia.indelible.client.indelible3ui.SelectedDatesViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SelectedDatesView extends Composite implements SelectedDatesViewIF
{
	private SelectedDatesController controller;
	private DaySelectorView day;
	private TimeSelectorView time;
	private Button addButton;

	public SelectedDatesView(Composite parent)
	{
		super(parent, SWT.NONE);
		// The two labels and two selectors fill the four columns, so the Add button, the fifth
		// child, wraps onto a second row.
		setLayout(new GridLayout(4, false));
		controller = new SelectedDatesController(this);
		new Label(this, SWT.NONE).setText(Internationalization.__("On"));
		day = new DaySelectorView(this);
		new Label(this, SWT.NONE).setText(Internationalization.__("at"));
		time = new TimeSelectorView(this);
		addButton = new Button(this, SWT.PUSH);
		addButton.setText(Internationalization.__("Add"));
		addButton.addListener(SWT.Selection, e -> controller.addButtonPressed());
	}

	public void setAddButtonVisible(boolean visible)
	{
		// Hiding also excludes the button from the grid, so its second row takes no space.
		TimeSelectorView.showControl(addButton, visible);
	}

	public void setModel(SelectedDatesModel model)
	{
		day.setModel(model.getDaySelectorModel());
		time.setModel(model.getTimeSelectorModel());
		controller.setModel(model);
	}
}
