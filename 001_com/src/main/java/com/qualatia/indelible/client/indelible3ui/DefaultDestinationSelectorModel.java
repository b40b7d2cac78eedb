/*
 * Keeps a volume/directory selector model and turns its current selection into the operation-set
 * manager's default backup destination. The constructor makes the selector editable and fetches
 * the shared OperationSetManager. setDefaultFromVDModel reads the selection into the manager, and
 * reset pushes the manager's current default back into the selector. The addCDDVDSets flag, set
 * through setAddCDDVDSets, is passed to ConfigurationGuru.configure each time a default is stored.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.UserNotFoundException;

import java.beans.PropertyVetoException;
import java.io.IOException;

public class DefaultDestinationSelectorModel 
{
    private VolumeDirectorySelectorModel vdModel;
    private OperationSetManager osm;
    private boolean addCDDVDSets;

    public DefaultDestinationSelectorModel()
    {
    	addCDDVDSets = false;
        vdModel = new VolumeDirectorySelectorModel();
        osm = OperationSetManager.getOperationSetManager();
        vdModel.setEditable(true);
    }

	public VolumeDirectorySelectorModel getVDModel() {
		return vdModel;
	}
	
	public void setDefaultFromVDModel() throws IOException, UserNotFoundException
	{
		// A selected directory is used first. With only a volume selected, its root is used. With
		// neither, the default destination is cleared and nothing is configured.
		ClientFile selectedRoot = vdModel.getSelectedDirectory();
		if (selectedRoot == null)
		{
			Volume selectedVolume = vdModel.getSelectedVolume();
			if (selectedVolume != null)
			{
				selectedRoot = selectedVolume.getRoot();
			}else
			{
				osm.clearDefaultDestination();// OK, nothing selected, we clear the default target
			}
		}
		if (selectedRoot != null)
		{
			LocalBackupDest backupDest = LocalFSBackupDest.getLocalFSBackupDest(selectedRoot);
			osm.setDefaultDestination(backupDest);
			ConfigurationGuru configurationGuru = new ConfigurationGuru();
			configurationGuru.configure(addCDDVDSets);
		}
	}
	
	public void reset()
	{
		BackupDest defaultDest = osm.getDefaultDestination();
		// Only a local file-system destination has a root the selector can show, so a null default
		// or any other destination type leaves the selector with no selection.
		if (defaultDest == null || !(defaultDest instanceof LocalFSBackupDest))
		{
			try {
				vdModel.setSelected((ClientFile)null);
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
		}
		else
		{
			LocalFSBackupDest localFSDest = (LocalFSBackupDest)defaultDest;
			try {
				vdModel.setSelected(localFSDest.getRoot());
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
		}
	}

	public void setAddCDDVDSets(boolean addCDDVDSets) 
	{
		this.addCDDVDSets  = addCDDVDSets;
	}
}
