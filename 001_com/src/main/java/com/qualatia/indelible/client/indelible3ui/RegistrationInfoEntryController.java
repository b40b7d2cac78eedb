/*
 * Drives the registration entry dialog. It reads the registration status from a
 * RegistrationInfoEntryModel, fills the status text and button states in a
 * RegistrationInfoEntryViewIF, and acts on the trial, register, cancel, purchase and uninstall
 * buttons. The registration code is typed into five view fields, which are joined with dashes and
 * re-validated after each text entry or paste. Each button that finishes the dialog sets a
 * RegistrationEntryStatus return code on the view before dismissing it. setModel must be called
 * after construction and before any other method, because the constructor stores only the view.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.logging.exceptionmsgs.MalformedURLLogMessage;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.activation.RegistrationCode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class RegistrationInfoEntryController implements PropertyChangeListener
{
	RegistrationInfoEntryViewIF view;
	RegistrationInfoEntryModel model;
	
	/**
	 * The model stays null here; show and the button handlers use it, so setModel has to follow.
	 */
	public RegistrationInfoEntryController(RegistrationInfoEntryViewIF inView)
	{
		view = inView;
		
	}
	
	public void propertyChange(PropertyChangeEvent evt) 
	{
	}

	public void show() {

		// Starts with the status text hidden; a status not handled below leaves it hidden.
		view.showTrialStatusText(false);
		try {
			// Registration status values: 1 trial, 2 trial expired, 7 upgrade required,
			// 6 registration code expired, 5 invalid registration code
			if (model.getRegistrationStatus() == 1)
			{
				// For a model reporting 12 trial days, this produces "12 days remaining in trial";
				// the trial button state is left as it was.
				String trialStatusString = MessageFormat.format(Internationalization.__("{0} days remaining in trial"), new Integer(model.getTrialDaysRemaining()));
				view.setTrialStatusText(trialStatusString);
				view.showTrialStatusText(true);
			}
			if (model.getRegistrationStatus() == 2)
			{
				String trialStatusString = Internationalization.__("Trial expired");
				view.setTrialStatusText(trialStatusString);
				view.enableTrialButton(false);
				view.showTrialStatusText(true);
			}
			if (model.getRegistrationStatus() == 7)
			{
				String trialStatusString = Internationalization.__("Paid upgrade required");
				view.setTrialStatusText(trialStatusString);
				// Of the handled statuses, only 7 re-enables the trial button; 2, 6 and 5 disable
				// it.
				view.enableTrialButton(true);
				view.showTrialStatusText(true);
			}
			if (model.getRegistrationStatus() == 6)
			{
				String trialStatusString = Internationalization.__("Registration code expired");
				view.setTrialStatusText(trialStatusString);
				view.enableTrialButton(false);
				view.showTrialStatusText(true);
			}
			if (model.getRegistrationStatus() == 5)
			{
				String trialStatusString = Internationalization.__("Invalid registration code");
				view.setTrialStatusText(trialStatusString);
				view.enableTrialButton(false);
				view.showTrialStatusText(true);
			}
		} catch (RemoteException e) {
			// A remote failure is only printed, so the dialog shows with the status text still
			// hidden.
			e.printStackTrace();
		}
		
	}

	public void trialButtonPressed()
	{
		try {
			// 0 not installed, 7 upgrade required, 1 trial
			if (model.getRegistrationStatus() == 0 || model.getRegistrationStatus() == 7)
			{
				view.setReturnCode(RegistrationInfoEntryViewIF.RegistrationEntryStatus.kTrial);
				model.requestTrial();
				view.dismiss();
			}
			if (model.getRegistrationStatus() == 1)
			{
				view.setReturnCode(RegistrationInfoEntryViewIF.RegistrationEntryStatus.kTrial);
				view.dismiss();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void cancelButtonPressed()
	{
		// The return code is set before dismiss, so it is in place when the dialog closes.
		view.setReturnCode(RegistrationInfoEntryViewIF.RegistrationEntryStatus.kCancelled);
		view.dismiss();
	}

	String getRegCode()
	{
		// With fields "ABCD", "EFGH", "IJKL", "MNOP" and "QRST" this yields
		// "ABCD-EFGH-IJKL-MNOP-QRST"; five empty fields yield "----".
		String returnCode = view.getFieldText(0)+"-"+view.getFieldText(1)+"-"+view.getFieldText(2)+"-"+view.getFieldText(3)+"-"+view.getFieldText(4);
		return returnCode;
	}

	public void registerButtonPressed()
	{
		String regCode = getRegCode();
		// Re-checks validity at press time, since the model checks against the current date.
		if (model.checkRegCode(regCode))
		{
			view.setReturnCode(RegistrationInfoEntryViewIF.RegistrationEntryStatus.kRegister);
			try {
				// Failures here are only printed; the dialog is still dismissed with kRegister.
				model.setRegCode(regCode, view.getUserName(), view.getOrganizationName());
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			view.dismiss();
		}
		else
			view.setTrialStatusText(Internationalization.__("Registration code not accepted"));
	}
	
	public void setModel(RegistrationInfoEntryModel inModel)
	{
		model = inModel;
	}

	public void fieldEmpty(String fieldName) {
	}

	public void textEntered(String fieldName, String fieldText) 
	{
		// Runs on every text entry, so a partly typed code shows "Registration code not valid"
		// until it is complete.
		checkRegCode();
	}
	void checkRegCode()
	{
		String checkRegCode = getRegCode();
		boolean goodCode = false;
		RegistrationCode [] checkRegistrationCodes = VendorProperties.getCheckRegCodes(checkRegCode);
		if (checkRegistrationCodes != null && checkRegistrationCodes.length > 0)
		{
			// The length check uses the first candidate code from VendorProperties; a null or
			// empty candidate list counts as invalid.
			if (checkRegCode.length() == checkRegistrationCodes[0].getRegCodeLength())
			{
				if (model.checkRegCode(checkRegCode))
					goodCode = true;
			}
		}
		if (goodCode)
		{
			view.enableRegisterButton(true);
			view.setTrialStatusText("");
		}
		else
		{
			view.enableRegisterButton(false);
			view.setTrialStatusText(Internationalization.__("Registration code not valid"));
		}
	}

	public void regCodePasted(String pasteString) {
		pasteString = pasteString.trim();
		// Only trimmed lengths of 24, 21 or 29 are handled; any other paste is ignored without
		// feedback.
		if (pasteString.length() == 24 || pasteString.length() == 21 || pasteString.length() == 29)
		{
			StringTokenizer tokenizer = new StringTokenizer(pasteString, "-");
			String [] fields = new String[5];
			int curFieldNum = 0;
			// StringTokenizer skips empty tokens, so "AAAA--BBBB-CCCC-DDDD" gives four tokens and
			// the paste is dropped.
			if (tokenizer.countTokens() != 5)
				return;	// Something's wrong
			while(tokenizer.hasMoreTokens())
			{
				fields[curFieldNum] = tokenizer.nextToken();
				curFieldNum++;
			}
			for (curFieldNum = 0; curFieldNum < 5; curFieldNum++)
			{
				view.setFieldText(curFieldNum, fields[curFieldNum]);
			}
			checkRegCode();
		}
	}


	public void fieldFull(String fieldName, String fieldText) 
	{
		// The field name must be a decimal field number; any other name makes parseInt throw
		// NumberFormatException.
		int fieldNum = Integer.parseInt(fieldName);
		
		if (fieldText.length() == model.getFieldLength(fieldNum))
		{
			// Fields are numbered 0 to 4, so the last field does not move the focus.
			if (fieldNum < 4)
				view.selectField(fieldNum + 1);
		}
	}

	public void purchaseButtonPressed() 
	{
	    SystemInfo si = SystemInfo.getSystemInfo();
		try {
			// A malformed purchase URL is logged and nothing opens.
			si.openUrl(VendorProperties.getPurchaseURL());
		} catch (MalformedURLException e) {
            Logger exceptionLogger = Logger.getLogger(getClass());
            exceptionLogger.error(new MalformedURLLogMessage(),  e);
		}
		
	}

	public void uninstallButtonPressed()
	{
		view.setReturnCode(RegistrationInfoEntryViewIF.RegistrationEntryStatus.kUninstallSelected);
		view.dismiss();
	}
}
