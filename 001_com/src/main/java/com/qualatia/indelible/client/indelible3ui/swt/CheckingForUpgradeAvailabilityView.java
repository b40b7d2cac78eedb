/*
 * Shows a modal progress dialog while an update check runs, driven by a
 * CheckingForUpgradeAvailabilityController. open tells the controller to show, runs the modal
 * loop, then tells it to hide and returns the result stored by dismiss, or kCancelDismiss if none
 * was stored. Closing the window and pressing Cancel both become a cancel request to the
 * controller; only dismiss disposes the shell.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.indelible3ui.CheckingForUpgradeAvailabilityController;
import com.qualatia.indelible.client.indelible3ui.CheckingForUpgradeAvailabilityViewIF;
import com.qualatia.indelible.client.indelible3ui.IndelibleUpdateManager;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class CheckingForUpgradeAvailabilityView implements CheckingForUpgradeAvailabilityViewIF
{
	private CheckingForUpgradeAvailabilityController controller;
	private Shell shell;
	private ProgressBar animation;
	private CheckForUpdateResult result = CheckForUpdateResult.kCancelDismiss;

	public CheckingForUpgradeAvailabilityView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(Internationalization.__("Checking for updates"));
		shell.setLayout(new GridLayout(1, false));
		// Created before the widgets; the listeners below reach it only when events fire.
		controller = new CheckingForUpgradeAvailabilityController(this);
		new Label(shell, SWT.NONE).setText(Internationalization.__("Checking for an update..."));
		animation = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData animationData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		animationData.widthHint = 300;
		animation.setLayoutData(animationData);
		// Hidden until startAnimation.
		animation.setVisible(false);
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(Internationalization.__("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		shell.addListener(SWT.Close, e -> {
			// Every close request is vetoed, so the window closes only through dismiss.
			e.doit = false;
			controller.cancelButtonPressed();
		});
	}

	public void dismiss(final CheckForUpdateResult dismissResult)
	{
		SWTMVCFactory factory = SWTMVCFactory.getMVCFactory();
		if (!factory.isUiThread())
		{
			// When called off the UI thread, the method re-posts itself and returns at once.
			factory.getDisplay().asyncExec(() -> dismiss(dismissResult));
			return;
		}
		result = dismissResult;
		// The check makes a second dismiss harmless.
		if (!shell.isDisposed())
			shell.dispose();
	}

	public CheckForUpdateResult open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		controller.show();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		controller.hide();
		return result;
	}

	public void startAnimation()
	{
		// Not posted to the UI thread, so callers must already be on it.
		if (!animation.isDisposed())
			animation.setVisible(true);
	}

	public void stopAnimation()
	{
		if (!animation.isDisposed())
			animation.setVisible(false);
	}

	public void setUpdateManager(IndelibleUpdateManager updateManager)
	{
		controller.setUpateManager(updateManager);
	}
}
