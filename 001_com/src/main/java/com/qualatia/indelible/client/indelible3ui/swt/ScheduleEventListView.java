/*
 * A Composite for one set's schedule: its event list on the left, a ScheduleCalendarView on the
 * right spanning two rows, and Add, Edit and Remove under the list. A ScheduleEventListController
 * fills the list through setDisplayList and, when adding or editing, calls showScheduleEventDialog
 * to get the event from a modal dialog. Edit and Remove pass the selected index, and -1 is
 * ignored. Those two buttons are enabled only while a row is selected, checked again on each
 * selection and after each refill.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScheduleEvent;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventListController;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventListModel;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventListViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * A set's schedule: its events with add, edit and remove, and the calendar of scheduled days.
 */
public class ScheduleEventListView extends Composite implements ScheduleEventListViewIF
{
	private ScheduleEventListController controller;
	private ScheduleEventListModel model;
	List events;
	private ScheduleCalendarView calendar;
	private Button editButton, removeButton;

	public ScheduleEventListView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		controller = new ScheduleEventListController(this);
		// 300 by 120 is the preferred size; a selection only updates which buttons are enabled.
		events = SWTWidgets.list(this, SWT.SINGLE, 300, 120, () -> enableButtons());
		// Double-click or Enter on a row edits it, like the Edit button.
		events.addListener(SWT.DefaultSelection, e -> editSelected(events.getSelectionIndex()));
		calendar = new ScheduleCalendarView(this);
		// Spanning two rows in the two-column grid keeps the calendar beside both the list and the
		// button row.
		calendar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2));
		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayout(new GridLayout(3, true));
		SWTWidgets.button(buttons, Internationalization.__("Add..."), () -> addSelected(-1));
		editButton = SWTWidgets.button(buttons, Internationalization.__("Edit..."), () -> editSelected(events.getSelectionIndex()));
		removeButton = SWTWidgets.button(buttons, Internationalization.__("Remove"), () -> removeSelected(events.getSelectionIndex()));
		// Called only once both buttons exist; with nothing selected yet, Edit and Remove start
		// disabled.
		enableButtons();
	}

	private void enableButtons()
	{
		editButton.setEnabled(events.getSelectionIndex() >= 0);
		removeButton.setEnabled(events.getSelectionIndex() >= 0);
	}

	/**
	 * Has to run before showScheduleEventDialog, which reads the model for the CD/DVD flag.
	 */
	public void setModel(ScheduleEventListModel newModel)
	{
		model = newModel;
		controller.setModel(model);
		calendar.setModel(model.getCalendarModel());
	}

	public void setDisplayList(ScheduleEvent[] displayList)
	{
		if (events.isDisposed())
			return;
		String [] items = new String[displayList.length];
		for (int eventNum = 0; eventNum < displayList.length; eventNum++)
			items[eventNum] = displayList[eventNum].toString();
		// After the items are replaced the old selection may no longer hold, so enablement is
		// checked again.
		events.setItems(items);
		enableButtons();
	}

	/**
	 * The Add button stands in for the empty row.
	 */
	public void addEmptyMember()
	{
	}

	public ScheduleEvent showScheduleEventDialog(ScheduleEvent editEvent)
	{
		// Blocks until the dialog closes and returns null unless the dialog stored an event with
		// Set.
		return ScheduleEventDialog.showDialog(getShell(), editEvent, model.isDestinationCDDVD());
	}

	public void addSelected(int selected)
	{
		// The index is ignored; the Add button passes -1.
		controller.addSelected();
	}

	public void removeSelected(int targetNum)
	{
		if (targetNum >= 0)
			controller.removeSelected(targetNum);
	}

	public void editSelected(int targetNum)
	{
		if (targetNum >= 0)
			controller.editSelected(targetNum);
	}

	public void updateList(boolean newSet)
	{
		controller.updateList(newSet);
	}
}
