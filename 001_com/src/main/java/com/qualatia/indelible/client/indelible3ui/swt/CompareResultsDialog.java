/*
 * Opens a non-modal, resizable window showing compare results, with an indeterminate progress bar,
 * a progress line and a Finished button. The CompareResultsPanel gets the compare model and the
 * CompareResultsDialogController gets the full model; the Finished button goes to the controller.
 * display returns as soon as the window is open.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import com.qualatia.indelible.client.indelible3ui.CompareResultsDialogController;
import com.qualatia.indelible.client.indelible3ui.CompareResultsDialogIF;
import com.qualatia.indelible.client.indelible3ui.CompareResultsDialogModel;

/**
 * Shows a running or finished compare: the results panel, the progress line and a spinner.
 */
public class CompareResultsDialog implements CompareResultsDialogIF
{
	private Shell shell;
	private CompareResultsPanel resultsPanel;
	private ProgressBar spinner;
	private Label progressLabel;
	private CompareResultsDialogController controller;

	public CompareResultsDialog(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(__("Compare Results"));
		shell.setLayout(new GridLayout(3, false));
		resultsPanel = new CompareResultsPanel(shell);
		// Spans all three columns; the spinner, label and button share the row below, with the
		// label taking the spare width.
		resultsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		spinner = new ProgressBar(shell, SWT.INDETERMINATE);
		progressLabel = new Label(shell, SWT.NONE);
		progressLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button finishedButton = new Button(shell, SWT.PUSH);
		finishedButton.setText(__("Finished"));
		finishedButton.addListener(SWT.Selection, e -> controller.finishedButtonPressed());
		controller = new CompareResultsDialogController(this);
	}

	public void display()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		shell.open();
	}

	public void setModel(CompareResultsDialogModel model)
	{
		resultsPanel.setModel(model.getCompareModel());
		controller.setModel(model);
	}

	public void dismiss()
	{
		// After this, calls to the two setters below do nothing because of their disposed checks.
		shell.dispose();
	}

	public void showProgressSpinner(boolean doShow)
	{
		// Like the label setter, this must run on the UI thread, since it is not posted there.
		if (!spinner.isDisposed())
			spinner.setVisible(doShow);
	}

	public void setCompareProgressText(String compareProgressText)
	{
		if (!progressLabel.isDisposed())
			progressLabel.setText(compareProgressText);
	}
}
