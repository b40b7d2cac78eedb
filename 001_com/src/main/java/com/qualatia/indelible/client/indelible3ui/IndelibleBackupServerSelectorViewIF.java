/*
 * What the backup server selector controller sets on its view: the volume name and whether each of
 * the two warnings is shown.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface IndelibleBackupServerSelectorViewIF {

	void setModel(IndelibleBackupServerSelectorModel model);

	void showVolumeNotAvailableMessage(boolean showNotAvailable);

	void showNoServersFoundMessage(boolean showNoServersFound);

	void setVolumeName(String volumeName);

}
