/*
 * Declares the passphrase dialog the controller drives. It supplies the entered text, shows or
 * hides a warning, takes a hint, and records whether the user confirmed or cancelled before it is
 * dismissed.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface SinglePassPhraseEntryViewIF 
{
	public enum PassPhraseEntryResult
	{
		kPasswordSelected,
		kCancelled	};
	public String getPassPhrase();

	public void dismiss();
	
	public void setReturnCode(PassPhraseEntryResult returnCode);
	
	public void showWarningMessage(boolean showMessage);

	public void setModel(SinglePassPhraseEntryModel checkPassPhraseModel);

	public void setHint(String hintStr);
	public PassPhraseEntryResult getReturnCode();
}
