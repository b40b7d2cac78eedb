/*
 * Links a backup destination view to a SourceDestinationSelectorModel in both directions. setModel
 * registers the controller with the model, copies the model's state into the view on the UI thread
 * and adds listeners that keep the view in step with later model changes. The button and selection
 * handlers write the view's state back into the model. Missing items choices 0, 1 and 2 in the
 * view map to model codes 256, 512 and 1024. Which controls are enabled depends on editability,
 * backup type and destination type, and synchronize backups exclude CD/DVD destinations. setModel
 * must run before any handler, since they all use the model.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;

public class BackupDestinationSelectorController 
{
	BackupDestinationSelectorViewIF view;
	SourceDestinationSelectorModel model;
	public BackupDestinationSelectorController(
			BackupDestinationSelectorViewIF inView) 
	{
		view = inView;
	}

	/**
	 * 
	 * @param newModel Model to set - note that this model WILL be modified as a result of actions on the UI
	 */
	public void setModel(SourceDestinationSelectorModel newModel)
	{
		model = newModel;
		// The model learns its controller before the initial sync and listeners are set up.
		model.setController(this);
		// The initial sync is queued on the UI thread, while the listener registration below goes
		// on in the calling thread.
		MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable() {
			
			@Override
			public void runTrapped() {
				view.setCompressFilesButtonSelected(model.isCompressed());
				view.setEncryptButtonSelected(model.isPasswordProtected());
				view.setCreateNewFoldersSelected(model.getCreateNewFolders());
				showDestinationPanel(model.getBackupDestType());
				setMissingItems(model.getMissingItemsAction());
				enableButtonsForBackupTypeAndEditability();
				setEnabledDestinationTypes();
				view.setDestinationType(model.getBackupDestType());
			}
		});
		
		model.addPropertyChangeListener("compressed", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						view.setCompressFilesButtonSelected((Boolean)evt.getNewValue());
					}});
		model.addPropertyChangeListener("passwordProtected", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						view.setEncryptButtonSelected((Boolean)evt.getNewValue());
					}});
		model.addPropertyChangeListener("createNewFolders", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						view.setCreateNewFoldersSelected((Boolean)evt.getNewValue());
					}});
		model.addPropertyChangeListener("missingItemsAction", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// The new value is unboxed from Integer, so a null value would throw here.
						int missingItemsVal = (Integer)(evt.getNewValue());
						setMissingItems(missingItemsVal);
					}
				});
		model.addPropertyChangeListener("createNewDirectoriesChangeable", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						view.enableCreateNewFolders(model.getCreateNewDirectoriesChangeable());
					}
				});
		model.addPropertyChangeListener("backupDestinationType", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						DestinationType destinationType = (DestinationType)evt.getNewValue();
						showDestinationPanel(destinationType);
						view.setDestinationType(destinationType);
						enableButtonsForBackupTypeAndEditability();
					}
				});
		model.addPropertyChangeListener("destination", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						enableButtonsForBackupTypeAndEditability();
					}
				});
		model.addPropertyChangeListener("editable", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						enableButtonsForBackupTypeAndEditability();
					}
				});
		model.addPropertyChangeListener("backupType", 
				new PropertyChangeListener(){

					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						setEnabledDestinationTypes();
						enableButtonsForBackupTypeAndEditability();
					}
				});

	}
	
	/**
	 * Synchronize backups get every supported type except CD/DVD, in the supported order; every
	 * other backup type gets the supported list unchanged.
	 */
	protected void setEnabledDestinationTypes() 
	{
		DestinationType [] supportedDestinationTypes = model.getSupportedDestinationTypes();
		DestinationType [] enabledDestinationTypes;
		if (model.getBackupType() == BackupDestOption.BackupDestType.kSynchronize)
		{
			ArrayList<DestinationType>enabledTypes = new ArrayList<DestinationType>();
			for (DestinationType supportedType : supportedDestinationTypes)
			{
				if (supportedType != DestinationType.kCDDVDDestination)
					enabledTypes.add(supportedType);
			}
			enabledDestinationTypes = enabledTypes.toArray(new DestinationType[enabledTypes.size()]);
		}
		else
			enabledDestinationTypes = supportedDestinationTypes;
		view.setEnabledDestinationTypes(enabledDestinationTypes);
	}

	public void compressedButtonPressed()
	{
		model.setCompressed(view.getCompressFilesButtonSelected());
	}
	
	public void encryptButtonPressed()
	{
		model.setPasswordProtected(view.getEncrytButtonState());
	}

	public boolean askUserShouldReadInfo()
	{
		return view.askUserShouldReadInfo();
	}
	
	public void createNewFoldersButtonPressed()
	{
		model.setCreateNewFolders(view.getCreateNewFoldersSelected());
	}
	
	/**
	 * Reads the list that matches the backup type. Example: choice 1 in either list sets code 512;
	 * an index outside 0 to 2 leaves the model unchanged.
	 */
	public void missingItemsActionSelected()
	{
		int newMissingItemsAction;
		if (model.getBackupType() != BackupDestOption.BackupDestType.kSynchronize)
			newMissingItemsAction = view.getMissingItemsAction();
		else
			newMissingItemsAction = view.getSynchronizeMissingItemsAction();
		// View choice index maps to the model's missing items action code
		switch(newMissingItemsAction)
		{
		case 0:
			model.setMissingItemsAction(256);
			break;
			
		case 1:
			model.setMissingItemsAction(512);
			break;
			
		case 2:
			model.setMissingItemsAction(1024);
			break;
		}
	}

	public void destinationTypeSelected()
	{
		DestinationType destinationType = view.getDestinationTypeSelected();
		showDestinationPanel(destinationType);
		try {
			model.setBackupDestType(destinationType);
		} catch (PropertyVetoException e) {
		}
	}
	
	/**
	 * A destination type without a case leaves the shown panel as it is.
	 */
	private void showDestinationPanel(DestinationType destinationType)
	{
		switch (destinationType)
		{
		case kVolumeDestination:
			view.showVolumeSelection();
			break;
		case kCDDVDDestination:
			view.showCDDVDSelection();
			break;
		case kIndelibleServerDestination:
			view.showIndelibleFSSelection();
			break;
		case kIndelibleCloudDestination:
			view.showIndelibleServiceSelection();
			break;
		default:
			break;
		
		}
	}
	
	/**
	 * Inverse of the mapping in missingItemsActionSelected; any code other than 256, 512 or 1024
	 * leaves the view's selection unchanged.
	 */
	private void setMissingItems(int missingItemsVal) 
	{
	switch (missingItemsVal)
	{
	case 256:
		view.setMissingItemsAction(0);
		break;
		
	case 512:
		view.setMissingItemsAction(1);
		break;
		
	case 1024:
		view.setMissingItemsAction(2);
		break;
	}

	}

	/**
	 * A non-editable model disables all four controls. When editable, compress and encrypt start
	 * enabled and clone or synchronize then disables them. Clone, simple copy and synchronize
	 * enable missing items through checkAndEnableMissingItems, while incremental and versioned
	 * types disable it. Clone makes the catalog store unchangeable, simple copy and incremental
	 * make it changeable, and versioned and synchronize leave it as it was.
	 */
	private void enableButtonsForBackupTypeAndEditability()
	{
		//Are we editable?
		if (model.isEditable())
		{
			view.enableCompressFilesButton(true);
			view.enableEncryptButton(true);
			view.enableCreateNewFolders(model.getCreateNewDirectoriesChangeable());
			switch (model.getBackupType())
			{
			case kCloneDest:
				checkAndEnableMissingItems();
				view.enableCompressFilesButton(false);
				view.enableEncryptButton(false);
				model.getCDModel().setStoreCatalogChangeable(this, false);
				break;
			case kSimpleCopyDest:
				checkAndEnableMissingItems();
				model.getCDModel().setStoreCatalogChangeable(this, true);
				break;
			case kIncrementalDest:
				view.enableMissingItems(false);
				model.getCDModel().setStoreCatalogChangeable(this, true);
				break;
			case kVersionedDest:
			case kVersionedRemovableDest:
				view.enableMissingItems(false);
				break;
			case kSynchronize:
				checkAndEnableMissingItems();
				view.enableCompressFilesButton(false);
				view.enableEncryptButton(false);
				break;
			}
		}
		else
		{
			view.enableCompressFilesButton(false);
			view.enableEncryptButton(false);
			view.enableMissingItems(false);
			view.enableCreateNewFolders(false);

		}
	}

	/**
	 * A CD/DVD destination disables missing items. Otherwise the selection in the volume model for
	 * this backup type is resolved to a Volume. If that volume is remote, move to trash is
	 * disabled, and a view set to choice 2 is moved back to choice 0.
	 */
	private void checkAndEnableMissingItems()
	{
		if (model.getBackupDestType() != DestinationType.kCDDVDDestination)
		{
			view.enableMissingItems(true);
			boolean moveToTrashOK = true;
			Object selectedObject;
			if (model.getBackupType() != BackupDestOption.BackupDestType.kSynchronize)
				selectedObject = model.getBackupVDModel().getSelected();
			else
				selectedObject = model.getSynchronizeVDModel().getSelected();
			if (selectedObject != null)
			{
				Volume checkVolume;
				// A ClientFile contributes its volume; any other selection is cast to Volume
				// directly.
				if (selectedObject instanceof ClientFile)
					checkVolume = ((ClientFile)selectedObject).getVolume();
				else
					checkVolume = (Volume)selectedObject;
				if (checkVolume.isRemote())
				{
					moveToTrashOK = false;
				}
			}
			// Move to trash is not offered for remote volumes
			if (moveToTrashOK == false && view.getMissingItemsAction() == 2)
			{
				view.setMissingItemsAction(0);
			}
			
			view.enableMoveToTrash(moveToTrashOK);
		}
		else
		{
			view.enableMissingItems(false);
		}
	}
}
