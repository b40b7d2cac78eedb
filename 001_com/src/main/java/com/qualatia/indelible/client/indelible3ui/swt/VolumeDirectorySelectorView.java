/*
 * Shows one chosen folder or volume as a read-only path with Choose... and Clear buttons, and
 * leaves every decision to a VolumeDirectorySelectorController. The view passes itself to that
 * controller, and each button press goes straight to it. The controller acts back through this
 * view's methods: showing a path, toggling Clear, warning about a bad choice, and asking the user
 * to pick a folder. setModel hands the model on to the controller rather than keeping it here.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.VolumeDirectorySelectorController;
import com.qualatia.indelible.client.indelible3ui.VolumeDirectorySelectorModel;
import com.qualatia.indelible.client.indelible3ui.VolumeDirectorySelectorViewIF;
import com.qualatia.util.ClientFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A single folder or volume: its path, a choose button and a clear button.
 */
public class VolumeDirectorySelectorView extends Composite implements VolumeDirectorySelectorViewIF
{
	private VolumeDirectorySelectorController controller;
	private Text pathText;
	private Button chooseButton, clearButton;

	public VolumeDirectorySelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		setLayout(layout);
		pathText = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		GridData pathData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		pathData.widthHint = 200;	// Long paths don't widen the window
		pathText.setLayoutData(pathData);
		chooseButton = SWTWidgets.button(this, __("Choose..."), () -> controller.selectButtonPushed());
		clearButton = SWTWidgets.button(this, __("Clear"), () -> controller.clearButtonPushed());
		// Created after the buttons, whose handlers read this field only when clicked, so it is
		// set before any press can arrive.
		controller = new VolumeDirectorySelectorController(this);
	}

	public void setModel(VolumeDirectorySelectorModel model)
	{
		controller.setModel(model);
	}

	public void setFile(ClientFile clientFile)
	{
		// A null file shows an empty field.
		pathText.setText(clientFile == null ? "" : clientFile.getAbsolutePath());
	}

	public void showBadFileDialog(String message)
	{
		// A null message shows as empty text, and the warning is attached to the shell that holds
		// this view.
		SWTMVCFactory.getMVCFactory().runWarningAlertSheet(__("Cannot use this folder"), message == null ? "" : message, __("OK"), null, getShell());
	}

	public void enableClearButton(boolean enable)
	{
		clearButton.setEnabled(enable);
	}

	public ClientFile chooseDirectoryOrFile()
	{
		return SWTWidgets.chooseDirectory(getShell(), __("Choose a folder or volume"));
	}
}
