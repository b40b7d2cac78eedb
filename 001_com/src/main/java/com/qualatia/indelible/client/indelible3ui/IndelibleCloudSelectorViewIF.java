/*
 * View contract for the cloud selector: receives its model, toggles status messages, shows the
 * volume name.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface IndelibleCloudSelectorViewIF
{
	public void setModel(IndelibleCloudSelectorModel model);
	public void showVolumeNotAvailableMessage(boolean showMessage);
	public void showNoServersFoundMessage(boolean showMessage);
	public void setVolumeName(String volumeName);

}
