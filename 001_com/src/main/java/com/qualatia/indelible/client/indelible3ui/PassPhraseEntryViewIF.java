/*
 * Operations a pass phrase dialog offers its controller: the two typed phrases, hint, warning,
 * result code and closing.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface PassPhraseEntryViewIF {
	
public enum PassPhraseReturnCode {kPasswordSelected, kCancelled};
	
	public void dismiss();
	
	public String getPassPhrase1();
	
	public String getPassPhrase2();
	
	public String getHint();
	
	public void showPassPhraseWarning(boolean showIt);
	
	public void setReturnCode(PassPhraseReturnCode returnCode);
	
	public void setModel(PassPhraseEntryModel model);

}
