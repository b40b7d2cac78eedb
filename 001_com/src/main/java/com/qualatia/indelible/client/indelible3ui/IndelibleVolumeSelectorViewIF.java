package com.qualatia.indelible.client.indelible3ui;

/**
 * View side of the volume selector. Selected indices use -1 for no selection.
 */
public interface IndelibleVolumeSelectorViewIF {

	public abstract void setVolumeNames(String[] volumeNames);

	public abstract void setSelectedIndex(int selectedIndex);

	public abstract void enableSelectButton(boolean enabled);

	public abstract void dismiss();

	public abstract int getSelectedIndex();

	// Returns the name of the new volume or null if the operation was cancelled
	public abstract String getNewVolumeName(String defaultName);

}
