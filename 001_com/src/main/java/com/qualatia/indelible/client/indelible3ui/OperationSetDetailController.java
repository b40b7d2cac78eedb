/*
 * Keeps an operation-set detail view in step with its model and writes user choices back into that
 * model. setModel stores the model, listens to six of its properties and to one client preference,
 * and queues a full refresh through setFromModel. The view calls displayNameChanged,
 * backupTypeSelected and synchronizeMissingItemsSelected to pass edits back. setModel must run
 * before any other method, because model and preferences stay null until then.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.indelible3ui.OperationSetDetailViewIF.UIBackupType;
import com.qualatia.indelible.server.BackupDestOption.BackupDestType;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.util.MonitoredProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class OperationSetDetailController
{
	private OperationSetDetailViewIF view;
	private OperationSetDetailModel model;
	/**
	 * Client preference store, assigned only in setModel and read by setEnabledBackupTypes.
	 */
	private MonitoredProperties preferences;
	public OperationSetDetailController(OperationSetDetailViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(OperationSetDetailModel model)
	{
		this.model = model;
		// A general change and a replaced operation set both trigger the full refresh.
		model.addPropertyChangeListener("changed", new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent arg0) 
			{
				setFromModel();
			}});
		model.addPropertyChangeListener("operationSet", new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent arg0) 
			{
				setFromModel();
			}});
		model.addPropertyChangeListener("backupType", new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent arg0)
			{
				// Takes the type from the event rather than the model, and does not recompute
				// which types are enabled.
				BackupDestType newType = (BackupDestType) arg0.getNewValue();
				setBackupTypeButtons(newType);
				showSelector(newType);
				disableVersioned();
			}});
		
		model.addPropertyChangeListener("incrementalLevel", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent arg0) 
			{
				// A level change only matters for incremental backups, so the type is fixed here
				// and setBackupTypeButtons picks Full or Incremental from the model's level.
				BackupDestType newType = BackupDestType.kIncrementalDest;
				setBackupTypeButtons(newType);
				disableVersioned();
			}});
		
		model.addPropertyChangeListener("backupDestinationType", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent arg0) 
			{
				// A new destination changes which backup types are allowed.
				setEnabledBackupTypes();
				disableVersioned();
			}});
		
		model.addPropertyChangeListener("editable", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent arg0) 
			{
				disableButtonsIfNotEditable();
				disableVersioned();
			}});
		

		preferences = IndelibleClientPreferences.getProperties();
	
		// Turning the full/incremental preference on or off changes the enabled backup types live,
		// without reopening the view.
		preferences.addPropertyChangeListener("com.qualatia.indelible.client.EnableFullIncremental", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent arg0) 
			{
				setEnabledBackupTypes();
				disableVersioned();
			}});
		// The first full sync of the view is queued on the UI thread instead of running inside
		// setModel.
		MVCFactory.getMVCFactory().runOnUIThread( new TrappedRunnable(){
			@Override
			public void runTrapped()
			{
				setFromModel();
			}});
	}

	/**
	 * Rebuilds the whole view state from the model: selected type and selector, enabled types,
	 * editability, versioned lock, name, missing-items action and baseline button.
	 */
	void setFromModel()
	{
		setBackupTypeButtons(model.getBackupType());
		showSelector(model.getBackupType());
		setEnabledBackupTypes();
		disableButtonsIfNotEditable();
		disableVersioned();
		view.setDisplayName(model.getOperationSetName());
		view.setSynchronizeMissingItemsAction(model.getSourceDestinationModel().getMissingItemsAction());
		// Only the removable versioned type shows the baseline button, even though both versioned
		// types appear in the view as kVersionedCopy.
		view.showCreateNewBaseLineButton(model.getBackupType() == BackupDestType.kVersionedRemovableDest);
	}
	
	/**
	 * Maps a model backup type to the view's choice, for example kIncrementalDest at level 0 gives
	 * kFullBackup and at level 2 gives kIncrementalBackup. A type with no case leaves the view's
	 * selection unchanged.
	 */
	void setBackupTypeButtons(BackupDestType newType)
	{
		switch(newType)
		{
		case kCloneDest:
			view.setBackupType(UIBackupType.kCloneCopy);
			break;
		case kVersionedDest:	// Both versioned types are shown the same in the UI
		case kVersionedRemovableDest:
			view.setBackupType(UIBackupType.kVersionedCopy);
			break;
		case kIncrementalDest:
			if (model.getIncrementalLevel() == 0)
				view.setBackupType(UIBackupType.kFullBackup);
			else
				view.setBackupType(UIBackupType.kIncrementalBackup);
			break;

		case kSimpleCopyDest:
			view.setBackupType(UIBackupType.kSimpleCopy);
			break;
		case kSynchronize:
			view.setBackupType(UIBackupType.kSynchronize);
			break;
		}
		
		// Editability and the versioned lock are reapplied after every selection change, so a new
		// selection cannot re-enable buttons that should stay disabled.
		disableButtonsIfNotEditable();
		disableVersioned();
	}

	private void showSelector(BackupDestType newType)
	{
		if (newType == BackupDestType.kSynchronize)
			view.showSynchronizationSourceDestinationSelector();
		else
			view.showBackupSourceDestinationSelector();
	}

	/**
	 * Sets which backup types can be chosen for the current destination. CD/DVD allows everything
	 * except clone and synchronize. Indelible server and cloud allow only versioned. Every other
	 * destination allows all types. Full and incremental are further limited by the preference.
	 */
	protected void setEnabledBackupTypes()
	{
		// The preference counts as on only when its value is exactly "Y"; an unset preference
		// falls back to "N", so it is off.
		boolean enableFullIncrementalItems =  preferences.getProperty("com.qualatia.indelible.client.EnableFullIncremental", "N").equals("Y");
		if (model.getBackupDestType() == DestinationType.kCDDVDDestination)
		{
			view.setEnabledBackupType(UIBackupType.kCloneCopy, false);
			view.setEnabledBackupType(UIBackupType.kSimpleCopy, true);
			view.setEnabledBackupType(UIBackupType.kFullBackup, enableFullIncrementalItems);
			view.setEnabledBackupType(UIBackupType.kIncrementalBackup, enableFullIncrementalItems);
			view.setEnabledBackupType(UIBackupType.kVersionedCopy, true);
			view.setEnabledBackupType(UIBackupType.kSynchronize, false);
		}
		else if (model.getBackupDestType() == DestinationType.kIndelibleServerDestination || model.getBackupDestType() == DestinationType.kIndelibleCloudDestination)
		{
			view.setEnabledBackupType(UIBackupType.kCloneCopy, false);
			view.setEnabledBackupType(UIBackupType.kSimpleCopy, false);
			view.setEnabledBackupType(UIBackupType.kFullBackup, false);
			view.setEnabledBackupType(UIBackupType.kIncrementalBackup, false);
			view.setEnabledBackupType(UIBackupType.kVersionedCopy, true);
			view.setEnabledBackupType(UIBackupType.kSynchronize, false);
		}
		else
		{
			view.setEnabledBackupType(UIBackupType.kCloneCopy, true);
			view.setEnabledBackupType(UIBackupType.kSimpleCopy, true);
			view.setEnabledBackupType(UIBackupType.kFullBackup, enableFullIncrementalItems);
			view.setEnabledBackupType(UIBackupType.kIncrementalBackup, enableFullIncrementalItems);
			view.setEnabledBackupType(UIBackupType.kVersionedCopy, true);
			view.setEnabledBackupType(UIBackupType.kSynchronize, true);
		}
		// An incremental backup cannot stay selected while the preference is off, so it falls back
		// to simple copy.
		if (!enableFullIncrementalItems && model.getBackupType() == BackupDestType.kIncrementalDest)
		{
			model.setBackupType(UIBackupType.kSimpleCopy);	// Full incremental items are disabled and we're set to an incremental backup, reset to a simple copy
		}
	}
	
	private void disableButtonsIfNotEditable()
	{
		view.enableBackupTypeButtons(model.isEditable());
	}

	private void disableVersioned() 
	{
		view.disableVersioned(model.disableVersioned());
	}

	public void displayNameChanged()
	{
		model.setOperationSetName(view.getDisplayName());
	}
	
	public void backupTypeSelected()
	{
		UIBackupType backupType = view.getBackupType();
		model.setBackupType(backupType);
	}

	public void synchronizeMissingItemsSelected()
	{
		// The view reports the selected index, and the model stores a flag value: 0 becomes 256, 1
		// becomes 512 and 2 becomes 1024. Any other index leaves the model unchanged.
		int newMissingItemsAction = view.getSynchronizeMissingItemsAction();
		// Map the view's selection index to the model's missing-items action flag
		switch(newMissingItemsAction)
		{
		case 0:
			model.getSourceDestinationModel().setMissingItemsAction(256);
			break;
		case 1:
			model.getSourceDestinationModel().setMissingItemsAction(512);
			break;
		case 2:
			model.getSourceDestinationModel().setMissingItemsAction(1024);
			break;
		}
	}
}
