/*
 * Declares the calls a destination explorer view must take. These cover a checkable file tree with
 * its root, expansion and selected item, and a version list with dates and a selected index. They
 * also cover file metadata display, the action and change-password buttons, and a load-volume
 * prompt. setRoot and updateDestination may throw RemoteException or IOException, so callers must
 * handle both.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

public interface DestinationExplorerViewIF 
{

	void reset();

	void setDestination(BackupDest backupDest);

	void setSelectedFile(FilePath absolutePath, ClientFileMetaData metaData);

	RestoreItemInfo getSelectedItem();

	void setVersionDates(VersionInfo[] allVersions);

	void setSelectedVersionIndex(int selectedVersionIndex);

	int getSelectedVersionIndex();

	Date getSelectedVersion();

	void showVersionList(boolean b);

	void showFileTree(boolean b);

	public void reloadCheckBoxes();

	RestoreItemInfo getRoot();

	void setRoot(RestoreItemInfo root) throws RemoteException, IOException;

	void setModel(DestinationDetailModel model);

	void setActionButtonText(String string);

	void setChangePasswordButtonText(String string);

	void fireSelectionEvent();

	void enableActionButton(boolean b);

	void enableChangePasswordButton(boolean b);

	void showLoadVolumeLabel(boolean b);

	void setLoadVolumeLabelText(String loadInfo);

	FilePath [] getExpandedPaths();
	
	void expand(FilePath path, boolean expand);
	
	public void updateDestination() throws RemoteException, IOException;

}
