/*
 * Shows backup destinations as a two-column SWT table of name and last backup time, and passes row
 * clicks to a DestinationListController it creates and owns. Rows are written, trimmed and
 * selected by index through the public methods. A click reaches the controller through
 * memberSelected as the selected row index.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.qualatia.indelible.client.indelible3ui.DestinationListController;
import com.qualatia.indelible.client.indelible3ui.DestinationListModel;
import com.qualatia.indelible.client.indelible3ui.DestinationListViewIF;
import com.qualatia.indelible.server.BackupDest;

/**
 * One row per destination: its name and last backup.
 */
public class DestinationListView extends Composite implements DestinationListViewIF
{
	private Table table;
	private DestinationListController controller;

	public DestinationListView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		table = new Table(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.LEFT).setText(__("Destination"));
		new TableColumn(table, SWT.LEFT).setText(__("Last Backup"));
		table.getColumn(0).setWidth(200);
		table.getColumn(1).setWidth(150);
		// getSelectionIndex returns -1 when no row is selected, so the controller can receive -1
		// here.
		table.addListener(SWT.Selection, e -> memberSelected(table.getSelectionIndex()));
		// The controller is created after the table exists; the listener above reads it only when
		// a click happens.
		controller = new DestinationListController(this);
	}

	public void setModel(DestinationListModel model)
	{
		controller.setModel(model);
	}

	public void setBackupDestinationAtIndex(int index, BackupDest dest, Date lastBackupDate)
	{
		// Reuses the row at index or appends one, and an appended row lands at index only when
		// index equals the current count: with 3 rows, index 3 creates row 3, but index 5 would
		// also create row 3.
		TableItem item = index < table.getItemCount() ? table.getItem(index) : new TableItem(table, SWT.NONE);
		// A null date or one at epoch zero shows "Never"; any other date uses the locale's default
		// date-time format.
		String lastBackup = lastBackupDate == null || lastBackupDate.getTime() == 0 ? __("Never") : DateFormat.getDateTimeInstance().format(lastBackupDate);
		item.setText(new String[]{dest.getName(), lastBackup});
	}

	public void memberSelected(int index)
	{
		controller.viewSelected(index);
	}

	public void setSelected(int index, boolean selected)
	{
		// Indexes outside the current rows are ignored without error.
		if (index < 0 || index >= table.getItemCount())
			return;
		if (selected)
			table.select(index);
		else
			table.deselect(index);
	}

	public void removeSetAtIndex(int index)
	{
		// The controller re-reads the row count after each call, so every row from index on goes at once
		if (index < table.getItemCount())
			table.remove(index, table.getItemCount() - 1);
	}

	public int getNumDestinations()
	{
		return table.getItemCount();
	}
}
