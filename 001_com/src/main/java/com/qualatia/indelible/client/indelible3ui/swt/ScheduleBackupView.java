/*
 * A modal dialog in which the user builds a list of backup schedule events. A combo picks one of
 * four selector panels (a date, an interval, an event, days of the week) and only that panel is
 * shown; the Add buttons put the interval's date or the chosen event into the ScheduleBackupModel,
 * and the list below shows the model's events. Button presses go to a ScheduleBackupController,
 * which answers through the view interface: it enables buttons, calls reloadView and calls
 * dismiss. The Add listeners and reloadView read the model field, so setModel has to run before
 * either is used.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScheduleBackupController;
import com.qualatia.indelible.client.indelible3ui.ScheduleBackupModel;
import com.qualatia.indelible.client.indelible3ui.ScheduleBackupViewIF;
import com.qualatia.indelible.client.indelible3ui.ScheduleEvent;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Collects several schedule events from the four selectors; open() returns one of
 * ScheduleBackupController's result codes.
 */
public class ScheduleBackupView implements ScheduleBackupViewIF
{
	private ScheduleBackupController controller;
	private ScheduleBackupModel model;
	private Shell shell;
	private Combo selectorType;
	private SelectedDatesView selectedDates;
	private IntervalSelectorView interval;
	private SelectedEventsView selectedEvents;
	private DayOfWeekSelectorView daysOfWeek;
	private Button intervalAdd, eventAdd, removeButton, scheduleButton;
	private Control [] selectors;
	private List events;
	/**
	 * Stays kCancelled unless dismiss stores another code, so a shell closed any other way reports
	 * a cancel.
	 */
	private int result = ScheduleBackupController.kCancelled;

	public ScheduleBackupView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(Internationalization.__("Schedule Backup"));
		shell.setLayout(new GridLayout(1, false));
		controller = new ScheduleBackupController();
		// The controller gets the view first; setModel later hands the same model to the
		// controller.
		controller.setView(this);
		selectorType = TimeSelectorView.combo(shell);
		// The item order must match the selectors array built below: index 0 dates, 1 interval, 2
		// event, 3 days of the week.
		selectorType.setItems(new String[]{Internationalization.__("On a date"), Internationalization.__("At an interval"),
				Internationalization.__("On an event"), Internationalization.__("On days of the week")});
		// The combo index goes straight to showEventSelector, which uses it to index selectors.
		selectorType.addListener(SWT.Selection, e -> showEventSelector(selectorType.getSelectionIndex()));
		selectedDates = new SelectedDatesView(shell);
		Composite intervalRow = new Composite(shell, SWT.NONE);
		// Two columns put the interval selector and its Add button side by side; the event row
		// below does the same.
		intervalRow.setLayout(new GridLayout(2, false));
		interval = new IntervalSelectorView(intervalRow);
		intervalAdd = addButton(intervalRow);
		// The model is read when the button is pressed, not when the listener is added, so a model
		// set later is the one used.
		intervalAdd.addListener(SWT.Selection, e -> model.addEvent(model.getIntervalSelectorModel().getIntervalDate()));
		Composite eventRow = new Composite(shell, SWT.NONE);
		eventRow.setLayout(new GridLayout(2, false));
		selectedEvents = new SelectedEventsView(eventRow);
		eventAdd = addButton(eventRow);
		eventAdd.addListener(SWT.Selection, e -> model.addEvent(model.getSelectedEventsModel().getEvent()));
		daysOfWeek = new DayOfWeekSelectorView(shell);
		// Same order as the combo items, so a combo index names the panel to show.
		selectors = new Control[]{selectedDates, intervalRow, eventRow, daysOfWeek};
		events = new List(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 100;
		events.setLayoutData(listData);
		events.addListener(SWT.Selection, e -> controller.eventListSelected());
		Composite buttons = new Composite(shell, SWT.NONE);
		// Four equal columns hold the four buttons in one row, aligned to the right end.
		buttons.setLayout(new GridLayout(4, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		removeButton = button(buttons, Internationalization.__("Remove"));
		removeButton.addListener(SWT.Selection, e -> controller.removeButtonPressed());
		button(buttons, Internationalization.__("Unschedule")).addListener(SWT.Selection, e -> controller.unscheduleButtonPressed());
		button(buttons, Internationalization.__("Cancel")).addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		scheduleButton = button(buttons, Internationalization.__("Schedule"));
		scheduleButton.addListener(SWT.Selection, e -> controller.scheduleButtonPressed());
		// Both start disabled; the controller turns them on as the list and the selection change.
		enableRemoveButton(false);
		enableScheduleButton(false);
	}

	private static Button button(Composite parent, String text)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}

	private static Button addButton(Composite parent)
	{
		return button(parent, Internationalization.__("Add"));
	}

	public int open()
	{
		// show runs before pack, so the shell is sized around whatever the controller displays
		// first.
		controller.show();
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return result;
	}

	/**
	 * Despite its name, the argument can be any result code. It is stored before dispose ends the
	 * modal loop, so open returns it.
	 */
	public void dismiss(int cancelled)
	{
		result = cancelled;
		shell.dispose();
	}

	public void enableRemoveButton(boolean enabled)
	{
		// The isDisposed check turns a call that arrives after dismiss into a no-op instead of an
		// SWT disposed-widget exception; the same guard is used below.
		if (!removeButton.isDisposed())
			removeButton.setEnabled(enabled);
	}

	public void enableScheduleButton(boolean enabled)
	{
		if (!scheduleButton.isDisposed())
			scheduleButton.setEnabled(enabled);
	}

	public void setModel(ScheduleBackupModel newModel)
	{
		model = newModel;
		selectedDates.setModel(model.getSelectedDatesModel());
		interval.setModel(model.getIntervalSelectorModel());
		selectedEvents.setModel(model.getSelectedEventsModel());
		daysOfWeek.setModel(model.getDayOfWeekSelectorModel());
		controller.setModel(model);
	}

	/**
	 * Rebuilds the whole list from model.getEvents(). A Date is shown through ScheduleEvent's
	 * text, and anything else through String.valueOf, so a null entry shows as "null".
	 */
	public void reloadView()
	{
		if (events.isDisposed())
			return;
		events.removeAll();
		for (Object curEvent:model.getEvents())
			events.add(curEvent instanceof Date ? new ScheduleEvent((Date)curEvent).toString() : String.valueOf(curEvent));
	}

	public int getSelectedEventListIndex()
	{
		// -1 when no row is selected.
		return events.getSelectionIndex();
	}

	/**
	 * The combo is set as well, so a call from the controller keeps it in step. Only the panel
	 * whose index equals selectorNumber is shown; a number outside 0..3 hides all four.
	 */
	public void showEventSelector(int selectorNumber)
	{
		TimeSelectorView.select(selectorType, selectorNumber);
		for (int selectorNum = 0; selectorNum < selectors.length; selectorNum++)
			TimeSelectorView.showControl(selectors[selectorNum], selectorNum == selectorNumber);
		// Repacks only once the shell is showing; before that, the pack in open sizes it.
		if (shell.isVisible())
			shell.pack();
	}
}
