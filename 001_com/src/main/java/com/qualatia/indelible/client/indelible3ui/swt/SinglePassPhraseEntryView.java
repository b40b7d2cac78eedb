/*
 * Runs a modal dialog asking for a destination's pass phrase, with a masked field, the stored hint
 * and a wrong-phrase warning. OK and Cancel go to SinglePassPhraseEntryController, which is given
 * the model through setModel. The controller can use getPassPhrase, setReturnCode,
 * showWarningMessage and dismiss to act on the dialog. open blocks in the modal loop and returns
 * whatever result was stored when the shell went away.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.qualatia.indelible.client.indelible3ui.SinglePassPhraseEntryController;
import com.qualatia.indelible.client.indelible3ui.SinglePassPhraseEntryModel;
import com.qualatia.indelible.client.indelible3ui.SinglePassPhraseEntryViewIF;

/**
 * Asks for the pass phrase of an encrypted destination; a wrong one shows the warning and keeps the dialog open.
 */
public class SinglePassPhraseEntryView implements SinglePassPhraseEntryViewIF
{
	private Shell shell;
	private Text passPhraseText;
	private Label hintLabel, warningLabel;
	/**
	 * Starts as kCancelled, so closing the window from its title bar yields a cancel unless
	 * another result was set first.
	 */
	private PassPhraseEntryResult returnCode = PassPhraseEntryResult.kCancelled;
	private SinglePassPhraseEntryController controller;

	public SinglePassPhraseEntryView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Enter Pass Phrase"));
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(__("Pass phrase:"));
		// SWT.PASSWORD masks the typed characters.
		passPhraseText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		passPhraseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(shell, SWT.NONE).setText(__("Hint:"));
		hintLabel = new Label(shell, SWT.NONE);
		hintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		warningLabel = new Label(shell, SWT.NONE);
		warningLabel.setText(__("The pass phrase is not correct"));
		warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText(__("OK"));
		okButton.addListener(SWT.Selection, e -> controller.okButtonPressed());
		shell.setDefaultButton(okButton);
		// Created after the buttons; their lambdas read the field only when clicked, so this order
		// still works.
		controller = new SinglePassPhraseEntryController(this);
		// Hidden with setVisible only, so the grid still reserves the warning's row and pack sizes
		// the dialog with room for it; showing it later needs no resize.
		showWarningMessage(false);
	}

	public PassPhraseEntryResult open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		// Read only after the modal run ends, so setReturnCode must be called before dismiss.
		return returnCode;
	}

	public String getPassPhrase()
	{
		return passPhraseText.getText();
	}

	public void dismiss()
	{
		shell.dispose();
	}

	public void setReturnCode(PassPhraseEntryResult returnCode)
	{
		this.returnCode = returnCode;
	}

	public PassPhraseEntryResult getReturnCode()
	{
		return returnCode;
	}

	public void showWarningMessage(boolean showMessage)
	{
		warningLabel.setVisible(showMessage);
	}

	public void setModel(SinglePassPhraseEntryModel checkPassPhraseModel)
	{
		controller.setModel(checkPassPhraseModel);
	}

	public void setHint(String hintStr)
	{
		hintLabel.setText(hintStr == null ? "" : hintStr);
	}
}
