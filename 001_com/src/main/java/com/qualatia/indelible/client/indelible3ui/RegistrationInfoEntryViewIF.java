/*
 * Dialog contract for registration entry: a status line, trial and register buttons, five numbered
 * code fields, user and organization names, and a return code set before dismiss.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface RegistrationInfoEntryViewIF
{
	
	public void setModel(RegistrationInfoEntryModel model);
	public void enableTrialButton(boolean enable);
	public void enableRegisterButton(boolean enable);
	public void setTrialStatusText(String trialStatusString);
	public void showTrialStatusText(boolean showTrialStatusText);
	public void dismiss();
	public String getUserName();
	public String getOrganizationName();
	public void setReturnCode(RegistrationEntryStatus returnCode);
	public void selectField(int fieldNum);
	public void setFieldText(int fieldNum, String textToSet);
	public String getFieldText(int fieldNum);
	/**
	 * The outcome the dialog reports to its caller once dismissed.
	 */
	public enum RegistrationEntryStatus {
		kCancelled,
		kTrial,
		kRegister,
		kUninstallSelected;
	}
}
