/*
 * Backs the sheet for pruning stored backup versions. It embeds a destination selector view, feeds
 * the native list from the model's version dates, and forwards Cancel and Remove Oldest presses to
 * the controller. setModel needs the embedded selector, so if awakeFromNib has not yet supplied
 * it, the NIB is loaded first. showSheet resets the model before presenting. A one-shot flag tells
 * the native side when version data has changed.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.MVCFactory;
import com.qualatia.indelible.client.databackup.ManageVersionsController;
import com.qualatia.indelible.client.databackup.ManageVersionsModel;
import com.qualatia.indelible.client.databackup.ManageVersionsViewIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.CocoaNativeObjectBase;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.ManageVersionsSheetNativeView;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

public class ManageVersionsSheetView implements ManageVersionsViewIF
{
	private ManageVersionsSheetNativeView nativeView;
	public BackupDestinationSelectorView	manageDestinationSelector;
    private int returnCode; 
    private ManageVersionsController controller;
    private ManageVersionsModel model;
    private boolean doUpdate = false;
    
	public ManageVersionsSheetView()
	{
	    nativeView = new ManageVersionsSheetNativeView(this);
		controller = new ManageVersionsController(this);
	}
			
	public int showSheet(CocoaNativeObjectBase targetWindow)
	{
		model.reset();
		nativeView.showSheet(targetWindow);
		return returnCode;
	}

	public void awakeFromNib()
	{
		// Filled in by the NIB load; setModel checks this field to decide whether the NIB still
		// needs loading.
		manageDestinationSelector = nativeView.getBackupDestinationSelectorNativeView().getBackupDestinationSelectorView();
	}

	public void dismiss()
	{
		nativeView.dismiss();
	}

	public void setModel(ManageVersionsModel newModel) 
	{
		model = newModel;
		if (manageDestinationSelector == null)
		{
		    loadNib();
		}
		manageDestinationSelector.setModel(model.getSelectorModel());
		controller.setModel(model);
	}

	public void loadNib()
	{
	    // A fresh native view replaces the one built in the constructor before its NIB is loaded,
	    // so getNativeView returns the new object afterwards.
	    nativeView = new ManageVersionsSheetNativeView(this);
	    nativeView.loadNib();
	}

    public void cancelButtonPressed()
    {
    	controller.cancelButtonPressed();
    }

    public void removeOldestPressed()
    {
    	controller.removeOldestPressed();
    }

    public int getNumVersions()
    {
    	return model.getVersions().length;
    }

    public String getVersionStringForIndex(int index)
    {
        // A default-locale date-time formatter is made on each call, and index must lie within the
        // model's versions array.
        DateFormat formatter = DateFormat.getDateTimeInstance();
        Date [] versions = model.getVersions();
        String curString = formatter.format(versions[index]);
        return curString;
    }

    public void reloadVersionInfo()
    {
    	doUpdate = true;
    	nativeView.reloadVersionInfo();
    }

    public void enableRemoveOldestButton(boolean enable)
    {
    	nativeView.enableRemoveOldestButton(enable);
    }

    public void showDestinationNotVersionedDialog(
            String destinationPath)
    {
        // The message is shown as an informational alert sheet attached to this sheet's native
        // view, with an empty title and only an OK button.
        String msgString = MessageFormat.format(Messages.getString("ManageVersionsSheetView.destinationNotVersionedMsg"), //$NON-NLS-1$
                new Object [] {destinationPath});
        ((CocoaMVCFactory)MVCFactory.getMVCFactory()).runInformationalAlertSheet("", msgString, //$NON-NLS-1$
                "OK", "", "", nativeView); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
    }

    public void showSingleVersionDialog(
            String destinationPath)
    {
        String msgString = MessageFormat.format(Messages.getString("ManageVersionsSheetView.singleVersionMsg"), //$NON-NLS-1$
                new Object [] {destinationPath});
        ((CocoaMVCFactory)MVCFactory.getMVCFactory()).runInformationalAlertSheet("", msgString, //$NON-NLS-1$
                "OK", "", "", nativeView); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
    }

    public boolean shouldUpdate()
    {
    	// Reading the flag clears it, so after one reloadVersionInfo only the first shouldUpdate
    	// call returns true.
    	if (doUpdate)
    	{
    		doUpdate = false;
    		return true;
    	}
    	return false;
    }

	public CocoaNativeObjectBase getNativeView()
	{
		return nativeView;
	}

}
