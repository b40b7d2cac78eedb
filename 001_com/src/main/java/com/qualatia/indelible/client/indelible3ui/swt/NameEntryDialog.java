/*
 * Opens a modal dialog with a prompt, a text field prefilled with a default name, and Cancel and
 * OK buttons, and returns the typed name once the dialog ends.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for a name, as the volume selectors do for a new volume.
 */
class NameEntryDialog
{
	/**
	 * The name entered, or null if cancelled.
	 */
	static String askForName(Shell parent, String title, String prompt, String defaultName)
	{
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(title);
		shell.setLayout(new GridLayout(2, false));
		new Label(shell, SWT.NONE).setText(prompt);
		final Text nameText = new Text(shell, SWT.BORDER);
		nameText.setText(defaultName == null ? "" : defaultName);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A one-element array lets the button listeners set the result from inside the anonymous
		// class.
		final String [] result = new String[1];
		for (final String buttonText:new String[]{__("Cancel"), __("OK")})
		{
			Button button = new Button(shell, SWT.PUSH);
			button.setText(buttonText);
			button.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Buttons are told apart by their translated text; Cancel, or closing the
					// window, disposes the shell with the result still null.
					if (buttonText.equals(__("OK")))
						result[0] = nameText.getText();
					shell.dispose();
				}
			});
			// OK is the default button, so pressing Return in the text field accepts the name.
			if (buttonText.equals(__("OK")))
				shell.setDefaultButton(button);
		}
		shell.pack();
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return result[0];
	}
}
