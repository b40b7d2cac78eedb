/*
 * Binds an operation set's editing panel, made of a backup-type popup plus destination, source,
 * synchronize-source, rules and before and after script sub-views, to an OperationSetController
 * and its model. awakeFromNib pulls the sub-views from the native view, and setModel must come
 * after it, because it hands each sub-view its part of the model. The popup's item tags are the k
 * constants: backupTypeAction turns the selected tag into the controller's type code, and the
 * controller drives the popup back through the select, state and enable methods, all of which work
 * by tag.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.OperationSetController;
import com.qualatia.indelible.client.databackup.OperationSetModel;
import com.qualatia.indelible.client.databackup.OperationSetViewIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.OperationSetNativeView;

public class OperationSetView implements OperationSetViewIF
{
    private OperationSetController controller;
    private OperationSetModel model;
    private OperationSetNativeView nativeView;
    public BackupDestinationSelectorView destination;
    public MultipleDVSelectorView source;
    public VolumeDirectorySelectorView synchronizeSource;
    public RulesSelectorView rulesSelectorView;
    public ScriptListView beforeScriptsView;
	public ScriptListView afterScriptsView;
    /**
     * Holds 0 after Full and 1 after Incremental is chosen in backupTypeAction. Other types leave
     * it unchanged, and it is 0 until one of them is picked.
     */
    private int incrementalLevel;
    /**
     * These values are the popup item tags, which is different from the codes sent to
     * controller.typeSelected.
     */
    private static final int kSimpleCopy = 0;
    private static final int kClone = 1;
    private static final int kVersioned = 2;
    private static final int kFull = 3;
    private static final int kIncremental = 4;
    private static final int kSynchronize = 5;
	public void awakeFromNib() 
	{
		destination = nativeView.getBackupDestinationSelectorNativeView().getBackupDestinationSelectorView();

		source = nativeView.getSourceMultipleDVSelector().getJavaView();
		
		rulesSelectorView = nativeView.getRulesSelectorNativeView().getRulesSelectorView();
		
		beforeScriptsView = nativeView.getBeforeScriptsNativeView().getScriptListView();
		
		afterScriptsView = nativeView.getAfterScriptsNativeView().getScriptListView();

		synchronizeSource = nativeView.getSynchronizeSourceVDSelectorNativeView().getVolumeDirectorySelector();
	}

	public OperationSetView(OperationSetNativeView nativeView)
	{
		this.nativeView = nativeView;
		controller = new OperationSetController(this);
	}
	
	/**
	 * Each sub-view field is null before awakeFromNib, so calling this first throws
	 * NullPointerException.
	 */
	public void setModel(OperationSetModel inModel)
	{
	    model = inModel;
        controller.setModel(model);
		destination.setModel(model.getDestinationModel());
		source.setModel(model.getBackupSetSourceModel());
		synchronizeSource.setModel(model.getSynchronizeSetSourceModel());
		rulesSelectorView.setModel(model.getRulesSelectorModel());
		beforeScriptsView.setModel(model.getBeforeModel());
	    afterScriptsView.setModel(model.getAfterModel());
	}

	public void setLongDescription(String descString) 
	{
		nativeView.setLongDescription(descString);
	}

	/**
	 * Full and Incremental both send code 16; incrementalLevel is set first so the controller can
	 * tell them apart through getIncrementalLevelSelected. A tag outside 0 to 5 does nothing.
	 */
	public void backupTypeAction()
	{
		int backupTypeSelected = nativeView.getBackupTypeSelected();
		switch(backupTypeSelected)
		{
		case kSimpleCopy:
			controller.typeSelected(2);
			break;
		case kClone:
			controller.typeSelected(1);
			break;
		case kVersioned:
			controller.typeSelected(8);
			break;
		case kFull:
			incrementalLevel = 0;
			controller.typeSelected(16);
			break;
		case kIncremental:
			incrementalLevel = 1;
			controller.typeSelected(16);
			break;
		case kSynchronize:
			controller.typeSelected(64);
			break;
		}
	}
	
	/**
	 * Selecting by tag makes this item the popup's choice; newState is not read by this method or
	 * its siblings.
	 */
	public void setSimpleCopyButtonSelected(boolean newState) 
	{
		nativeView.selectCopyItemWithTag(kSimpleCopy);
	}

	public void setCloneButtonSelected(boolean newState) 
	{
		nativeView.selectCopyItemWithTag(kClone);
	}

	public void setVersionedButtonSelected(boolean newState) 
	{
		nativeView.selectCopyItemWithTag(kVersioned);
	}

	public void setFullButtonSelected(boolean newState) 
	{
		nativeView.selectCopyItemWithTag(kFull);
	}

	public void setIncrementalButtonSelected(boolean newState) 
	{
		nativeView.selectCopyItemWithTag(kIncremental);
	}
	
	public void setSynchronizeButtonSelected(boolean newState) 
	{
		nativeView.selectCopyItemWithTag(kSynchronize);
	}

	/**
	 * Because the popup holds a single selection, at most one of these state getters returns true
	 * at a time.
	 */
	public boolean getCloneButtonState() 
	{
		return nativeView.getBackupTypeSelected() == kClone;
	}

	public boolean getFullButtonState() 
	{
		return nativeView.getBackupTypeSelected() == kFull;
	}

	public boolean getIncrementalButtonState() 
	{
		return nativeView.getBackupTypeSelected() == kIncremental;
	}

	public boolean getSimpleCopyButtonState() 
	{
		return nativeView.getBackupTypeSelected() == kSimpleCopy;
	}

	public boolean getVersionedButtonState() 
	{
		return nativeView.getBackupTypeSelected() == kVersioned;
	}
	public boolean getSynchronizeButtonState() 
	{
		return nativeView.getBackupTypeSelected() == kSynchronize;
	}


	/**
	 * Enables or disables the whole popup, while the enable methods below switch single items by
	 * tag.
	 */
	public void enableBackupTypeButtons(boolean b) 
	{
		nativeView.enableBackupTypePopup(b);
	}

	public void enableSimpleCopy(boolean enable) 
	{
		nativeView.enableBackupTypePopup(kSimpleCopy, enable);
	}

	public void enableClone(boolean enable) 
	{
		nativeView.enableBackupTypePopup(kClone, enable);
	}

	public void enableVersioned(boolean enable) 
	{
		nativeView.enableBackupTypePopup(kVersioned, enable);
	}

	public void enableFull(boolean enable) 
	{
		nativeView.enableBackupTypePopup(kFull, enable);
	}
	
	public void enableIncremental(boolean enable) 
	{
		nativeView.enableBackupTypePopup(kIncremental, enable);
	}	
	
	public void enableSynchronize(boolean enable) 
	{
		nativeView.enableBackupTypePopup(kSynchronize, enable);
	}

	public int getIncrementalLevelSelected() 
	{
		return incrementalLevel;
	}

    public void showBackupSourceDestinationSelector()
    {
        nativeView.showBackupSourceDestinationSelector();
    }
  
    public void showSynchronizationSourceDestinationSelector()
    {
        nativeView.showSynchronizationSourceDestinationSelector();
    }
    
    public void showFullAndIncremental(boolean show)
    {
        nativeView.showFullAndIncremental(show);
    }
}
