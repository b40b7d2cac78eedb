/*
 * Builds an application-modal SWT registration dialog and passes each user action to a
 * RegistrationInfoEntryController created with this view, which then drives the view through its
 * setter and enable methods. The registration code is typed into five separate fields. Their
 * Verify and Modify listeners report pasted whole codes, emptied fields and entered text to the
 * controller. The settingFields flag keeps text the view writes itself from being reported again.
 * open runs the dialog modally and returns the status last stored through setReturnCode.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.RegistrationInfoEntryController;
import com.qualatia.indelible.client.indelible3ui.RegistrationInfoEntryModel;
import com.qualatia.indelible.client.indelible3ui.RegistrationInfoEntryViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Registration window: enter a registration code, start or continue the trial, buy, uninstall,
 * or quit.
 */
public class RegistrationInfoEntryView implements RegistrationInfoEntryViewIF
{
	private RegistrationInfoEntryController controller;
	private Shell shell;
	/**
	 * One field per code segment; a field's index, as a string such as "0" to "4", is the name the
	 * controller receives for it.
	 */
	private Text [] codeFields = new Text[5];
	private Text userName, organizationName;
	private Label trialStatus;
	private Button registerButton, trialButton, purchaseButton, uninstallButton, cancelButton;
	/**
	 * open returns this value, which stays kCancelled unless the controller calls setReturnCode.
	 */
	private RegistrationEntryStatus returnCode = RegistrationEntryStatus.kCancelled;
	/**
	 * True only while setFieldText writes a field, so the listeners do not echo that text back to
	 * the controller.
	 */
	private boolean settingFields;

	public RegistrationInfoEntryView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(MessageFormat.format(Internationalization.__("Register {0}"), VendorProperties.getAppNameString()));
		shell.setLayout(new GridLayout(2, false));
		controller = new RegistrationInfoEntryController(this);

		Label intro = new Label(shell, SWT.WRAP);
		intro.setText(MessageFormat.format(Internationalization.__("Enter your registration code, or try {0} free for the trial period."), VendorProperties.getAppNameString()));
		GridData introData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		introData.widthHint = 440;
		intro.setLayoutData(introData);

		new Label(shell, SWT.NONE).setText(Internationalization.__("Name:"));
		userName = new Text(shell, SWT.BORDER | SWT.SINGLE);
		userName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(shell, SWT.NONE).setText(Internationalization.__("Organization:"));
		organizationName = new Text(shell, SWT.BORDER | SWT.SINGLE);
		organizationName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(shell, SWT.NONE).setText(Internationalization.__("Registration code:"));
		Composite codeRow = new Composite(shell, SWT.NONE);
		// Nine columns hold the five code fields plus the four dash labels between them.
		GridLayout codeLayout = new GridLayout(9, false);
		codeLayout.marginWidth = 0;
		codeRow.setLayout(codeLayout);
		for (int fieldNum = 0; fieldNum < codeFields.length; fieldNum++)
		{
			// A dash label goes before every field except the first, so the row reads field -
			// field - field - field - field.
			if (fieldNum > 0)
				new Label(codeRow, SWT.NONE).setText("-");
			codeFields[fieldNum] = new Text(codeRow, SWT.BORDER | SWT.SINGLE);
			GridData fieldData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			fieldData.widthHint = 50;
			codeFields[fieldNum].setLayoutData(fieldData);
			// Final copies of the index string and the widget for the listeners below; for
			// example, the third field reports itself as "2".
			final String fieldName = Integer.toString(fieldNum);
			final Text field = codeFields[fieldNum];
			field.addListener(SWT.Verify, e -> {
				// A whole code pasted into one field fills all five
				if (!settingFields && e.text != null && e.text.indexOf('-') >= 0)
				{
					// Cancelling the insert keeps the dashed text out of this field; the
					// controller gets the whole pasted string instead.
					e.doit = false;
					controller.regCodePasted(e.text);
				}
			});
			// Every change to a non-empty field calls textEntered and then fieldFull with the same
			// text, not only when the field reaches its limit; a field that becomes empty calls
			// fieldEmpty instead.
			field.addListener(SWT.Modify, e -> {
				if (settingFields)
					return;
				String text = field.getText();
				if (text.length() == 0)
					controller.fieldEmpty(fieldName);
				else
				{
					controller.textEntered(fieldName, text);
					controller.fieldFull(fieldName, text);
				}
			});
		}

