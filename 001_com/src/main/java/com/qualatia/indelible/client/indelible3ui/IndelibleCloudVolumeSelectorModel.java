/*
 * Keeps the list of cloud volumes offered by the volume picker, along with the chosen volume. The
 * list is a local copy that is reconciled with the volume cache whenever the cache reports a cloud
 * volume change. List listeners learn of each change through a CONTENTS_CHANGED event. New volumes
 * can be created through the cache and become the selection at once.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ListDataEvent;

import org.apache.log4j.Logger;

public class IndelibleCloudVolumeSelectorModel extends IndelibleChangeModel
{
	private IndelibleVolumeDescriptor selectedVolume;
	private ArrayList<IndelibleVolumeDescriptor>availableVolumes = new ArrayList<IndelibleVolumeDescriptor>();
	private IndelibleVolumeCache indelibleVolumeCache;

	public static final String kSelectedVolumePropertyName = "IndelibleVolumeSelectorModel.selectedVolume";

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache)
	{
		this.indelibleVolumeCache = indelibleVolumeCache;
		// Listens only for cloud volume changes, which the cache's poll thread fires, so updates
		// arrive on that thread; the immediate updateList fills the list without waiting for the
		// first event.
		indelibleVolumeCache.addPropertyChangeListener(IndelibleVolumeCache.kCloudVolumesChangedPropertyName, new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt)
			{
				updateList();
			}
			
		});
		updateList();
	}

	public void updateList()
	{
		boolean listChanged = false; 
		// Edits a copy and swaps it in under the lock below, so getAvailableVolumes returns either
		// the old list or the new one, never one half edited.
		ArrayList<IndelibleVolumeDescriptor>workList = (ArrayList<IndelibleVolumeDescriptor>) availableVolumes.clone();
		// Check if we need to remove any
		ArrayList<IndelibleVolumeDescriptor> allVolumesList = new ArrayList<IndelibleVolumeDescriptor>();
		ArrayList<IndelibleVolumeDescriptor> curVolumeList = new ArrayList<IndelibleVolumeDescriptor>();
		try
		{
			IndelibleVolumeDescriptor [] volumeIDs = indelibleVolumeCache.getIndelibleCloudVolumes();
			for (IndelibleVolumeDescriptor curID:volumeIDs)
			{
				allVolumesList.add(curID);
				curVolumeList.add(curID);
			}
			// Volumes are matched by object ID: a cache volume whose ID is not yet listed is
			// appended, so existing entries keep their place and their descriptor objects.
			for (IndelibleVolumeDescriptor curVolumeDescriptor:curVolumeList)
			{
				boolean found = false;
				
				for (IndelibleVolumeDescriptor curVolume:workList)
				{
					if (curVolume.getObjectID().equals(curVolumeDescriptor.getObjectID()))
						found = true;
				}
				if (!found)
				{
					workList.add(curVolumeDescriptor);
					listChanged = true;
				}
			}
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		// Drops listed volumes whose ID the cache no longer has. If the cache read above failed,
		// allVolumesList is empty and this pass empties the list. Example: listed [A, B] with
		// cache [B, C] gives [A, B, C] after the first pass and [B, C] after this one.
		Iterator<IndelibleVolumeDescriptor>workListIterator = workList.iterator();
		while (workListIterator.hasNext())
		{
			IndelibleVolumeDescriptor curVolume = workListIterator.next();
			boolean found = false;
			for (IndelibleVolumeDescriptor checkDescriptor:allVolumesList)
			{
				if (checkDescriptor.getObjectID().equals(curVolume.getObjectID()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				workListIterator.remove();	
				listChanged = true;
			}
		}
		synchronized(this)
		{
			availableVolumes = workList;
		}
		if (listChanged)
		{
			// Fired only when something was added or removed; the range covers the whole new list.
			fireListDataEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, availableVolumes.size()));
		}
	}

	public void setSelectedVolume(IndelibleVolumeDescriptor selectedVolume)
	{
		IndelibleVolumeDescriptor oldVolume = this.selectedVolume;
		this.selectedVolume = selectedVolume;
		// Old and new values are not compared here; whether equal values still reach listeners is
		// left to the inherited firePropertyChange.
		firePropertyChange(this, kSelectedVolumePropertyName, oldVolume, selectedVolume);
	}

	public IndelibleVolumeDescriptor getSelectedVolume()
	{
		return selectedVolume;
	}
	
	/**
	 * Returns a fresh array, so callers can keep or alter it without touching the model's list.
	 */
	public synchronized IndelibleVolumeDescriptor [] getAvailableVolumes()
	{
		return availableVolumes.toArray(new IndelibleVolumeDescriptor[availableVolumes.size()]);
	}

	public void createAndSelectVolume(String volumeName) throws IOException
	{
		try
		{
			// Exceptions are logged rather than rethrown, so the selection stays unchanged on
			// failure. The final updateList reads the cache, which may not hold the new volume
			// until the poll thread, woken by createServiceVolume, refreshes and fires a change
			// event.
			IndelibleVolumeDescriptor newDescriptor = indelibleVolumeCache.createServiceVolume(volumeName);
			setSelectedVolume(newDescriptor);
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (PermissionDeniedException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		updateList();
	}

}
