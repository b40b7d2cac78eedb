package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeController;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeViewIF;

/**
 * Dialog for a destination's new pass phrase: the old one, the new one twice and a hint.
 */
public class PassPhraseChangeView implements PassPhraseChangeViewIF
{
	private Shell shell;
	private Text oldText, passPhrase1Text, passPhrase2Text, hintText;
	private Label oldHintLabel, oldWarningLabel, warningLabel;
	private PassPhraseChangeReturnCode returnCode = PassPhraseChangeReturnCode.kCancelled;
	private PassPhraseChangeController controller;

	public PassPhraseChangeView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Change Pass Phrase"));
		shell.setLayout(new GridLayout(2, false));
		oldText = textRow(__("Old pass phrase:"), SWT.PASSWORD);
		new Label(shell, SWT.NONE).setText(__("Old hint:"));
		oldHintLabel = new Label(shell, SWT.NONE);
		oldHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		oldWarningLabel = warning(__("The old pass phrase is not correct"));
		passPhrase1Text = textRow(__("New pass phrase:"), SWT.PASSWORD);
		passPhrase2Text = textRow(__("Confirm:"), SWT.PASSWORD);
		warningLabel = warning(__("The pass phrases do not match"));
		hintText = textRow(__("Hint:"), SWT.NONE);
		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		Button setButton = new Button(shell, SWT.PUSH);
		setButton.setText(__("Set"));
		setButton.addListener(SWT.Selection, e -> controller.setButtonPressed());
		shell.setDefaultButton(setButton);
		controller = new PassPhraseChangeController(this);
	}

	private Text textRow(String label, int style)
	{
		new Label(shell, SWT.NONE).setText(label);
		Text text = new Text(shell, SWT.BORDER | style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private Label warning(String text)
	{
		Label label = new Label(shell, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return label;
	}

	public PassPhraseChangeReturnCode open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return returnCode;
	}

	public void dismiss()
	{
		shell.dispose();
	}

	public String getPassPhrase1()
	{
		return passPhrase1Text.getText();
	}

	public String getPassPhrase2()
	{
		return passPhrase2Text.getText();
	}

	public String getHint()
	{
		return hintText.getText();
	}

	public String getOldPassPhrase()
	{
		return oldText.getText();
	}

	public void showPassPhraseWarning(boolean show)
	{
		warningLabel.setVisible(show);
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
		oldHintLabel.setText(oldHint == null ? "" : oldHint);
	}
}
