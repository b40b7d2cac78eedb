/*
 * Splits the history screen vertically into a table of past runs above a log viewer. The view
 * keeps the array last given to setStatuses so table row numbers map back to ExecutionPlanStatus
 * objects. A HistoryController reacts to row selection and to the viewer's go-to-set button. The
 * static statusTable and fillStatusTable helpers are shared with the export support dialog so both
 * tables look alike.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.indelible3ui.HistoryController;
import com.qualatia.indelible.client.indelible3ui.HistoryModel;
import com.qualatia.indelible.client.indelible3ui.HistoryViewIF;
import com.qualatia.indelible.client.indelible3ui.LogFileViewerModel;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Past runs above, the selected run's log below.
 */
public class HistoryView extends Composite implements HistoryViewIF
{
	private HistoryController controller;
	private Table statusTable;
	private LogFileViewerView logViewer;
	/**
	 * Never null: it is empty until setStatuses runs, and row i of the table always shows element
	 * i.
	 */
	private ExecutionPlanStatus[] statuses = new ExecutionPlanStatus[0];

	public HistoryView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		SashForm sash = new SashForm(this, SWT.VERTICAL);
		statusTable = statusTable(sash);
		statusTable.addListener(SWT.Selection, e -> controller.statusSelected());
		logViewer = new LogFileViewerView(sash);
		logViewer.showGoToSetButton(true);
		logViewer.enableGoToSetButton(false);
		logViewer.getGoToSetButton().addListener(SWT.Selection, e -> controller.goToSetButtonPressed());
		// Weights 1 and 2 give the run table one third of the height and the log two thirds.
		sash.setWeights(new int[]{1, 2});
		controller = new HistoryController(this);
	}

	/**
	 * A table of runs: set, started, finished, errors and warnings.
	 */
	static Table statusTable(Composite parent)
	{
		Table table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		table.setHeaderVisible(true);
		String[] titles = {__("Set"), __("Started"), __("Finished"), __("Errors"), __("Warnings")};
		// The widths are parallel to the titles, so adding a column means extending both arrays.
		int[] widths = {200, 150, 150, 60, 70};
		for (int i = 0; i < titles.length; i++)
		{
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		return table;
	}

	static void fillStatusTable(Table table, ExecutionPlanStatus[] statuses)
	{
		// Rebuilding from scratch drops any selection; setStatuses restores it by position.
		table.removeAll();
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		for (ExecutionPlanStatus status:statuses)
		{
			TableItem item = new TableItem(table, SWT.NONE);
			Date started = status.getPlanStarted(), finished = status.getPlanFinished();
			// A missing start or finish time leaves its cell empty; error and warning counts are
			// written as plain integers.
			item.setText(new String[]{status.getPlanName(), started == null ? "" : format.format(started),
					finished == null ? "" : format.format(finished), Integer.toString(status.getNumErrors()), Integer.toString(status.getNumWarnings())});
		}
	}

	public void setStatuses(ExecutionPlanStatus[] statuses)
	{
		// The selection is saved by row position, not by run: with row 2 selected and a new run
		// inserted at the top, row 2 afterwards shows a different run, and if the new list has
		// only 2 rows nothing is reselected.
		int selected = statusTable.getSelectionIndex();
		// A null array is stored as an empty one, which keeps the field non-null for selectStatus.
		this.statuses = statuses == null ? new ExecutionPlanStatus[0] : statuses;
		fillStatusTable(statusTable, this.statuses);
		// A programmatic select sends no Selection event, so the controller is not told about the
		// restored row.
		if (selected >= 0 && selected < statusTable.getItemCount())
			statusTable.select(selected);
	}

	public int getSelectedStatusNum()
	{
		return statusTable.getSelectionIndex();
	}

	/**
	 * Selects a run in the table and shows its log; false when the run is not listed.
	 */
	public boolean selectStatus(ExecutionPlanStatus status)
	{
		for (int statusNum = 0; statusNum < statuses.length; statusNum++)
		{
			// Matches by identity first and otherwise by equal OID, so a fresh object for the same
			// run is still found.
			if (statuses[statusNum] == status || statuses[statusNum].getOID().equals(status.getOID()))
			{
				// setSelection sends no Selection event, so the controller is called explicitly
				// after the row is scrolled into view.
				statusTable.setSelection(statusNum);
				statusTable.showSelection();
				controller.statusSelected();
				return true;
			}
		}
		return false;
	}

	public void setModel(HistoryModel historyModel)
	{
		controller.setModel(historyModel);
	}

	public void setLogFileViewerModels(LogFileViewerModel byItemsModel, LogFileViewerModel byPhasesModel)
	{
		logViewer.setModels(byItemsModel, byPhasesModel);
	}

	public LogFileViewerView getLogFileViewer()
	{
		return logViewer;
	}

	public void showLogFileNotFoundDialog(ExecutionPlanStatus selectedStatus)
	{
		SWTMVCFactory.getMVCFactory().runErrorAlert(__("Log not found"),
				MessageFormat.format(__("The log of \"{0}\" could not be found."), selectedStatus.getPlanName()));
	}

	public void enableGoToSetButton(boolean enable)
	{
		logViewer.enableGoToSetButton(enable);
	}
}
