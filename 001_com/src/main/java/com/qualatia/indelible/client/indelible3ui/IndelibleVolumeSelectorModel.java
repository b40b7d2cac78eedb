/*
 * Keeps the list of volumes offered for selection and the current selection, and rebuilds the list
 * from a volume cache whenever the cache reports "volumesChanged". updateList compares a copy of
 * the current list with every volume that each server in the cache reports, matching by object ID.
 * Volumes not yet listed are added as descriptors carrying the server and security-server IDs, and
 * listed entries that no server reports are dropped. The new list replaces the old one under the
 * object's lock. A single CONTENTS_CHANGED event fires only when something was added or removed,
 * while selection changes go out as property changes under kSelectedVolumePropertyName.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.indeliblefs.server.IndelibleFSServerInfo;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ListDataEvent;

import org.apache.log4j.Logger;

public class IndelibleVolumeSelectorModel extends IndelibleChangeModel
{
	private IndelibleVolumeDescriptor selectedVolume;
	/**
	 * updateList replaces this list as a whole rather than editing it, and readers receive array
	 * copies from the synchronized getAvailableVolumes.
	 */
	private ArrayList<IndelibleVolumeDescriptor> availableVolumes = new ArrayList<IndelibleVolumeDescriptor>();
	private IndelibleVolumeCache indelibleVolumeCache;
	public static final String kSelectedVolumePropertyName = "IndelibleVolumeSelectorModel.selectedVolume"; 
	
	/**
	 * Must be called before updateList or createAndSelectVolume, both of which dereference the
	 * cache; it also loads the list once right away.
	 */
	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache)
	{
		this.indelibleVolumeCache = indelibleVolumeCache;
		indelibleVolumeCache.addPropertyChangeListener("volumesChanged", new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateList();
			}
			
		});
		updateList();
	}
	
	
	public void updateList()
	{
		boolean listChanged = false;
		
		// Compute the difference between the current list and the volumes the servers report
		ArrayList<IndelibleVolumeDescriptor>workList = (ArrayList<IndelibleVolumeDescriptor>)availableVolumes.clone();
		IndelibleFSServerInfo[] availableServers = indelibleVolumeCache.getAvailableServers();
		ArrayList<IndelibleVolumeDescriptor>allVolumesList = new ArrayList<IndelibleVolumeDescriptor>();
		if (availableServers != null && availableServers.length > 0)
		{
			for (IndelibleFSServerInfo curServer:availableServers)
			{
				ArrayList<IndelibleVolumeDescriptor> curVolumeList = new ArrayList<IndelibleVolumeDescriptor>();
				IndelibleVolumeDescriptor[] volumeIDs = indelibleVolumeCache.getVolumesForServer(curServer.getServerID());
				for (IndelibleVolumeDescriptor curID:volumeIDs)
				{
					allVolumesList.add(curID);
					curVolumeList.add(curID);
				}
				for (IndelibleVolumeDescriptor curVolumeDescriptor:curVolumeList)
				{
					boolean found = false;
					for (IndelibleVolumeDescriptor curVolume:workList)
					{
						// Matching uses object IDs only, so a volume whose name changed but whose
						// ID did not keeps its old descriptor and name.
						if (curVolume.getObjectID().equals(curVolumeDescriptor.getObjectID()))
						{
							found = true;
						}
					}
					if (!found)
					{
						// The added descriptor takes the IDs of the server being scanned instead
						// of reusing the cache's descriptor as it stands.
						IndelibleVolumeDescriptor addDescriptor = new IndelibleVolumeDescriptor(curVolumeDescriptor.getObjectID(), curServer.getServerID(), 
								curServer.getSecurityServerID(), curVolumeDescriptor.getVolumeName());
						workList.add(addDescriptor);
						listChanged = true;
					}
				}
			}
		}
		// Removes every entry whose ID appears in no server's list; with no servers available,
		// allVolumesList is empty and every entry is removed.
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
			fireListDataEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, availableVolumes.size()));
	}
	
	public void setSelectedVolume(IndelibleVolumeDescriptor selectedVolume)
	{
		IndelibleVolumeDescriptor oldVolume = this.selectedVolume;
		this.selectedVolume = selectedVolume;
		firePropertyChange(this, kSelectedVolumePropertyName, oldVolume, selectedVolume);
	}
	
	public IndelibleVolumeDescriptor getSelectedVolume()
	{
		return selectedVolume;
	}
	
	/**
	 * Returns a new array, so callers can iterate over it while updateList swaps in another list.
	 */
	public synchronized IndelibleVolumeDescriptor [] getAvailableVolumes()
	{
		return availableVolumes.toArray(new IndelibleVolumeDescriptor[availableVolumes.size()]);
	}

	public void createAndSelectVolume(String volumeName) throws IOException
	{
		IndelibleFSServerInfo [] servers = indelibleVolumeCache.getAvailableServers();
		// The new volume is created on the first server in the array; if the array is empty,
		// nothing is created, but the list is still refreshed.
		if (servers.length > 0)
		{
			try {
				IndelibleVolumeDescriptor newDescriptor = indelibleVolumeCache.createVolume(servers[0].getServerID(), volumeName);
				setSelectedVolume(newDescriptor);
			} catch (RemoteException e) {
				// Failures are logged and the previous selection is kept; updateList still runs
				// below.
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (PermissionDeniedException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
		// Refreshes so the new volume is listed before the controller looks up its index with
		// findSelectedIndex.
		updateList();
	}
}
