/*
 * Runs a modal dialog listing past runs in a multi-select table so the user can choose which runs'
 * logs to include in an export. The table is built and filled with HistoryView's shared helpers.
 * Selection, Cancel and Export go to an ExportSupportInfoController. dismiss records an outcome
 * and disposes the shell, and open returns that outcome once SWTMVCFactory.runModal returns.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.indelible3ui.ExportSupportInfoController;
import com.qualatia.indelible.client.indelible3ui.ExportSupportInfoDialogIF;
import com.qualatia.indelible.client.indelible3ui.ExportSupportInfoModel;
import com.qualatia.indelible.client.indelible3ui.MVCFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class ExportSupportInfoDialog implements ExportSupportInfoDialogIF
{
	private ExportSupportInfoController controller;
	private Shell shell;
	private Table statusTable;
	private Button exportButton;
	/**
	 * Remains kOther if the shell is closed without dismiss, for example through its window
	 * controls.
	 */
	private MVCFactory.DialogReturn result = MVCFactory.DialogReturn.kOther;

	public ExportSupportInfoDialog(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(__("Export Support Information"));
		shell.setLayout(new GridLayout(1, false));
		new Label(shell, SWT.NONE).setText(__("Select the runs whose logs to include:"));
		statusTable = HistoryView.statusTable(shell);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = 240;
		statusTable.setLayoutData(tableData);
		// This listener and the button listeners read the controller only at event time, after it
		// is assigned at the end of the constructor.
		statusTable.addListener(SWT.Selection, e -> controller.statusTableSelected());
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		buttons.setLayout(new GridLayout(2, true));
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		exportButton = new Button(buttons, SWT.PUSH);
		exportButton.setText(__("Export..."));
		exportButton.addListener(SWT.Selection, e -> controller.exportButtonPressed());
		// Pressing Enter in the dialog triggers Export.
		shell.setDefaultButton(exportButton);
		controller = new ExportSupportInfoController(this);
	}

	public MVCFactory.DialogReturn open()
	{
		// Packing first gives the shell its final size before it is centred on the parent.
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return result;
	}

	public void setStatuses(ExecutionPlanStatus[] statuses)
	{
		HistoryView.fillStatusTable(statusTable, statuses);
	}

	public void setModel(ExportSupportInfoModel model)
	{
		controller.setModel(model);
	}

	public void dismiss(MVCFactory.DialogReturn dialogReturn)
	{
		// The result is stored before disposal so open sees it; the disposed check lets a second
		// dismiss only update the result.
		result = dialogReturn;
		if (!shell.isDisposed())
			shell.dispose();
	}

	public void enableExportButton(boolean enabled)
	{
		exportButton.setEnabled(enabled);
	}

	public int[] getSelectedStatusNums()
	{
		// The row indices match positions in the array last passed to setStatuses, since
		// fillStatusTable adds one row per status in order; an empty array means nothing is
		// selected.
		return statusTable.getSelectionIndices();
	}
}
