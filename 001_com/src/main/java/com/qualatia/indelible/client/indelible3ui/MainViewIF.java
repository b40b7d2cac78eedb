/*
 * Contract that the main window implements for MainViewController: switching screens, enabling
 * navigation buttons and menu items, passing set commands on and showing dialogs.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;

public interface MainViewIF 
{
	/**
	 * kStartupScreen is forced while the application is initializing; the controller reaches the
	 * other screens through navigation buttons and status changes.
	 */
	public enum MainViewScreen
	{
		kStartupScreen,
		kBackupSetScreen,
		kDashboardScreen,
		kHistoryScreen,
		kDestinationsScreen
	}

	public enum MenuItm
	{
		kNewBackupSetItem,
		kSaveBackupSetItem,
		kDuplicateBackupSetItem,
		kDeleteBackupSetItem,
		kAddPredefinedSetItem,
		kSetDefaultDestinationItem,
		kAll
	}
	
	public enum ShouldSaveResult
	{
		kSave,
		kCancel
	}
	
	public void showScreen(MainViewScreen screenToShow);
	public void setModel(MainViewModel model);

	public IndelibleVolumeDescriptor showSelectIndelibleVolumeDialog(
			IndelibleVolumeDescriptor initialVolume);

	public void showSetPressed();

	/**
	 * The controller checks this before leaving or changing the current set; false keeps the set
	 * screen showing.
	 */
	public boolean canSwitchSets();

	public void scrollInfoListTo(int switchToNum);

	public void enableShowInfoButton(boolean enable);

	public void enableShowDashboardButton(boolean enable);

	public void enableShowHistoryButton(boolean enable);

	public void enableShowDestinationsButton(boolean enable);

	public void setMenuItemEnabled(MenuItm item, boolean b);

	public void saveSetPressed();

	public void newSetPressed();

	public void duplicateBackupSet();

	public void deleteBackupSet();

	public void addPredefinedSet();

	public void setDefaultDestination();

	public void updateUIProperties();
	
	/**
	 * Shows the gathered completion messages; a kViewHistory return makes the controller call
	 * showAllHistory.
	 */
	public OperationCompletedViewIF.OperationCompletedReturn showOperationCompletedDialog(OperationCompletedModel operationCompletedModel);
	/**
	 * While this returns true, the controller holds new completion messages back instead of
	 * opening a second dialog.
	 */
	public boolean showingOperationCompletedDialog();
	public void showAllHistory();
	
	public UpdateAvailableDialogIF.UpdateAvailableReturn showUpgradeAvailableDialog(boolean upgradeRequired);
	public boolean showShouldCheckForUpdatesDialog();
	public CheckingForUpgradeAvailabilityViewIF.CheckForUpdateResult showCheckForUpdates(IndelibleUpdateManager updateManager);
	public void showLogFilesSelector();

	public void showHelpWindow();

	public boolean exitAppPressed();

	public boolean isEditing();
}
