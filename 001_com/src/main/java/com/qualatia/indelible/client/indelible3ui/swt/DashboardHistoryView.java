/*
 * Lists recent runs on the dashboard in a table built by HistoryView's shared helpers. The
 * statuses array mirrors the table rows index for index, so a double-click or Enter on row i opens
 * statuses[i] in the history screen. The view refills whenever the history model fires its
 * statuses-changed property, and once immediately in setModel.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.indelible3ui.DashboardHistoryController;
import com.qualatia.indelible.client.indelible3ui.DashboardHistoryModel;
import com.qualatia.indelible.client.indelible3ui.DashboardHistoryViewIF;
import com.qualatia.indelible.client.indelible3ui.HistoryModel;
import com.qualatia.indelible.client.indelible3ui.TrappedRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * The dashboard's list of recent runs; double-clicking one opens it in the history screen.
 */
public class DashboardHistoryView extends Composite implements DashboardHistoryViewIF
{
	private DashboardHistoryController controller;
	private Table statusTable;
	/**
	 * Starts empty so a double-click before any model is set finds no row to open.
	 */
	private ExecutionPlanStatus[] statuses = new ExecutionPlanStatus[0];

	public DashboardHistoryView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		new Label(this, SWT.NONE).setText(__("History"));
		statusTable = HistoryView.statusTable(this);
		statusTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// DefaultSelection fires on double-click or Enter. The bounds check guards against no
		// selection (-1) and against the table and array being out of step.
		statusTable.addListener(SWT.DefaultSelection, e -> {
			int index = statusTable.getSelectionIndex();
			if (index >= 0 && index < statuses.length)
				SWTMVCFactory.getMVCFactory().showHistoryForStatus(statuses[index]);
		});
		controller = new DashboardHistoryController(this);
	}

	public void setModel(DashboardHistoryModel dashboardHistoryModel)
	{
		controller.setModel(dashboardHistoryModel);
		final HistoryModel historyModel = dashboardHistoryModel.getHistoryModel();
		// The property change listener may fire on a thread other than the UI thread, which is why
		// showStatuses marshals the work onto the UI thread.
		historyModel.addPropertyChangeListener(HistoryModel.kStatusesChangedPropertyName, evt -> showStatuses(historyModel));
		showStatuses(historyModel);
	}

	/**
	 * Runs on the UI thread and returns without doing anything if the view was disposed before the
	 * queued work ran. A null statuses list from the model is treated as an empty one, so the
	 * table is cleared instead of failing.
	 */
	private void showStatuses(final HistoryModel historyModel)
	{
		SWTMVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
		{
			@Override
			protected void runTrapped()
			{
				if (isDisposed())
					return;
				ExecutionPlanStatus[] newStatuses = historyModel.getStatuses();
				statuses = newStatuses == null ? new ExecutionPlanStatus[0] : newStatuses;
				HistoryView.fillStatusTable(statusTable, statuses);
			}
		});
	}
}
