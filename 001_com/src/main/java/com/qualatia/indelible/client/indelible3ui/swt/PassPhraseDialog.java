package com.qualatia.indelible.client.indelible3ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * What the pass phrase dialogs share: a two-column modal shell, the new pass phrase twice, its hint
 * and the warning that the two differ.
 */
abstract class PassPhraseDialog
{
	Shell shell;
	Text passPhrase1Text, passPhrase2Text, hintText;
	Label warningLabel;

	PassPhraseDialog(Shell parent, String title)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(2, false));
	}

	/**
	 * A label and a text field; widthHint SWT.DEFAULT lets the field take its own width.
	 */
	Text textRow(String label, int style, int widthHint)
	{
		new Label(shell, SWT.NONE).setText(label);
		Text text = new Text(shell, SWT.BORDER | style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = widthHint;
		text.setLayoutData(data);
		return text;
	}

	Label warning(String text)
	{
		Label label = new Label(shell, SWT.NONE);
		label.setText(text);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return label;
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

	public void showPassPhraseWarning(boolean show)
	{
		warningLabel.setVisible(show);
	}
}
