/*
 * Holds the subdirectories the picker offers and the index chosen among them. Setting the list
 * fires "subdirs" so the controller refreshes the view.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.io.File;

public class RestoreSubDirSelectorModel extends IndelibleChangeModel
{
	File[] subDirectories;
	/**
	 * Index into subDirectories. It is 0 until okButtonPressed sets it.
	 */
	int selectedDirNum;
	
	public RestoreSubDirSelectorModel()
	{
		
	}
	
	public void setSubDirectories(File [] newSubDirectories)
	{
		subDirectories = newSubDirectories;
		firePropertyChange("subdirs", false, true);
	}

	public File[] getSubDirectories()
	{
		return subDirectories;
	}

	public void setSelectedDirNum(int inSelectedDirNum)
	{
		selectedDirNum = inSelectedDirNum;
	}

	public int getSelectedDirNum()
	{
		return selectedDirNum;
	}

}
