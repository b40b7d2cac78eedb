/*
 * Handles the restore panel's buttons. The constructor disables the restore button. setModel then
 * listens for the destination's "selected" property and turns the button on or off to match. When
 * restore is pressed on a password-protected source, the user is asked for a pass phrase, which is
 * used to decrypt the private key. That key is handed to the model before runRestore, and the
 * panel is then dismissed. setModel must be called before restoreButtonPressed.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.logging.WarnLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.PrivateKey;

import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

public class RestoreController {
	private RestorePanelIF view;
	private RestoreModel model;

	public RestoreController(RestorePanelIF view)
	{
		this.view = view;
		// The button stays off until the first "selected" change event arrives from the model.
		view.enableRestoreButton(false);
	}
	
	public void setModel(RestoreModel model)
	{
		this.model = model;
		// The listener reads isSelected on each change instead of the event value, so the button
		// follows the destination's current state.
		model.getDestination().addPropertyChangeListener("selected", new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				RestoreController.this.view.enableRestoreButton(RestoreController.this.model.getDestination().isSelected());				
			}
		});
	}
	
	public void restoreButtonPressed()
	{
		BackupDest restoreSource = model.getSourceBackupDestination();
		Logger.getLogger(getClass()).warn(new WarnLogMessage("Checking for encryption - type = "+restoreSource.getOptions().getBackupTypeString()+", options = "+restoreSource.getOptions().getOptionVal()));
		if (restoreSource.getOptions().isPasswordProtected())
		{
			Logger.getLogger(getClass()).warn(new WarnLogMessage("Restore source is encrypted - getting key from user"));
			// The entry model gets the source's encryption keys before the sheet is shown.
			model.getSinglePassPhraseEntryModel().setCheckKeys(restoreSource.getEncryptionKeys());
			SinglePassPhraseEntryViewIF.PassPhraseEntryResult passPhraseResult = view.showSinglePassPhraseEntrySheet(restoreSource.getEncryptionHint());
			if (passPhraseResult == SinglePassPhraseEntryViewIF.PassPhraseEntryResult.kCancelled)
				return;	// User cancelled, stop trying to restore
			else
			{
				char [] passPhrase = model.getSinglePassPhraseEntryModel().getPassPhrase();
				Logger.getLogger(getClass()).warn(new WarnLogMessage("Got pass phrase, trying to decrypt"));
	            PrivateKey decryptionKey;
				try {
					PBEKeySpec keySpec = new PBEKeySpec(passPhrase);
					// Any exception during decryption ends the method without running the restore
					// or dismissing, so the panel stays open.
					decryptionKey = restoreSource.getEncryptionKeys().decryptDecryptionKey(keySpec);
				} catch (Exception e) {
	                // Looks like we got the wrong pass phrase
					return;
				} 
				Logger.getLogger(getClass()).warn(new WarnLogMessage("Setting decryption key"));
					model.setDecryptionKey(decryptionKey);
			}
		}
		// Unprotected sources come straight here with no decryption key set.
		model.runRestore();
		view.dismiss();
	}
	
	public void cancelButtonPressed()
	{
		view.dismiss();
	}

	public void createNewFolderChecked()
	{
		model.setCreateNewFolder(view.createNewFolderChecked());
	}
	public void missingItemsActionSelected() {
		
	}

}