		trialStatus = new Label(shell, SWT.NONE);
		trialStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		buttons.setLayout(new GridLayout(5, false));
		uninstallButton = button(buttons, Internationalization.__("Uninstall..."));
		uninstallButton.addListener(SWT.Selection, e -> controller.uninstallButtonPressed());
		purchaseButton = button(buttons, Internationalization.__("Buy..."));
		purchaseButton.addListener(SWT.Selection, e -> controller.purchaseButtonPressed());
		cancelButton = button(buttons, Internationalization.__("Quit"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		trialButton = button(buttons, Internationalization.__("Try"));
		trialButton.addListener(SWT.Selection, e -> controller.trialButtonPressed());
		registerButton = button(buttons, Internationalization.__("Register"));
		registerButton.addListener(SWT.Selection, e -> controller.registerButtonPressed());
		// Register starts disabled and only the controller enables it, through
		// enableRegisterButton.
		registerButton.setEnabled(false);
		// Try is the default button until enableRegisterButton(true) makes Register the default.
		shell.setDefaultButton(trialButton);

		// Closing the window is the same as Quit
		shell.addListener(SWT.Close, e -> {
			// Vetoing the close keeps the window open; whether it goes away is up to the
			// controller's cancel handling.
			e.doit = false;
			controller.cancelButtonPressed();
		});
	}

	private static Button button(Composite parent, String text)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		return button;
	}

	public Shell getShell()
	{
		return shell;
	}

	/**
	 * Shows the window and returns how it was left.
	 */
	public RegistrationEntryStatus open()
	{
		controller.show();
		// Packing after controller.show lets the size take in any text or visibility that show
		// sets.
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		// The value is whatever setReturnCode stored by the time runModal returns.
		return returnCode;
	}

	/**
	 * Clicks the trial button as the user would (no effect while it is disabled).
	 */
	public void pressTrialButton()
	{
		// notifyListeners runs the button's Selection listener directly, so trialButtonPressed
		// runs just as it would for a click.
		if (!trialButton.isDisposed() && trialButton.isEnabled())
			trialButton.notifyListeners(SWT.Selection, new Event());
	}

	public void setModel(RegistrationInfoEntryModel model)
	{
		controller.setModel(model);
		for (int fieldNum = 0; fieldNum < codeFields.length; fieldNum++)
		{
			try
			{
				// Each field's limit comes from the model; when getFieldLength throws
				// InternalError, that field keeps no limit.
				codeFields[fieldNum].setTextLimit(model.getFieldLength(fieldNum));
			}
			catch (InternalError e)
			{
				// Unknown code type: no limit
			}
		}
	}

	public void enableTrialButton(boolean enable)
	{
		trialButton.setEnabled(enable);
	}

	public void enableRegisterButton(boolean enable)
	{
		registerButton.setEnabled(enable);
		// Only enabling changes the default button; disabling Register does not make Try the
		// default again.
		if (enable)
			shell.setDefaultButton(registerButton);
	}

	public void setTrialStatusText(String text)
	{
		// A null text shows as an empty label; the relayout lets the label resize to the new text.
		trialStatus.setText(text == null ? "" : text);
		shell.layout(true);
	}

	public String getTrialStatusText()
	{
		return trialStatus.getText();
	}

	public void showTrialStatusText(boolean show)
	{
		trialStatus.setVisible(show);
	}

	public void dismiss()
	{
		// The dispose check lets dismiss be called more than once.
		if (!shell.isDisposed())
			shell.dispose();
	}

	public String getUserName()
	{
		return userName.getText();
	}

	public String getOrganizationName()
	{
		return organizationName.getText();
	}

	public void setReturnCode(RegistrationEntryStatus returnCode)
	{
		this.returnCode = returnCode;
	}

	public void selectField(int fieldNum)
	{
		// Selecting all after focusing means the next keystroke replaces the field's contents.
		codeFields[fieldNum].setFocus();
		codeFields[fieldNum].selectAll();
	}

	public void setFieldText(int fieldNum, String textToSet)
	{
		// The flag is cleared in finally so a failing setText cannot leave the listeners muted;
		// null is written as an empty string.
		settingFields = true;
		try
		{
			codeFields[fieldNum].setText(textToSet == null ? "" : textToSet);
		}
		finally
		{
			settingFields = false;
		}
	}

	public String getFieldText(int fieldNum)
	{
		return codeFields[fieldNum].getText();
	}
}
