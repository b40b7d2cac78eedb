package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryController;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks twice for the pass phrase of an encrypted destination, and for a hint.
 */
public class PassPhraseEntryView implements PassPhraseEntryViewIF
{
	private PassPhraseEntryController controller;
	Shell shell;
	Text passPhrase1Text, passPhrase2Text, hintText;
	Label warningLabel;
	private PassPhraseReturnCode returnCode = PassPhraseReturnCode.kCancelled;

	public PassPhraseEntryView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Pass Phrase"));
		shell.setLayout(new GridLayout(2, false));
		passPhrase1Text = addField(__("Pass phrase:"), SWT.PASSWORD);
		passPhrase2Text = addField(__("Again:"), SWT.PASSWORD);
		hintText = addField(__("Hint:"), SWT.NONE);
		warningLabel = new Label(shell, SWT.NONE);
		warningLabel.setText(__("The pass phrases do not match"));
		warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.cancelButtonPressed();
			}
		});
		Button setButton = new Button(buttons, SWT.PUSH);
		setButton.setText(__("Set"));
		setButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.setButtonPressed();
			}
		});
		shell.setDefaultButton(setButton);
		controller = new PassPhraseEntryController(this);
	}

	private Text addField(String label, int style)
	{
		new Label(shell, SWT.NONE).setText(label);
		Text text = new Text(shell, SWT.BORDER | style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 240;
		text.setLayoutData(data);
		return text;
	}

	public PassPhraseReturnCode open()
	{
		shell.pack();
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

	public void showPassPhraseWarning(boolean showIt)
	{
		warningLabel.setVisible(showIt);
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
