/*
 * Operations a destination-management view provides to DestinationManageController: toggling the
 * remove-info and password buttons, showing the versions panel, and running the password dialogs.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface DestinationManageViewIF 
{
	void setModel(DestinationManageModel model);
	void showManageVersionsView(boolean show);
	void enableRemoveDestinationInfoButton(boolean enabled);
	void enableChangePasswordButton(boolean enabled);

	PassPhraseChangeViewIF.PassPhraseChangeReturnCode showChangePasswordDialog(
			PassPhraseChangeModel passPhraseChangeModel);

	void showPasswordChangeFailed();
}
