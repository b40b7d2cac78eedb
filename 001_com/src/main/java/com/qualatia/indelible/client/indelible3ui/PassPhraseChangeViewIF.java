/*
 * Declares the passphrase change dialog: the controller reads its entries, toggles its warnings
 * and closes it with a return code.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface PassPhraseChangeViewIF 
{
	public enum PassPhraseChangeReturnCode {kPasswordSelected, kCancelled};

	void dismiss();

	String getPassPhrase1();

	String getPassPhrase2();
	
	String getHint();

	void showPassPhraseWarning(boolean show);

	void setReturnCode(PassPhraseChangeReturnCode returnCode);

	void setModel(PassPhraseChangeModel model);

	String getOldPassPhrase();

	void setOldHintText(String oldHint);

	void showOldPassPhraseWarning(boolean show);
}
