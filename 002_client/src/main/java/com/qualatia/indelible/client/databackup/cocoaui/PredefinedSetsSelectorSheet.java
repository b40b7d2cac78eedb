/*
 * Shows a native sheet listing predefined operation sets with a description area and a default
 * destination panel. The sheet keeps its own copy of the set info array and answers the native
 * table's row-count and description queries from it. Button and selection callbacks go to a
 * PredefinedSetsSelectorController, which ends the sheet through dismiss, and showSheet returns
 * the boolean passed there. showDefaultDestination runs from both awakeFromNib and
 * setDefaultDestinationClientFile, so the panel matches the stored destination whichever of the
 * two runs first.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.PredefinedOperationSetInfo;
import com.qualatia.indelible.client.databackup.PredefinedSetsSelectorController;
import com.qualatia.indelible.client.databackup.PredefinedSetsSelectorDialogIF;
import com.qualatia.indelible.client.databackup.PredefinedSetsSelectorModel;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.CocoaNativeObjectBase;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.PredefinedSetsSelectorNativeSheet;
import com.qualatia.util.ClientFile;

public class PredefinedSetsSelectorSheet implements PredefinedSetsSelectorDialogIF 
{
	public FileView defaultDestinationFileView;
	private PredefinedSetsSelectorNativeSheet nativeView;
	private boolean returnVal;
	private PredefinedSetsSelectorController controller;
	private PredefinedOperationSetInfo [] predefinedSetInfo;
	private ClientFile	defaultDestinationCF;
	
	public PredefinedSetsSelectorSheet()
	{
		nativeView = new PredefinedSetsSelectorNativeSheet(this);
		controller = new PredefinedSetsSelectorController(this);
		// Starts as an empty array, so the row count is 0 and every description is "" before any
		// set info arrives.
		predefinedSetInfo = new PredefinedOperationSetInfo[0];
	}
	
	public void awakeFromNib() 
	{
		defaultDestinationFileView = nativeView.getDefaultDestinationFileView().getFileView();
		showDefaultDestination();
	}

	/**
	 * The nib is loaded and the controller reset on each call, so every showing starts from a
	 * fresh controller state. The return value is whatever dismiss last stored.
	 */
	public boolean showSheet(CocoaNativeObjectBase targetWindow) 
	{
		nativeView.loadNib();
		controller.reset();
		nativeView.showSheet(targetWindow);
		return returnVal;
	}

	/**
	 * The array is copied so that later changes to the caller's array do not alter the rows; the
	 * elements themselves are shared. A null argument clears the list, and the table is reloaded
	 * in both cases.
	 */
	public void setPredefinedSetInfo(PredefinedOperationSetInfo[] newNames)
	{
		if (newNames != null)
		{
			predefinedSetInfo = new PredefinedOperationSetInfo[newNames.length];
			System.arraycopy(newNames, 0, predefinedSetInfo, 0, predefinedSetInfo.length);
		}
		else
		{
			predefinedSetInfo = new PredefinedOperationSetInfo[0];
		}
		nativeView.reloadData();
	}

	public void addButtonPressed() {
		controller.addButtonPressed();
	}

	public void cancelButtonPressed() {
		controller.cancelButtonPressed();
	}


	public void predefinedBackupSelected() {
		controller.predefinedBackupSelected();
	
	}

	public int numberOfPredefinedSets() {
		return predefinedSetInfo.length;
	}

	/**
	 * Any index below 0 or past the end gives "" rather than an exception.
	 */
	public String predefinedSetDescriptionForIndex(int row) {
		if (row >= 0 && row < predefinedSetInfo.length)
			return predefinedSetInfo[row].getDescription();
		return "";
	}

	public void setModel(PredefinedSetsSelectorModel model) {
		controller.setModel(model);

	}

	
	public void dismiss(boolean returnVal)
	{
		this.returnVal = returnVal;
		nativeView.dismiss();
	}

	public int[] getPredefinedBackupSelectedIndices() {
		return nativeView.getPredefinedBackupSelectedIndices();
	}

	public void setPredefinedSetDescription(String description) {
		nativeView.setPredefinedSetDescription(description);
		
	}

	public void setDefaultDestinationClientFile(ClientFile newDefaultDestination) 
	{
		defaultDestinationCF = newDefaultDestination;
		showDefaultDestination();
		
	}
	
	/**
	 * The file view is null until awakeFromNib, so only the tab switch happens before then. Tab 1
	 * is shown when no destination is stored and tab 0 when one is.
	 */
	private void showDefaultDestination()
	{
		if (defaultDestinationFileView != null)
			defaultDestinationFileView.setFile(defaultDestinationCF);
		
		if(defaultDestinationCF == null)
			nativeView.showDefaultDestinationTabView(1);
		else
			nativeView.showDefaultDestinationTabView(0);
	}

	/**
	 * True when the entry at rowIndex carries a defined set; the index is not range-checked here.
	 */
	public boolean isDefinedSet(int rowIndex) 
	{
		if(predefinedSetInfo[rowIndex].getDefinedSet() != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * A table selection change goes to the same controller handler as predefinedBackupSelected.
	 */
	public void tableViewSelectionDidChange() {
		controller.predefinedBackupSelected();
		
	}

	public void enableAddButton(boolean enable) 
	{
		nativeView.enableAddButton(enable);
		
	}

}
