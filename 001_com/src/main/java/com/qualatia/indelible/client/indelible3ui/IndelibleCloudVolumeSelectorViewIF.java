/*
 * Picker view the controller drives: set names, selection and button state, read selection or new
 * name, dismiss with result.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface IndelibleCloudVolumeSelectorViewIF
{
	public void setVolumeNames(String [] volumeNames);
	
	public void setSelectedIndex(int index);
	
	public void enableSelectButton(boolean enable);
	
	public void dismiss(IndelibleCloudVolumeSelectorController.IndelibleCloudVolumeSelectorResult result);
	
	public int getSelectedIndex();

	public String getNewVolumeName(String defaultVolumeName);

}
