/*
 * Builds and runs a modal dialog that reports a finished operation: an icon beside four wrapping
 * message lines, with View History and OK buttons. An OperationCompletedController, created in the
 * constructor, fills in the title, icon type and messages through the setters. open then sizes,
 * centres and runs the dialog and returns which button ended it.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.MessageDialogType;
import com.qualatia.indelible.client.indelible3ui.OperationCompletedController;
import com.qualatia.indelible.client.indelible3ui.OperationCompletedModel;
import com.qualatia.indelible.client.indelible3ui.OperationCompletedViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class OperationCompletedView implements OperationCompletedViewIF
{
	private OperationCompletedController controller;
	private Shell shell;
	private Label icon;
	private Label[] messages = new Label[4];
	/**
	 * Stays kOK unless a button sets it, so closing the window from its frame reports OK.
	 */
	private OperationCompletedReturn result = OperationCompletedReturn.kOK;

	public OperationCompletedView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Operation Completed"));
		shell.setLayout(new GridLayout(2, false));
		icon = new Label(shell, SWT.NONE);
		// The icon spans as many rows as there are message labels, keeping all four beside it.
		icon.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false, 1, messages.length));
		for (int i = 0; i < messages.length; i++)
		{
			messages[i] = new Label(shell, SWT.WRAP);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// The fixed width hint lets the wrapping labels break into lines instead of widening
			// the dialog.
			data.widthHint = 420;
			messages[i].setLayoutData(data);
		}
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		buttons.setLayout(new GridLayout(2, true));
		Button historyButton = new Button(buttons, SWT.PUSH);
		historyButton.setText(__("View History"));
		historyButton.addListener(SWT.Selection, e -> dismiss(OperationCompletedReturn.kViewHistory));
		Button okButton = new Button(buttons, SWT.PUSH);
		okButton.setText(__("OK"));
		okButton.addListener(SWT.Selection, e -> dismiss(OperationCompletedReturn.kOK));
		shell.setDefaultButton(okButton);
		controller = new OperationCompletedController(this);
	}

	public OperationCompletedReturn open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return result;
	}

	private void setMessage(int num, String message)
	{
		// Calls made after the dialog is gone are ignored; otherwise the shell is repacked so its
		// size follows the new text.
		if (shell.isDisposed())
			return;
		messages[num].setText(message == null ? "" : message);
		shell.pack();
	}

	public void setMessage1(String message) { setMessage(0, message); }
	public void setMessage2(String message) { setMessage(1, message); }
	public void setMessage3(String message) { setMessage(2, message); }
	public void setMultipleCompletionsMessage(String message) { setMessage(3, message); }

	public void setDialogType(MessageDialogType dialogType)
	{
		// kWarning and kQuestion get their system icons, and every other type gets the information
		// icon.
		if (!shell.isDisposed())
			icon.setImage(shell.getDisplay().getSystemImage(dialogType == MessageDialogType.kWarning ? SWT.ICON_WARNING
					: dialogType == MessageDialogType.kQuestion ? SWT.ICON_QUESTION : SWT.ICON_INFORMATION));
	}

	public void setTitle(String title)
	{
		if (!shell.isDisposed())
			shell.setText(title);
	}

	public void setModel(OperationCompletedModel model)
	{
		controller.setModel(model);
	}

	public void dismiss(OperationCompletedReturn returnValue)
	{
		// The result is stored before the shell is disposed, so open returns it once the modal run
		// ends; a second dismiss only changes the result.
		result = returnValue;
		if (!shell.isDisposed())
			shell.dispose();
	}
}
