/*
 * Defines the controls a CD/DVD destination options view exposes: getters for each option control
 * and the copy count, and setters to select, enable or hide them. getNumberOfCopiesStr and
 * setNumberOfCopiesStr carry an int.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface CDDVDDestinationSelectorViewIF 
{
	public boolean multipleSessionsButtonSelected();

	public boolean splitLargeFilesButtonSelected();

	public boolean useMediaInDriveButtonSelected();

	public int getNumberOfCopiesStr();

	public abstract boolean prestageDataButtonSelected();

	public void selectMultiSessionButton(boolean selected);

	public void selectSplitLargeFilesButton(boolean selected);

	public void selectUseMediaInDriveButton(boolean selected);

	public void selectPrestageDataButton(boolean selected);

	public void setNumberOfCopiesStr(int numberOfCopiesStr);

	public abstract void enablePrestageDataButton(boolean enablePrestage);
	
	public abstract void hidePrestageButton(boolean hidePrestage);
}
