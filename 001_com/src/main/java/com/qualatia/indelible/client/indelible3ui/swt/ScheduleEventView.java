/*
 * Builds the schedule picker: a read-only popup of four schedule kinds above four selector panels,
 * of which only the one matching the popup is shown. Popup picks go to ScheduleEventController,
 * which gets the model through setModel. The view reports the kind through getDisplayedEventType
 * and switches panels through showScreenForEventType. setModel hands each panel its own sub-model
 * before giving the whole model to the controller. The popup items, the screens array and the
 * DisplayedEventType int values share one order, so index 2 means the events panel in all three.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScheduleEventController;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventModel;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The type popup's index is the DisplayedEventType's int value; one selector is shown at a time.
 */
public class ScheduleEventView extends Composite implements ScheduleEventViewIF
{
	private ScheduleEventController controller;
	Combo eventType;
	SelectedDatesView selectedDates;
	IntervalSelectorView interval;
	SelectedEventsView selectedEvents;
	DayOfWeekSelectorView daysOfWeek;
	/**
	 * Panels indexed by DisplayedEventType int value; they must stay in the same order as the
	 * popup items.
	 */
	private Control [] screens;

	public ScheduleEventView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		controller = new ScheduleEventController(this);
		eventType = TimeSelectorView.combo(this);
		eventType.setItems(new String[]{Internationalization.__("On a date"), Internationalization.__("At an interval"),
				Internationalization.__("On an event"), Internationalization.__("On days of the week")});
		eventType.addListener(SWT.Selection, e -> controller.scheduleTypeSelected());
		selectedDates = new SelectedDatesView(this);
		selectedDates.setAddButtonVisible(false);
		interval = new IntervalSelectorView(this);
		selectedEvents = new SelectedEventsView(this);
		daysOfWeek = new DayOfWeekSelectorView(this);
		daysOfWeek.setAddButtonVisible(false);
		screens = new Control[]{selectedDates, interval, selectedEvents, daysOfWeek};
		// Starts on the dates panel, while the popup itself is given no selection here.
		showScreenForEventType(DisplayedEventType.kSelectedDates);
	}

	public void setModel(ScheduleEventModel model)
	{
		selectedDates.setModel(model.getSelectedDatesModel());
		interval.setModel(model.getIntervalSelectorModel());
		selectedEvents.setModel(model.getSelectedEventsModel());
		daysOfWeek.setModel(model.getDayOfWeekSelectorModel());
		controller.setModel(model);
	}

	public DisplayedEventType getDisplayedEventType()
	{
		// With no popup selection, the index passed on is -1.
		return DisplayedEventType.getEnumForInt(eventType.getSelectionIndex());
	}

	public void setDisplayedEventType(DisplayedEventType eventTypeSetProperty)
	{
		TimeSelectorView.select(eventType, eventTypeSetProperty.getIntValue());
	}

	public void showScreenForEventType(DisplayedEventType newType)
	{
		for (int screenNum = 0; screenNum < screens.length; screenNum++)
			TimeSelectorView.showControl(screens[screenNum], screenNum == newType.getIntValue());
		// Repacks only once the window is on screen, so a switch made before it opens, as the
		// constructor's is, leaves sizing to the code that opens it. The disposed check comes
		// first because getShell throws on a disposed widget.
		if (!isDisposed() && getShell().isVisible())
			getShell().pack();
	}
}
