/*
 * Modal dialog that lists folder names and lets the user pick one. A
 * RestoreSubDirSelectorController handles list selection, OK and Cancel, and drives the view back
 * through setDirNames, enableOKButton and dismiss. open returns the code passed to dismiss. If the
 * window is closed without dismiss, open returns kCancelPressed.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import com.qualatia.indelible.client.indelible3ui.RestoreSubDirSelectorController;
import com.qualatia.indelible.client.indelible3ui.RestoreSubDirSelectorModel;
import com.qualatia.indelible.client.indelible3ui.RestoreSubDirSelectorViewIF;

/**
 * Lets the user pick one sub-folder to restore into.
 */
public class RestoreSubDirSelectorView implements RestoreSubDirSelectorViewIF
{
	private Shell shell;
	private List dirList;
	private Button okButton;
	/**
	 * Stays kCancelPressed unless dismiss stores another code, for example when the window is
	 * closed from its title bar.
	 */
	private int returnCode = kCancelPressed;
	private RestoreSubDirSelectorController controller;

	public RestoreSubDirSelectorView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(__("Select a Folder"));
		shell.setLayout(new GridLayout(2, false));
		dirList = new List(shell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		// The list fills both columns and grows with the resizable shell; it starts about 150
		// pixels tall.
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		listData.heightHint = 150;
		dirList.setLayoutData(listData);
		dirList.addListener(SWT.Selection, e -> controller.dirNameSelected());
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		okButton = new Button(shell, SWT.PUSH);
		okButton.setText(__("OK"));
		okButton.addListener(SWT.Selection, e -> controller.okButtonPressed());
		// OK stays disabled until the controller calls enableOKButton, after a folder is selected.
		okButton.setEnabled(false);
		controller = new RestoreSubDirSelectorController(this);
	}

	public void setModel(RestoreSubDirSelectorModel model)
	{
		controller.setModel(model);
	}

	public int open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return returnCode;
	}

	public void setDirNames(String[] dirNames)
	{
		dirList.setItems(dirNames);
	}

	public int getSelectedDirNum()
	{
		// Gives -1 when no folder is selected.
		return dirList.getSelectionIndex();
	}

	public void dismiss(int returnCode)
	{
		// The code is stored before the shell is disposed, so open returns it once runModal
		// returns.
		this.returnCode = returnCode;
		shell.dispose();
	}

	public void enableOKButton(boolean inEnable)
	{
		okButton.setEnabled(inEnable);
	}
}
