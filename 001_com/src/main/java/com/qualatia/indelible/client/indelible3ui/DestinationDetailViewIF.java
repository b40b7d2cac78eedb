/*
 * Lists the calls a destination detail view must accept: the destination, free-space totals,
 * media-set name and volume count, and visibility switches for those panels. It also covers the
 * change-password dialog, whose return code the controller checks.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.server.BackupDest;

public interface DestinationDetailViewIF {

	void reset();

	void setModel(DestinationDetailModel model);

	void setDestination(BackupDest dest);

	void showFreeSpace(boolean showFreeSpace);

	void setTotalSpace(long totalSpace);

	void setUsedSpace(long usedSpace);

	void setFreeSpace(long freeSpace);

	void setFreeSpacePercentage(double pctFreeSpace);

	PassPhraseChangeViewIF.PassPhraseChangeReturnCode showChangePasswordDialog(PassPhraseChangeModel passPhraseChangeModel);

	void showPasswordChangeFailed();

	void enableChangePasswordButton(boolean enabled);

	void showMediaSetInfo(boolean showMediaSetInfo);

	void setMediaSetName(String name);

	void setMediaSetNumVolumes(int numVolumes);

	public abstract void reloadCheckBoxes();

}
