/*
 * Connects the operation-set info view to its model. setModel registers listeners so that model
 * changes set the button states and switch between the welcome screen and the selected set.
 * Vetoable listeners let the user cancel a set switch or a deletion. Button handlers run ordered
 * checks before acting. A backup run checks the destination, saves if needed (passphrase and
 * clone-wipe prompts included), confirms running or queued jobs, mounts volumes, then executes.
 * Most handlers use the model without a null check, so setModel must be called first.
 */
package com.qualatia.indelible.client.indelible3ui;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF.DetailView;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoListViewIF.OperationSetInfoListDetailLevel;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoViewIF.RunSetDisposition;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoViewIF.SwitchSetDisposition;
import com.qualatia.indelible.client.indelible3ui.PassPhraseEntryViewIF.PassPhraseReturnCode;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.util.ClientFile;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;

public class OperationSetInfoController {
	private OperationSetInfoViewIF view;
	private OperationSetInfoModel model;
	/**
	 * True only while saveSet runs, and reset in its finally block. checkAndAllowSelectedSetChange
	 * reads it to skip the switch prompt for selection changes that happen during a save.
	 */
	private boolean saving = false;
	
	/**
	 * Preference key for the clone-wipe warning. saveSet reads it with default "Y" and compares
	 * only against "Y" and "N".
	 */
	private static final String kWarnOfCloneWipe = "com.qualatia.indelible.warnOfCloneWipe";
	
	public OperationSetInfoController(OperationSetInfoViewIF view)
	{
		this.view = view;
	}
	
