/*
 * A Composite that lists schedule entries in a three-column table (set name, event text, next
 * run), with Edit and Remove buttons below it. A ScheduleEventInfoListController fills the rows
 * through setDisplayList. Double-click, Edit and Remove pass the table's selected index back to
 * the controller, and an index of -1 (no selection) is dropped before it gets there.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.ScheduleEventInfo;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventInfoListController;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventInfoListModel;
import com.qualatia.indelible.client.indelible3ui.ScheduleEventInfoListViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.DateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The schedules of all sets: set, event and next run, with edit and remove.
 */
public class ScheduleEventInfoListView extends Composite implements ScheduleEventInfoListViewIF
{
	private ScheduleEventInfoListController controller;
	private Table table;

	public ScheduleEventInfoListView(Composite parent)
	{
		super(parent, SWT.NONE);
		// Two columns: the table spans both, and the two buttons share the row beneath it.
		setLayout(new GridLayout(2, false));
		controller = new ScheduleEventInfoListController(this);
		table = new Table(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		tableData.heightHint = 100;
		table.setLayoutData(tableData);
		for (String title:new String[]{Internationalization.__("Set"), Internationalization.__("Schedule"), Internationalization.__("Next run")})
			new TableColumn(table, SWT.LEFT).setText(title);
		// DefaultSelection (double-click or Enter on a row) edits, like the Edit button.
		table.addListener(SWT.DefaultSelection, e -> editSelected(table.getSelectionIndex()));
		SWTWidgets.button(this, Internationalization.__("Edit..."), () -> editSelected(table.getSelectionIndex()));
		SWTWidgets.button(this, Internationalization.__("Remove"), () -> removeSelected(table.getSelectionIndex()));
	}

	public void setModel(ScheduleEventInfoListModel scheduleEventInfoListModel)
	{
		controller.setModel(scheduleEventInfoListModel);
	}

	public void setDisplayList(ScheduleEventInfo[] displayList)
	{
		if (table.isDisposed())
			return;
		table.removeAll();
		// Medium date with short time in the default locale; one formatter is used for every row.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		for (ScheduleEventInfo curInfo:displayList)
		{
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[]{curInfo.getPlanName(), curInfo.getEventString(),
					curInfo.getNextEvent() == null ? "" : format.format(curInfo.getNextEvent())});
		}
		// Columns are packed after the rows are added, so their widths fit the new contents.
		for (TableColumn column:table.getColumns())
			column.pack();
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

	/**
	 * The index is ignored; the controller decides what to add.
	 */
	public void addSelected(int targetNum)
	{
		controller.addSelected();
	}
}
