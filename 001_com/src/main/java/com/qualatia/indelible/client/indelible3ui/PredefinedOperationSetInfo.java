/*
 * Pairs a predefined OperationSet with a short and a long description for display in the set
 * selector. getDefinedSet has a side effect for backup sets whose first destination is a local
 * CD/DVD destination: it saves that destination's media set through the media set storage before
 * handing the set out. isCDDVDSet reports the same destination test without saving anything.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;

import java.io.IOException;
import java.rmi.RemoteException;

public class PredefinedOperationSetInfo {
	private OperationSet definedSet;
	private String		description;
	private String		longDescription;
	
	public PredefinedOperationSetInfo(OperationSet definedSet, String description, String longDescription)
	{
		this.definedSet = definedSet;
		this.description = description;
		this.longDescription = longDescription;
	}

	/**
	 * @return the definedSet
	 */
	public OperationSet getDefinedSet() 
	{
		// Only the first backup destination is examined. The media set returned by updateMediaSet
		// replaces the one held by the destination. If saving throws, the trace is printed and the
		// set is still returned with its old media set.
		if (definedSet instanceof BackupSet && ((BackupSet)definedSet).getBackupDestinations()[0] instanceof LocalCDDVDBackupDest)
		{
			LocalCDDVDBackupDest cdDVDDest = (LocalCDDVDBackupDest)((BackupSet)definedSet).getBackupDestinations()[0];
			try
			{
				MediaSet setToSave = cdDVDDest.getMediaSet();
				setToSave = ObjectStorage.getMediaSetStorage().updateMediaSet(setToSave);
				cdDVDDest.setMediaSet(setToSave);
			} catch (RemoteException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return definedSet;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the longDescription
	 */
	public String getLongDescription() {
		return longDescription;
	}
	
	public boolean isCDDVDSet()
	{
		// Same first-destination test as getDefinedSet, but definedSet is cast straight to
		// BackupSet and no media set is saved.
		return ((BackupSet)definedSet).getBackupDestinations()[0] instanceof LocalCDDVDBackupDest;
	}
}
