/*
 * Runs a modal dialog for choosing the default destination. It holds a volume and directory
 * selector with Cancel and Set buttons, and both buttons are handled by the controller. The
 * controller prepares the window in open(), records the outcome through setReturnVal, and closes
 * the dialog with dismiss(). open() then returns that recorded outcome. setModel must be called
 * before open so the controller and selector have their models.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.DefaultDestinationSelectorController;
import com.qualatia.indelible.client.indelible3ui.DefaultDestinationSelectorModel;
import com.qualatia.indelible.client.indelible3ui.DefaultDestinationSelectorViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses the default destination, the folder or volume new sets back up to.
 */
public class DefaultDestinationSelectorView implements DefaultDestinationSelectorViewIF
{
	private DefaultDestinationSelectorController controller;
	private Shell shell;
	VolumeDirectorySelectorView destinationView;
	/**
	 * Stays false unless the controller calls setReturnVal, so a dialog that is closed any other
	 * way reports that nothing was set.
	 */
	private boolean returnVal;

	public DefaultDestinationSelectorView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Default Destination"));
		shell.setLayout(new GridLayout(1, false));
		new Label(shell, SWT.WRAP).setText(__("Choose the folder or volume your backups go to:"));
		destinationView = new VolumeDirectorySelectorView(shell);
		GridData destinationData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		destinationData.widthHint = 420;
		destinationView.setLayoutData(destinationData);
		// The buttons' lambdas read the controller only when clicked, so creating the controller
		// after them is safe.
		Composite buttons = SWTWidgets.buttonRow(shell, 1);
		SWTWidgets.button(buttons, __("Cancel"), () -> controller.cancelButtonPressed());
		SWTWidgets.button(buttons, __("Set"), () -> controller.setButtonPressed());
		controller = new DefaultDestinationSelectorController(this);
	}

	public void setModel(DefaultDestinationSelectorModel model)
	{
		controller.setModel(model);
		destinationView.setModel(model.getVDModel());
	}

	/**
	 * Runs the dialog; true if a default destination was set.
	 */
	public boolean open()
	{
		// initWindow runs before pack so that whatever the controller puts into the window is
		// included in the computed size.
		controller.initWindow();
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return returnVal;
	}

	public void setReturnVal(boolean defaultDestinationInitialized)
	{
		returnVal = defaultDestinationInitialized;
	}

	public void dismiss()
	{
		shell.dispose();
	}
}
