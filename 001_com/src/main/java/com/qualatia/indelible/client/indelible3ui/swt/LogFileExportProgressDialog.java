/*
 * Shows a modal dialog with a label, a 0–1000 progress bar and a Cancel button while a
 * LogFileExportModel exports a log. open starts the export through the model and then runs the
 * dialog modally. setProgress and dismiss post their widget work with asyncExec, so they may be
 * called from any thread, and each one checks whether the shell is disposed because it can be gone
 * by the time the posted code runs. setModel hands the model to both this dialog and its
 * LogFileExportProgressController, and it must come before open for an export to start.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.LogFileExportModel;
import com.qualatia.indelible.client.indelible3ui.LogFileExportProgressController;
import com.qualatia.indelible.client.indelible3ui.LogFileExportProgressDialogIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class LogFileExportProgressDialog implements LogFileExportProgressDialogIF
{
	private LogFileExportProgressController controller;
	private LogFileExportModel model;
	private Shell shell;
	private Label exportToLabel;
	private ProgressBar progressBar;

	public LogFileExportProgressDialog(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Exporting Log"));
		shell.setLayout(new GridLayout(1, false));
		exportToLabel = new Label(shell, SWT.NONE);
		exportToLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		barData.widthHint = 360;
		progressBar.setLayoutData(barData);
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		// The lambda reads the controller field only when the button is clicked, so creating the
		// controller afterwards is fine.
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		controller = new LogFileExportProgressController(this);
	}

	/**
	 * Starts the export and shows its progress until it ends or is cancelled.
	 */
	public Object open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		// Without a model the dialog still opens and runs modally, but nothing is exported.
		if (model != null)
			model.exportLogFile();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return null;
	}

	public void setModel(LogFileExportModel model)
	{
		this.model = model;
		controller.setModel(model);
	}

	public void setExportTo(String savePath)
	{
		// This touches the label directly rather than through asyncExec, so unlike setProgress it
		// must be called on the UI thread.
		exportToLabel.setText(__("Exporting to:")+" "+savePath);
	}

	public void setProgress(final long current, final long total)
	{
		shell.getDisplay().asyncExec(() -> {
			if (shell.isDisposed())
				return;
			progressBar.setMaximum(1000);
			// The value is scaled to 0..1000 in long arithmetic so large byte counts don't
			// overflow; for example 3 of 7 gives 3000/7 = 428. A total of zero or less shows 0
			// instead of dividing by zero.
			progressBar.setSelection(total <= 0 ? 0 : (int)(current*1000/total));
		});
	}

	public void dismiss()
	{
		shell.getDisplay().asyncExec(() -> {
			if (!shell.isDisposed())
				shell.dispose();
		});
	}
}
