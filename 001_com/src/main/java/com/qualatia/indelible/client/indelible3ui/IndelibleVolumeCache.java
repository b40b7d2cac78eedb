/*
 * Caches the server list, each server's volumes and the cloud volume list fetched from an
 * ExecutorControl, refreshing them on a background thread started by the constructor. Each pass of
 * pollLoop fetches fresh lists, sorts them by ID string and compares them by ID with the stored
 * ones. It then swaps them in under the object lock and, on the poll thread, fires property change
 * events for availability and for changed lists. The thread sleeps up to ten seconds between
 * passes and is woken early by createVolume and createServiceVolume. Getters hand out copies of
 * the arrays.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.indeliblefs.server.IndelibleFSServerInfo;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class IndelibleVolumeCache extends IndelibleChangeModel
{
	private ExecutorControl executorControl;
	/**
	 * Starts empty rather than null, so the first poll's length comparison works and the getters
	 * return an empty array before any poll.
	 */
	private IndelibleFSServerInfo [] availableServers = new IndelibleFSServerInfo[0];
	/**
	 * Maps a server ID to that server's volumes, sorted by object ID string; replaced whole on
	 * each pass while the FS server is reachable.
	 */
	private HashMap<EntityID, IndelibleVolumeDescriptor[]> volumesForServer = new HashMap<EntityID, IndelibleVolumeDescriptor[]>();
	private IndelibleVolumeDescriptor [] indelibleCloudVolumes = new IndelibleVolumeDescriptor[0];
	private Thread pollThread;
	private boolean indelibleFSAvailable = false;
	private boolean indelibleCloudAvailable = false;
	
	public static final String kIndelibleFSAvailablePropertyName = "indelibleFSAvailable";
	public static final String kServersChangedPropertyName = "serversChanged";
	public static final String kVolumesChangedPropertyName = "volumesChanged";
	public static final String kIndelibleCloudAvailablePropertyName = "indelibleCloudAvailable";
	public static final String kCloudVolumesChangedPropertyName = "cloudVolumesChanged";

	public IndelibleVolumeCache(ExecutorControl executorControl)
	{
		this.executorControl = executorControl; 
		try
		{
			// Seeds the flag so indelibleFSAvailable() has an answer before the first poll; a
			// remote failure is logged and leaves it false.
			indelibleFSAvailable = executorControl.indelibleServerAvailable();
		} catch (RemoteException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		pollThread = new Thread(new Runnable() {

			public void run()
			{
				pollLoop();
			}
		}, "IndelibleVolumeCache poll thread");
		// The thread runs pollLoop, which never returns.
		pollThread.start();
	}
	
	public void pollLoop()
	{
		while(true)
		{
			try
			{
				boolean newIndelibleFSAvailable = executorControl.indelibleServerAvailable();
				if (newIndelibleFSAvailable)
				{
					IndelibleFSServerInfo newAvailableServers [] = executorControl.getAvailableServers();
					// Need to check to see if there's a new list or if the server list changed
					boolean serversChanged = false;
					// When the counts match, the new list is sorted by server ID string and
					// compared position by position with the stored one; a different count is
					// treated as a change without sorting. Example: stored [a, b] and fetched [b,
					// a] sort to [a, b] and report no change.
					if (newAvailableServers.length == availableServers.length)
					{
						Arrays.sort(newAvailableServers, new Comparator<IndelibleFSServerInfo>() {

							public int compare(IndelibleFSServerInfo o1, IndelibleFSServerInfo o2)
							{
								String o1Str = o1.getServerID().toString();
								String o2Str = o2.getServerID().toString();
								return o1Str.compareTo(o2Str);
							}
						});
						for (int checkNum = 0; checkNum < availableServers.length; checkNum++)
						{
							if (!availableServers[checkNum].getServerID().equals(newAvailableServers[checkNum].getServerID()))
							{
								serversChanged = true;
								break;
							}
						}
					} else
						serversChanged = true;

					boolean volumesChanged = false;
					HashMap<EntityID, IndelibleVolumeDescriptor[]> newVolumesForServer = new HashMap<EntityID, IndelibleVolumeDescriptor[]>();
					for (IndelibleFSServerInfo curServer:newAvailableServers)
					{
						IndelibleVolumeDescriptor [] oldVolumeList = volumesForServer.get(curServer.getServerID());
						IndelibleVolumeDescriptor [] newVolumeList;
						try
						{
							// A server whose volumes cannot be fetched or sorted gets an empty
							// list, which counts as a change when it had volumes before.
							newVolumeList = executorControl.getVolumesForServer(curServer.getServerID());
							Arrays.sort(newVolumeList, new Comparator<IndelibleVolumeDescriptor>() {

								public int compare(IndelibleVolumeDescriptor o1, IndelibleVolumeDescriptor o2)
								{
									String o1Str = o1.getObjectID().toString();
									String o2Str = o2.getObjectID().toString();
									return o1Str.compareTo(o2Str);
								}
							});
						} catch (Throwable t)
						{
							newVolumeList = new IndelibleVolumeDescriptor[0];
						}
						// A server absent from the old map, such as one newly seen, always counts
						// as a volume change.
						if (oldVolumeList == null || oldVolumeList.length != newVolumeList.length)
						{
							volumesChanged = true;
						}
						else
						{
							for (int checkNum = 0; checkNum < oldVolumeList.length; checkNum++)
							{
								if (!oldVolumeList[checkNum].getObjectID().equals(newVolumeList[checkNum].getObjectID()))
								{
									volumesChanged = true;
									break;
								}
							}
						}
						newVolumesForServer.put(curServer.getServerID(), newVolumeList);
					}
					// Both maps swap together, so synchronized getters never see servers from one
					// pass with volumes from another; servers not returned this pass drop out of
					// the map.
					synchronized(this)
					{
						availableServers = newAvailableServers;
						volumesForServer = newVolumesForServer;
					}
					// Availability fires only on a transition. All events here come after the
					// swap, so handlers that call the getters see the new lists.
					if (indelibleFSAvailable != newIndelibleFSAvailable)
					{
						boolean oldIndelibleFSAvailable = indelibleFSAvailable;
						indelibleFSAvailable = newIndelibleFSAvailable;
						firePropertyChange(kIndelibleFSAvailablePropertyName, oldIndelibleFSAvailable, newIndelibleFSAvailable);
					}
					if (serversChanged)
						firePropertyChange(kServersChangedPropertyName, false, true);
					if (volumesChanged)
						firePropertyChange(kVolumesChangedPropertyName, false, true);
				}
				else if (indelibleFSAvailable)
				{
					// When the FS server goes away, only the flag changes; the last server and
					// volume lists are kept.
					indelibleFSAvailable = false;
					firePropertyChange(kIndelibleFSAvailablePropertyName, true, false);
				}
				
				boolean oldIndelibleCloudAvailable = indelibleCloudAvailable;
				indelibleCloudAvailable = executorControl.indelibleCloudAvailable();
				boolean cloudVolumesChanged = false;
				if (indelibleCloudAvailable)
				{
					IndelibleVolumeDescriptor [] newIndelibleCloudVolumes;
					try 
					{
						newIndelibleCloudVolumes = executorControl.getIndelibleCloudVolumes();
						Arrays.sort(newIndelibleCloudVolumes, new Comparator<IndelibleVolumeDescriptor>() {

							public int compare(IndelibleVolumeDescriptor o1, IndelibleVolumeDescriptor o2)
							{
								String o1Str = o1.getObjectID().toString();
								String o2Str = o2.getObjectID().toString();
								return o1Str.compareTo(o2Str);
							}
						});
					} catch (Throwable t)
					{
						newIndelibleCloudVolumes = new IndelibleVolumeDescriptor[0];
					}
					// The stored cloud list is always either sorted this way or empty, so
					// comparing IDs position by position detects any added, removed or replaced
					// volume.
					if (indelibleCloudVolumes == null || indelibleCloudVolumes.length != newIndelibleCloudVolumes.length)
					{
						cloudVolumesChanged = true;
					}
					else
					{
						for (int checkNum = 0; checkNum < indelibleCloudVolumes.length; checkNum++)
						{
							if (!indelibleCloudVolumes[checkNum].getObjectID().equals(newIndelibleCloudVolumes[checkNum].getObjectID()))
							{
								cloudVolumesChanged = true;
								break;
							}
						}
					}
					synchronized(this)
					{
						indelibleCloudVolumes = newIndelibleCloudVolumes;
					}
					// Fired on every pass while cloud is available, with the previous availability
					// as the old value.
					firePropertyChange(kIndelibleCloudAvailablePropertyName, oldIndelibleCloudAvailable, indelibleCloudAvailable);
					if (cloudVolumesChanged)
						firePropertyChange(kCloudVolumesChangedPropertyName, false, true);
				}
				else if (oldIndelibleCloudAvailable)
				{
					// Losing cloud access empties the cloud list and reports both the availability
					// change and a cloud volume change.
					synchronized(this)
					{
						indelibleCloudVolumes = new IndelibleVolumeDescriptor[0];
					}
					firePropertyChange(kIndelibleCloudAvailablePropertyName, true, false);
					firePropertyChange(kCloudVolumesChangedPropertyName, false, true);
				}
			} catch (Throwable t)
			{
				// Any failure in a pass is logged, and the loop goes on to the wait.
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
			}
			synchronized (this)
			{
				try
				{
					// Waiting under the lock releases it, so the getters and the create methods'
					// notifyAll can run; a notifyAll ends the wait early and starts the next pass.
					wait(10000L);
				} catch (InterruptedException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		}
	}
	
	public boolean indelibleFSAvailable()
	{
		return indelibleFSAvailable;
	}
	
	public boolean indelibleCloudAvailable()
	{
		return indelibleCloudAvailable;
	}
	
	public synchronized IndelibleFSServerInfo[] getAvailableServers()
	{
		IndelibleFSServerInfo returnInfo[] = Arrays.copyOf(availableServers, availableServers.length);
		return returnInfo;
	}

	/**
	 * An unknown server ID yields an empty array instead of null.
	 */
	public synchronized IndelibleVolumeDescriptor[] getVolumesForServer(EntityID serverID)
	{
		IndelibleVolumeDescriptor [] volumes = volumesForServer.get(serverID);
		IndelibleVolumeDescriptor [] returnVolumes;
		if (volumes != null)
		{
			returnVolumes = Arrays.copyOf(volumes, volumes.length);
		}
		else
			returnVolumes = new IndelibleVolumeDescriptor[0];
		return returnVolumes;
	}

	public IndelibleVolumeDescriptor createVolume(
			EntityID serverID, String volumeName) throws RemoteException, PermissionDeniedException, IOException
	{
		// The descriptor comes straight from the executor; the cached lists include the new volume
		// only after the woken poll pass finishes.
		IndelibleVolumeDescriptor createVolume = executorControl.createVolume(serverID, volumeName);
		synchronized(this)
		{
			notifyAll();			// Wake up poll thread
		}
		return createVolume;
	}

	public IndelibleVolumeDescriptor [] getIndelibleCloudVolumes() throws RemoteException, IOException
	{
		// Returns a copy, so callers cannot change the cached array.
		IndelibleVolumeDescriptor returnVolumes[] = Arrays.copyOf(indelibleCloudVolumes, indelibleCloudVolumes.length);
		return returnVolumes;
	}

	public IndelibleVolumeDescriptor createServiceVolume(
			String volumeName) throws RemoteException, PermissionDeniedException, IOException
	{
		IndelibleVolumeDescriptor createVolume = executorControl.createServiceVolume(volumeName);
		synchronized(this)
		{
			notifyAll();			// Wake up poll thread
		}
		return createVolume;
	}
}
