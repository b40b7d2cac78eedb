/*
 * The restore wizard view, which has three numbered screens. It also covers version date choice,
 * the passphrase sheet, inventory progress and failure notices, and the destination options:
 * create a new folder and delete files not in the backup.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.RestoreFileDescriptor;

public interface RestoreViewIF
{	
	/**
	 * Return codes passed to setReturnCode.
	 */
	public static final int kRunRestore = 1;
	public static final int kCancelled = 2;
	/**
	 * Screen numbers for showScreen, 0 to 2.
	 */
	public static final int kSourceSelectorScreenNum = 0, kFilesSelectorScreenNum = 1, kDestinationSelectorScreenNum = 2;
	public void setRestoreFileRoot(RestoreFileDescriptor root);
	public void dismiss();
	public void setModel(RestoreModel model);
	
	public void setReturnCode(int returnCode);
	public void enableRestoreButton(boolean enable);
	public void showDateInfo(boolean show);
	public void setVersions(String[] versions);
	public void showInventoryParseProgress();
	public int getSelectedDateIndex();
	public void setSelectedDate(int selectedDateIndex);

	/**
	 * Returns an int code, whereas the panel's version of this method returns a
	 * PassPhraseEntryResult.
	 */
	public int showSinglePassPhraseEntrySheet(String encryptionPassphraseVolumeID);

	public void showInventoryLoadFailed();
	
	public void showNotFinalDisc();
	
	public void setBackupTypeString(String backupTypeStr);
	public void setLastBackupDateString(String dateStr);
	
	public void showScreen(int screenNum);
	public void enableSourceNextButton(boolean inEnable);
	public void enableFilesNextButton(boolean inEnable);
	
	public void hideSubDirTextStr(boolean inHidden);
	public void setSubDirTextStr(String inSubDirStr);
	/**
	 * An int here, matching RestoreModel's deleteFilesNotInBackup field.
	 */
	public int getDeleteFilesNotInBackup();
	public void setDeleteFilesNotInBackup(int deleteFilesNotInBackup);
	public void enableDeleteFilesNotInBackupButton(boolean enable);
	public boolean getCreateNewFolderSelected();
	public void setCreateNewFolderSelected(boolean createNewFolderSelected);
	public void showDeleteDuringRestore(boolean show);
}
