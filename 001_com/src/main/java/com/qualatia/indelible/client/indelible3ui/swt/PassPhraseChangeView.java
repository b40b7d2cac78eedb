/*
 * Builds the change pass phrase dialog on the two-column modal shell of PassPhraseDialog and hands
 * Cancel and Set presses to PassPhraseChangeController. The controller reads the fields through
 * the getters, can show or hide the two warnings, and records the outcome with setReturnCode. open
 * returns whatever code is held once runModal returns.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeController;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeViewIF;

/**
 * Dialog for a destination's new pass phrase: the old one, the new one twice and a hint.
 */
public class PassPhraseChangeView extends PassPhraseDialog implements PassPhraseChangeViewIF
{
	private Text oldText;
	private Label oldHintLabel, oldWarningLabel;
	/**
	 * Stays kCancelled unless the controller sets another code, so closing the window returns
	 * cancelled.
	 */
	private PassPhraseChangeReturnCode returnCode = PassPhraseChangeReturnCode.kCancelled;
	private PassPhraseChangeController controller;

	public PassPhraseChangeView(Shell parent)
	{
		super(parent, __("Change Pass Phrase"));
		oldText = textRow(__("Old pass phrase:"), SWT.PASSWORD, SWT.DEFAULT);
		// This label and the hint label fill both columns of one row, like the rows textRow makes;
		// warning rows span both columns.
		new Label(shell, SWT.NONE).setText(__("Old hint:"));
		oldHintLabel = new Label(shell, SWT.NONE);
		oldHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		oldWarningLabel = warning(__("The old pass phrase is not correct"));
		passPhrase1Text = textRow(__("New pass phrase:"), SWT.PASSWORD, SWT.DEFAULT);
		passPhrase2Text = textRow(__("Confirm:"), SWT.PASSWORD, SWT.DEFAULT);
		warningLabel = warning(__("The pass phrases do not match"));
		hintText = textRow(__("Hint:"), SWT.NONE, SWT.DEFAULT);
		SWTWidgets.button(shell, __("Cancel"), () -> controller.cancelButtonPressed());
		shell.setDefaultButton(SWTWidgets.button(shell, __("Set"), () -> controller.setButtonPressed()));
		// Created last, once every widget exists; the button lambdas read this field only when
		// pressed, so they see it.
		controller = new PassPhraseChangeController(this);
	}

	public PassPhraseChangeReturnCode open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return returnCode;
	}

	public String getOldPassPhrase()
	{
		return oldText.getText();
	}

	public void showOldPassPhraseWarning(boolean show)
	{
		oldWarningLabel.setVisible(show);
	}

	public void setReturnCode(PassPhraseChangeReturnCode returnCode)
	{
		this.returnCode = returnCode;
	}

	public void setModel(PassPhraseChangeModel model)
	{
		controller.setModel(model);
	}

	public void setOldHintText(String oldHint)
	{
		// SWT labels reject null text, so a missing hint is shown as empty.
		oldHintLabel.setText(oldHint == null ? "" : oldHint);
	}
}
