/*
 * Builds the pass phrase entry dialog on the PassPhraseDialog shell, with fields 240 pixels wide,
 * and forwards Cancel and Set to PassPhraseEntryController, which reads the fields and sets the
 * return code that open hands back.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryController;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks twice for the pass phrase of an encrypted destination, and for a hint.
 */
public class PassPhraseEntryView extends PassPhraseDialog implements PassPhraseEntryViewIF
{
	private PassPhraseEntryController controller;
	/**
	 * Remains kCancelled unless setReturnCode is called before runModal returns.
	 */
	private PassPhraseReturnCode returnCode = PassPhraseReturnCode.kCancelled;

	public PassPhraseEntryView(Shell parent)
	{
		super(parent, __("Pass Phrase"));
		passPhrase1Text = textRow(__("Pass phrase:"), SWT.PASSWORD, 240);
		passPhrase2Text = textRow(__("Again:"), SWT.PASSWORD, 240);
		hintText = textRow(__("Hint:"), SWT.NONE, 240);
		warningLabel = warning(__("The pass phrases do not match"));
		Composite buttons = SWTWidgets.buttonRow(shell, 2);
		SWTWidgets.button(buttons, __("Cancel"), () -> controller.cancelButtonPressed());
		// Set becomes the shell's default button, so Enter in a field presses it.
		shell.setDefaultButton(SWTWidgets.button(buttons, __("Set"), () -> controller.setButtonPressed()));
		// Made after the widgets; the lambdas above read this field only when a button is pressed.
		controller = new PassPhraseEntryController(this);
	}

	public PassPhraseReturnCode open()
	{
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return returnCode;
	}

	public void setReturnCode(PassPhraseReturnCode returnCode)
	{
		this.returnCode = returnCode;
	}

	public void setModel(PassPhraseEntryModel model)
	{
		controller.setModel(model);
	}
}
