/*
 * Runs the modal uninstall dialog: an explanation, a progress bar with its text, and Cancel and
 * Remove buttons that call UninstallerController. Progress updates and dismiss may arrive off the
 * UI thread, and onUIThread reposts such calls onto the SWT display so widgets are touched only on
 * the UI thread. The window cannot be closed directly: a close request becomes a cancel while
 * Cancel is enabled. The shell ends only through dismiss, and open then returns the status dismiss
 * stored.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.UninstallerController;
import com.qualatia.indelible.client.indelible3ui.UninstallerModel;
import com.qualatia.indelible.client.indelible3ui.UninstallerViewIF;
import com.qualatia.indelible.client.indelible3ui.swt.linux.LinuxUninstallerModel;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.io.File;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class UninstallerView implements UninstallerViewIF
{
	private UninstallerController controller;
	private Shell shell;
	private Label infoText, progressText;
	private ProgressBar progress;
	private Button cancelButton, removeButton;
	/**
	 * Returned by open if dismiss never stores another value.
	 */
	private UninstallerStatus status = UninstallerStatus.kUninstallCancelled;

	public UninstallerView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(MessageFormat.format(Internationalization.__("Uninstall {0}"), VendorProperties.getAppNameString()));
		shell.setLayout(new GridLayout(1, false));
		controller = new UninstallerController(this);
		infoText = new Label(shell, SWT.WRAP);
		GridData infoData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Fixed width, so the wrapping label breaks its lines instead of widening the dialog.
		infoData.widthHint = 460;
		infoText.setLayoutData(infoData);
		progress = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		// The minimum stays at the default 0, so progress numbers act as percentages: 50 fills
		// half the bar.
		progress.setMaximum(100);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressText = new Label(shell, SWT.NONE);
		progressText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		buttons.setLayout(new GridLayout(2, false));
		cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(Internationalization.__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelPressed());
		removeButton = new Button(buttons, SWT.PUSH);
		removeButton.setText(Internationalization.__("Remove"));
		removeButton.addListener(SWT.Selection, e -> controller.removePressed());
		shell.addListener(SWT.Close, e -> {
			// Always vetoes the close; while Cancel is disabled, the request is simply ignored.
			e.doit = false;
			if (cancelButton.isEnabled())
				controller.cancelPressed();
		});
	}

	/**
	 * Model events come from the uninstall thread when no dispatcher delivers them on the UI thread.
	 */
	private boolean onUIThread(Runnable update)
	{
		SWTMVCFactory factory = SWTMVCFactory.getMVCFactory();
		// Returns true when the caller may act now. Otherwise it queues the same call to run again
		// on the UI thread, where it returns true, and reports false so the caller skips its work
		// this time.
		if (factory.isUiThread())
			return true;
		factory.getDisplay().asyncExec(update);
		return false;
	}

	public UninstallerStatus open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return status;
	}

	public void setProgressNumber(final int newProgressNumber)
	{
		// The isDisposed check covers a queued call that runs after the dialog has closed.
		if (onUIThread(() -> setProgressNumber(newProgressNumber)) && !progress.isDisposed())
			progress.setSelection(newProgressNumber);
	}

	public void setProgressText(final String newProgressText)
	{
		if (onUIThread(() -> setProgressText(newProgressText)) && !progressText.isDisposed())
			progressText.setText(newProgressText == null ? "" : newProgressText);
	}

	public void setModel(UninstallerModel model)
	{
		controller.setModel(model);
		StringBuilder info = new StringBuilder(MessageFormat.format(Internationalization.__("This stops the {0} service and removes its settings, backup sets, logs and caches. Your backups on the destinations are kept."), VendorProperties.getAppNameString()));
		if (model instanceof LinuxUninstallerModel)
		{
			// For the Linux model a blank line comes first, then each directory path on its own
			// line.
			info.append("\n");
			for (File dir:((LinuxUninstallerModel)model).getDirectoriesToRemove())
				info.append("\n").append(dir.getAbsolutePath());
		}
		setInfoText(info.toString());
	}

	public void dismiss(final UninstallerStatus returnStatus)
	{
		if (onUIThread(() -> dismiss(returnStatus)))
		{
			// Status is stored before disposing, because open reads it once the modal run ends.
			status = returnStatus;
			if (!shell.isDisposed())
				shell.dispose();
		}
	}

	public void enableCancelButton(boolean enable)
	{
		cancelButton.setEnabled(enable);
	}

	public void enableRemoveButton(boolean enable)
	{
		removeButton.setEnabled(enable);
	}

	public void setInfoText(String text)
	{
		infoText.setText(text == null ? "" : text);
		// Lays the shell out again so the wrapped label's new height takes effect.
		shell.layout(true);
	}
}
