/*
 * Declares the main operation-set screen's view. It includes dialogs that return the user's answer
 * as a boolean or an enum, and switches that enable or disable the add, delete, duplicate, save,
 * revert and start buttons. It also covers the list detail level, the welcome and detail screens,
 * and access to the SWT Shell.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.OperationSet;

import org.eclipse.swt.widgets.Shell;

public interface OperationSetInfoViewIF 
{
	void setModel(OperationSetInfoModel model);
	void setOperationSetAtIndex(int memberNum, OperationSet operationSet,
			ExecutionPlanStatus[] executionPlanStatus);
	RunSetDisposition shouldSaveBeforeRunning();
	boolean showCurrentSetRunningOrQueued();
	boolean shouldQueueJob();
	PassPhraseEntryViewIF.PassPhraseReturnCode showPassPhraseEntrySheet();
	void showPasswordDoesntMatchOld();
	void showDestinationDoesntExistDialog(String destinationDirPath);
	void showDestinationNotDirectoryDialog(String destinationDirPath);
	boolean showDestinationNotEmptyDialog();
	void enableSaveButton(boolean enabled);
	void enableRevertButton(boolean enabled);
	SwitchSetDisposition showShouldSaveDialog(boolean isNewSet);
	boolean isVisible(int index);
	void scrollInfoListTo(int index);
	OperationSetDetailViewIF.UIBackupType getBackupType();
	boolean showCheckDeleteSetDialog(String name);
	boolean showDiscardUnnamedSetDialog();
	void showOperationSetDetailScreen(OperationSetDetailViewIF.DetailView curDetailView);
	boolean getDoCompleteScan();
	void setListDetailLevel(OperationSetInfoListViewIF.OperationSetInfoListDetailLevel listDetailLevel);
	OperationSetInfoListViewIF.OperationSetInfoListDetailLevel getListDetailLevel();
	void enableDeleteButton(boolean enabled);
	void enableDuplicateButton(boolean enabled);
	void enableAddButton(boolean enabled);
	void showWelcomeScreen(boolean showWelcomeScreen);
	boolean getCreateNewBaseLine();
	void showCreateNewBaseLine(boolean visible);
	public void enableStartButton(boolean enabled);
	boolean getAddEnabled();
	boolean deleteButtonPressed();
    Shell getViewShell();
	
	/**
	 * The answer returned by showShouldSaveDialog: save, cancel, or discard.
	 */
	public enum SwitchSetDisposition 
	{
		kSave,
		kCancel,
		kDiscard
	};
	/**
	 * The answer returned by shouldSaveBeforeRunning: save the set first, run without saving, or
	 * abort.
	 */
	public enum RunSetDisposition
	{
		kSaveSet,
		kRunWithoutSaving,
		kAbort,
	};
}