	/**
	 * Stores the model, registers all listeners, then queues the initial UI setup on the UI
	 * thread. The setSelectedSet call inside that task therefore already passes through the
	 * operationSetIndex veto listener. When getShowWelcomeView is true, index -1 is selected, and
	 * selectedSetChanged renders that as the welcome screen with delete and duplicate disabled.
	 */
	public void setModel(OperationSetInfoModel model)
	{
		this.model = model;
		
		model.addPropertyChangeListener("editing", new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) {
				setIsEditing((Boolean)evt.getNewValue());
			}
			
		});

		// A change in savability re-runs setIsEditing with the current editing state, so the save
		// and start buttons follow isSavable.
		model.addPropertyChangeListener("savable", new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt) 
			{
				setIsEditing(model.isEditing());
			}
		});
		// checkAndAllowSelectedSetChange throws PropertyVetoException here when the user cancels
		// the unsaved-changes prompt.
		model.addVetoableChangeListener("operationSetIndex", 
				new VetoableChangeListener(){

					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException {
						checkAndAllowSelectedSetChange(evt);
					}
				});
		model.addVetoableChangeListener("deleteOperationSetAtIndex", 
				new VetoableChangeListener(){

					public void vetoableChange(PropertyChangeEvent evt)
							throws PropertyVetoException {
						checkAndAllowSetDeletion(evt);
					}
				});

		// After a set is assigned, refreshes the screen. It also re-enables Add when Add is off
		// and no set is being created, because selectedSetChanged turns Add off only while
		// creating.
		model.addPropertyChangeListener("operationSetSet", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				selectedSetChanged();
				if (view.getAddEnabled() == false && model.isCreating() == false)
					view.enableAddButton(true);
			}
		});
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable() {

			@Override
			public void runTrapped() {
				setIsEditing(false);
				view.setListDetailLevel(model.getListDetailLevel());
				if (model.getShowWelcomeView())
					model.setSelectedSet(-1);
				else
					model.setSelectedSet(0);
				selectedSetChanged();
			}
		});
	}
	
	/**
	 * Example: a new set that is not yet savable gives revert off, save off and start off. Any set
	 * that is not being edited gives revert off, save off and start on.
	 */
	void setIsEditing(boolean isEditing) 
	{
		if (isEditing)
		{
			// A set that is being created has nothing to revert to. While editing, the start button
			// follows savability; once editing ends it is enabled again.
			if (model.isCreating() == true)
				view.enableRevertButton(false);
			else
				view.enableRevertButton(true);
			view.enableSaveButton(model.isSavable());
			view.enableStartButton(model.isSavable());
		}
		else
		{
			view.enableRevertButton(false);
			view.enableSaveButton(false);
			view.enableStartButton(true);
		}
	}

	/**
	 * Each check below can end the method early, and the backup is then not started. Any exception
	 * is caught and printed, which also ends the method.
	 */
	public void startBackupButtonPressed()
	{
		try
		{
			// Check to see if the destination is empty
			if (warnForNonEmptyDestination() == false)
				return;
			// Check if the set needs to be saved
			
			if (model.isEditing())
			{	
				RunSetDisposition shouldSaveSet;
				// A password-protected set is saved before running without asking. Without a saved
				// key, saveSet asks for the passphrase and checks it with checkForPassword.
				if (model.getDetailModel().getSourceDestinationModel().isPasswordProtected())
				{
					shouldSaveSet = RunSetDisposition.kSaveSet;
				}
				else
				{
					shouldSaveSet = view.shouldSaveBeforeRunning();
					if (shouldSaveSet == RunSetDisposition.kAbort)
						return;
				}
				if (shouldSaveSet == RunSetDisposition.kSaveSet)
				{
					if (saveSet(true, false) == false)
						return;
				}
			}
			// Check if the set is already running or queued
			if (model.isCurrentSetRunningOrQueued())
			{
				if (!view.showCurrentSetRunningOrQueued())
					return;
			}
			else
			{
				if (model.jobExecuting())
				{
					if (!view.shouldQueueJob())
						return;	// If user clicks cancel, don't queue the job
				}
			}
			
			// check if the volumes are mounted
			mountAllVolumesRequired();
			
			// Start the backup
			model.setIgnoreFastStartInfo(view.getDoCompleteScan());
			model.setForceNewBaseLine(view.getCreateNewBaseLine());
			model.createAndExecuteBackupSet();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Used when listing the destination, so dot-prefixed names do not make a folder count as
	 * non-empty. Example: a folder holding only ".hidden" lists as empty.
	 */
	class IgnoreHiddenFiles implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name) 
		{
			if (name.startsWith("."))
				return false;
			return true;
		}
		
	}
	/**
	 * Warns the user when the destination already contains items
	 */
	boolean warnForNonEmptyDestination()
	{
		// Stays true unless the destination is missing, is not a directory, or the user declines
		// the not-empty dialog. An IOException leaves it true, so the caller proceeds.
		boolean okReturn = true;
		try
		{

		BackupDest localDest = model.getDetailModel().getBackupDestination();
		// Only local filesystem destinations are inspected; any other destination type returns
		// true without a prompt.
		if (localDest instanceof LocalFSBackupDest)
		{
			if (localDest instanceof LocalCDDVDBackupDest)	// Always know the destination is empty
				return true;
			
			LocalFSBackupDest backupDest = (LocalFSBackupDest)localDest;
			BackupDestOption options = backupDest.getOptions();
			/*
			 * If one of the following is true:
			 * - New folders are going to be created
			 * - Missing items are going to be deleted
			 * - Versioned, incremental or synchronized is set and has info
			 * ... don't warn
			 */
			if (options.createNewFolders())
				return true;
			else
			{
				if (options.getMissingItemAction() == 256)
				{
					return true;
				}
				else
				{
					// Incremental destinations always skip the warning. Versioned or synchronized
					// ones skip it only when backupDest.hasInfo() is true.
					if (options.isVersioned() || options.isIncremental() || options.isSynchronize())
					{
						// If incremental doesn't matter that there are other files there
						if (options.isIncremental())
							return true;
						
						if (backupDest.hasInfo())	// We know from our history this isn't an empty directory
							return true;
					}
				}
			}
			
			ClientFile destination;
			// An explicitly selected directory takes precedence over the root of the selected
			// volume.
			if (model.getDetailModel().getSelectedDestinationDirectory() != null)
			{
				destination = model.getDetailModel().getSelectedDestinationDirectory();
			}
			else
			{
				destination = model.getDetailModel().getSelectedDestinationVolume().getRoot();
			}
			
			// A null, missing or non-directory destination fails the check and shows exactly one
			// dialog. A null destination shows the doesn't-exist dialog with an empty path.
			if (destination == null || destination.exists() == false || destination.isDirectory() == false)
			{
				okReturn = false;
				if (destination != null)
				{
					if (destination.exists() == false)
					{
						view.showDestinationDoesntExistDialog(destination.getAbsolutePath());
					}
					else
					{
						if (destination.isDirectory() == false)
							view.showDestinationNotDirectoryDialog(destination.getAbsolutePath());
					}
				}
				else
				{
					view.showDestinationDoesntExistDialog("");
				}
			}
			else
			{
				// A null result or a listing of only hidden entries shows no dialog and leaves
				// okReturn true.
				String destDirFiles[] = destination.list(new IgnoreHiddenFiles());
				if (destDirFiles != null && destDirFiles.length > 0)
				{
					okReturn  = view.showDestinationNotEmptyDialog();
				}
			}
		}
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception", e));
		}
		return okReturn;
	}

	/**
	 * Mounts the volume behind each source item, then the destination's volume, before a run.
	 * Sources that are neither Volume nor ClientFile are skipped. On Windows the current user is
	 * passed as well. Each call gets 10000 (1 * 1000 * 10) and false. A UserNotFoundException is
	 * logged and the loop continues with the next item.
	 */
	void mountAllVolumesRequired()
	{
		VolumeManager volumeManager = SystemInfo.getSystemInfo().getVolumeManager();
		for (int curSrcNum = 0; curSrcNum < model.getDetailModel().getSourceDestinationModel().getNumberOfSourceItems(); curSrcNum++)
		{
			Object curSrcObj = model.getDetailModel().getSourceDestinationModel().getSourceItemAt(curSrcNum);
			Volume checkVolume = null;
			if (curSrcObj instanceof Volume)
			{
				checkVolume = (Volume)curSrcObj;
			}
			else
			{
				if (curSrcObj instanceof ClientFile)
				{
					checkVolume = ((ClientFile)curSrcObj).getVolume();
				}
				else
					continue;
			}
			try
			{
				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				{
					volumeManager.mountVolume(SystemInfo.getSystemInfo().getUser(), checkVolume, 1 * 1000 * 10, false);
				}
				else
				{
					volumeManager.mountVolume(checkVolume, 1 * 1000 * 10, false);
				}
			} catch (UserNotFoundException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception", e));
			} 
		}

		BackupDest curDest = model.getDetailModel().getBackupDestination();
		// CD/DVD destinations are never mounted here; other local filesystem destinations are
		// mounted through their root's volume.
		if (curDest instanceof LocalFSBackupDest && 
				(!(curDest instanceof LocalCDDVDBackupDest)) && 
				!(curDest instanceof LocalCDDVDBackupDest))
		{
			try
			{
				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				{
					volumeManager.mountVolume(SystemInfo.getSystemInfo().getUser(), ((LocalFSBackupDest) curDest).getRoot().getVolume(), 1 * 1000 * 10, false);
				}
				else
				{
					volumeManager.mountVolume(((LocalFSBackupDest) curDest).getRoot().getVolume(), 1 * 1000 * 10, false);
				}
			} catch (UserNotFoundException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception", e));
			} 
		}
	}
	/**
	 * Save the set
	 * @param isUserRequested - true if the user requested this save
	 */
	private boolean saveSet(boolean isUserRequested, boolean saveNewCopy){
		{
			try
			{
				saving = true;
				boolean isClone = false;
				
				if (warnForNonEmptyDestination() == false)
					return false;
				
				OperationSet saveSet = model.getSelectedSet();
				if (saveSet instanceof BackupSet)
				{
					// Clone and password options are read from the first destination only.
					BackupDest backupDest = ((BackupSet)saveSet).getBackupDestinations()[0];
					isClone = backupDest.getOptions().isClone();

					if (backupDest.getOptions().isPasswordProtected())
					{
						if (backupDest.getEncryptionKeys() == null)	// Only ask for passphrase if it isn't already set up
						{
							PassPhraseReturnCode passPhraseResult = view.showPassPhraseEntrySheet();
							if (passPhraseResult == PassPhraseReturnCode.kCancelled)
								return false;
							if (checkForPassword() == false)
								return false;
						}
					}
				}
				// A set being created or saved as a copy gets its default name if it was never
				// named.
				if ((model.isCreating() || saveNewCopy) && saveSet.isNameSet() == false)
				{
					String name = saveSet.getDefaultName();
					saveSet.setName(name);
				}

				try
				{
					// The wipe prompt appears only for a clone set that is being created while the
					// preference is "Y" (the default). A clone set being edited, or the preference
					// "N", saves without asking.
					String showCloneWarning = IndelibleClientPreferences.getUIPreferences().getProperty(kWarnOfCloneWipe, "Y");
					if (isClone && showCloneWarning.equals("Y") && model.isCreating())
					{
						// A result other than kAlternate or kDefault skips model.saveSet, and the
						// method still reaches return true.
						switch(MVCFactory.getMVCFactory().runWarningAlertSheet(__("Are you sure?"),
								__("Running a clone backup will result in the data on your destination drive to be wiped. Is this okay?"), 
								__("Yes"), __("No"), null, null, view.getViewShell(), true))
						{
						// kAlternate returns false without calling model.saveSet. Only kDefault
						// saves.
						case kAlternate:
							return false;
						case kDefault:
							model.saveSet(saveNewCopy);
							break;
						default:
							break;
						}
					}
					else if (isClone && showCloneWarning.equals("N"))
					{
						model.saveSet(saveNewCopy);
					}
					else
						model.saveSet(saveNewCopy);
					return true;
				} catch (RemoteException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception", e));
					return false;
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception", e));
					return false;
				} catch (UserNotFoundException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception", e));
					return false;
				}
			}
			finally {
				// Runs on every exit, including the early returns, so switch prompts resume once
				// the save ends.
				saving = false;
			}
		}
	}
	
	/**
	 * Checks the passphrase just entered against keys already stored at the destination. It builds
	 * a fresh LocalFSBackupDest for the same root and reads its info from disk. If the stored info
	 * is protected and has keys, the entered passphrase must match, and the stored keys are then
	 * set on the set's destination. Returns true when there is nothing to compare against. Returns
	 * false on a read failure, a mismatch, or any exception from the check.
	 */
	boolean checkForPassword()
	{
		BackupDest localDest = model.getDetailModel().getBackupDestination();
		if (localDest instanceof LocalFSBackupDest)
		{
			LocalFSBackupDest backupDest = (LocalFSBackupDest) localDest;
			BackupDestOption options = backupDest.getOptions();
			if (options.isPasswordProtected())
			{
				LocalFSBackupDest checkDest = LocalFSBackupDest.getLocalFSBackupDest(backupDest.getRoot());
				try {
					checkDest.readInfo();
				} catch (IOException e) {
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught IOException"), e);
					return false;
				}
				if (checkDest.getOptions().isPasswordProtected())
				{
					EncryptionKeys checkKeys = checkDest.getEncryptionKeys();
					if (checkKeys != null)
					{
						PBEKeySpec passPhraseSpec = new PBEKeySpec(model.getPassPhraseEntryModel().getPassPhrase());
						try {
							if (!checkKeys.checkPassPhrase(passPhraseSpec))
							{
								view.showPasswordDoesntMatchOld();
								return false;
							}
						} catch (Exception e) {
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception"), e);
							return false;
						}
						backupDest.setEncryptionKeys(checkKeys);
					}
				}
			}
		}
		return true;
	}
	/**
	 * The scroll, endCreating and button re-enabling run whatever saveSet returns.
	 */
	public void saveButtonPressed() {
		saveSet(true, false);
		view.scrollInfoListTo(model.getSelectedSetNum());
		model.endCreating();
		view.enableDeleteButton(true);
		view.enableDuplicateButton(true);
		view.enableAddButton(true);
	}
	public void revertButtonPressed() {
		// Reverts only while editing and only when the user picks discard; save and cancel both
		// keep the edits.
		if (model.isEditing() && view.showShouldSaveDialog(model.isCurrentSetSavable()) == SwitchSetDisposition.kDiscard)
			model.revert();
	}
	public void newSetPressed() {
		// An unsaved edit must be resolved first. After creation the list scrolls to its last row,
		// getNumSets() - 1.
		boolean canSwitch = canSwitchSets();
		if (canSwitch == false)
			return;
		model.createNewSet();
		view.scrollInfoListTo(model.getNumSets() - 1);
		view.showOperationSetDetailScreen(DetailView.kSourceDestinationView);
	}
	/**
	 * Unlike canSwitchSets, this prompts whether or not the model is editing, skipping only when
	 * there is no model or a delete is in progress. Only kCancel prevents exit.
	 */
	public boolean exitAppPressed() {
		boolean canExit = true;
		if (model != null && view.deleteButtonPressed() == false)
		{
			switch(view.showShouldSaveDialog(model.isCurrentSetSavable()))
			{
			case kSave:
				if (saveSet(true, false) == false)
				{
					model.setEditing(false);
				}
				canExit = true;
				break;
			case kCancel:
				canExit = false;
				break;
			case kDiscard:
				model.setEditing(false);
				canExit = true;
				break;
			}
		}
		return canExit;
	}
	
	public boolean isEditing()
	{
		return model.isEditing();
	}
	
	/**
	 * Returns true without a prompt when there is no model, no edit in progress, or a delete in
	 * progress. Choosing save allows the switch only if saveSet succeeds. Save and discard both
	 * clear editing.
	 */
	public boolean canSwitchSets()
	{
		boolean canSwitch = true;
		if (model != null && model.isEditing() && view.deleteButtonPressed() == false)
		{
			switch(view.showShouldSaveDialog(model.isCurrentSetSavable()))
			{
			case kSave:
				if (saveSet(true, false) == false)
					canSwitch = false;
				model.setEditing(false);
				break;
			case kCancel:
				canSwitch = false;
				break;
			case kDiscard:
				canSwitch = true;
				model.setEditing(false);
				break;
			}
		}
		return canSwitch;
	}

	/**
	 * Checks to see if the user really wants to delete the set
	 */
	public boolean canDeleteSet(int deleteSetNum)
	{
		// A null set at the index is shown with the localized name "new set".
		OperationSet deleteSet = model.getOperationSetAtIndex(deleteSetNum);
		String name;
		if (deleteSet != null)
			name = deleteSet.getName();
		else
			name = __("new set");
		return view.showCheckDeleteSetDialog(name);
	}
	
	/**
	 * Checks with the user to see if it is okay to switch sets.
	 */
	public void checkAndAllowSelectedSetChange(PropertyChangeEvent evt) throws PropertyVetoException
	{		
		int newSelectedSetNum = (Integer)evt.getNewValue();
		// Skips the prompt while saving and when the new index equals the current one, so
		// re-selecting the same set never asks.
		if (!saving && newSelectedSetNum != model.getSelectedSetNum() && canSwitchSets() == false)
			throw new PropertyVetoException(__("User cancelled"), evt);
	}
	
	public void checkAndAllowSetDeletion(PropertyChangeEvent evt) throws PropertyVetoException
	{
		int deleteSetNum = (Integer)evt.getNewValue();
		// Negative indexes pass without a confirmation dialog.
		if (deleteSetNum >= 0 && canDeleteSet(deleteSetNum) == false)
			throw new PropertyVetoException(__("User cancelled"), evt);
	}

	/**
	 * A negative index shows the welcome screen. A non-negative index hides it and scrolls the
	 * list to the set when that row is not visible. While a set is being created, delete,
	 * duplicate and add are disabled, overriding the earlier branches.
	 */
	private void selectedSetChanged()
	{
		if (model.getSelectedSetNum() >= 0)
		{
			view.showWelcomeScreen(false);
			// If the set selected is not visible...
			if (view.isVisible(model.getSelectedSetNum()) == false)
			{
				// ...scroll to it
				view.scrollInfoListTo(model.getSelectedSetNum());		
			}
			if (model.getSelectedSetNum() >= 0)
			{
				view.enableDeleteButton(true);
				view.enableDuplicateButton(true);
			}
			else
			{
				view.enableDeleteButton(false);
				view.enableDuplicateButton(false);
			}
		}
		else
		{
			view.showWelcomeScreen(true);
			view.enableDeleteButton(false);
			view.enableDuplicateButton(false);
		}
		if (model.isCreating())
		{
			view.enableDeleteButton(false);
			view.enableDuplicateButton(false);
			view.enableAddButton(false);
		}
	}
	
    /**
     * Takes the level chosen in the view, applies it to the view's list and stores it in the
     * model; setModel's startup task reads the stored level to restore it.
     */
    public void detailLevelSelected()
    {
    	OperationSetInfoListDetailLevel listDetailLevel = view.getListDetailLevel();
    	view.setListDetailLevel(listDetailLevel);
    	model.setListDetailLevel(listDetailLevel);
    }


}
