/*
 * The restore panel as its controller sees it. It takes the model and parent dialog, reports the
 * new-folder and missing-items choices, toggles the restore button and shows a passphrase sheet.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface RestorePanelIF
{
	public void setModel(RestoreModel model);

	public void enableRestoreButton(boolean enable);

	public boolean createNewFolderChecked();

	public int getMissingItemsAction();

	public void setMissingItemsAction(int missingItemsAction);

	public void setParentDialog(RestoreDialogIF parentDialog);
	public void dismiss();
	
	SinglePassPhraseEntryViewIF.PassPhraseEntryResult showSinglePassPhraseEntrySheet(String encryptionPassphraseVolumeID);
}
