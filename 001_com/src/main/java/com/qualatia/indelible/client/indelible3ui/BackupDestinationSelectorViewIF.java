/*
 * Declares the view side of the backup destination selector: a controller sets a
 * SourceDestinationSelectorModel on it, enables, selects and reads back its compression,
 * encryption, new-folder and missing-items controls, asks the user a yes/no question through
 * askUserShouldReadInfo, and switches among four destination panels while reading or setting the
 * chosen DestinationType.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.DestinationType;

public interface BackupDestinationSelectorViewIF 
{
	/**
	 * Interface fields are implicitly public, static and final; these three distinct codes 0, 1
	 * and 2 are plain ints, so the type system lets any int be passed where one of them is
	 * expected.
	 */
	static final int kLeaveMissingItems = 0;
	static final int kDeleteMissingItems = 1;
	static final int kMoveMissingItemsToTrash = 2;
	public abstract void setModel(SourceDestinationSelectorModel model);
	public abstract void setButtonsEnabled(boolean enabled);
	public abstract void setCompressedButtonEnabled(boolean enabled);
	public abstract void setPasswordProtectedButtonEnabled(boolean enabled);
	public abstract void setCompressFilesButtonSelected(boolean selected);
	public abstract void setEncryptButtonSelected(boolean selected);
	public abstract boolean getCompressFilesButtonSelected();
	public abstract boolean getEncrytButtonState();
	public abstract boolean askUserShouldReadInfo();
	public abstract boolean getCreateNewFoldersSelected();
	public abstract void setCreateNewFoldersSelected(boolean selected);
	public abstract void enableCreateNewFolders(boolean enable);
	public abstract int getMissingItemsAction();
	public abstract int getSynchronizeMissingItemsAction();
	public abstract void setMissingItemsAction(int missingItemsAction);
	public abstract void enableCompressFilesButton(boolean enableCompressFilesButton);
	public abstract void enableEncryptButton(boolean enableEncryptButton);
	public abstract void enableMissingItems(boolean enableSynchronizeMissingItemsButton);
	public abstract void enableMoveToTrash(boolean enableSynchronizeMoveToTrashButton);
	public abstract void showVolumeSelection();
	public abstract void showCDDVDSelection();
	public abstract void showIndelibleFSSelection();
	public abstract void showIndelibleServiceSelection();
	public abstract DestinationType getDestinationTypeSelected();
	public abstract void setDestinationType(
			DestinationType destinationType);
	/**
	 * Takes an array of the destination types to allow; how the types left out are shown is up to
	 * the implementation.
	 */
	public abstract void setEnabledDestinationTypes(
			DestinationType[] enabledDestinations);
}
