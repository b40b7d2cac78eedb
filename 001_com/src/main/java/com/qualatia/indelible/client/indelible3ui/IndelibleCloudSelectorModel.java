/*
 * Tracks which volume a cloud backup will use and the backup destination that goes with it,
 * reporting changes through the inherited change-model events. setVolume stores the volume and
 * marks the model changed, which drops any cached destination. It then fires a vetoable selected
 * event, followed by selected and volume property changes. setDestination looks up the
 * destination's volume ID in the cache's cloud volume list, builds a descriptor when nothing
 * matches, passes it to setVolume and then clears the changed flag. When no destination is cached,
 * getDestination builds one from the volume on demand.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleFSBackupDest;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.oid.IndelibleFSObjectID;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyVetoException;
import java.io.IOException;

import org.apache.log4j.Logger;

public class IndelibleCloudSelectorModel extends IndelibleChangeModel
{
	public static final String kSelectedProperty = "selected";
	public static final String kVolumeProperty = "volume";
	private IndelibleVolumeCache indelibleVolumeCache;
	private IndelibleVolumeDescriptor volume;
	private IndelibleFSBackupDest dest;

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache)
	{
		this.indelibleVolumeCache = indelibleVolumeCache;
	}
	
	public IndelibleVolumeDescriptor getVolume()
	{
		return volume;
	}
	
	public void setVolume(IndelibleVolumeDescriptor volume)
	{
		setVolume(this, volume);
	}

	/**
	 * The source object is passed on to setChanged and to the volume event, so listeners can tell
	 * who made the change.
	 */
	public void setVolume(Object source, IndelibleVolumeDescriptor volume)
	{
		IndelibleVolumeDescriptor oldVolume = this.volume;
		this.volume = volume;
		setChanged(source, true);
		try
		{
			// A veto raised here skips the two events below and is only logged; the new volume
			// stays stored either way.
			fireVetoablePropertyChange(kSelectedProperty, false, true);
			firePropertyChange(kSelectedProperty, false, true);
			firePropertyChange(source, kVolumeProperty, oldVolume, volume);
		} catch (PropertyVetoException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		
	}
	
	@Override
	protected void setChanged(Object source, boolean newChanged)
	{
		// Any change drops the cached destination, so getDestination rebuilds it from the current
		// volume.
		if (newChanged)
			dest = null;
		super.setChanged(source, newChanged);
	}
	
	public void setDestination(Object source, IndelibleFSBackupDest inDest)
	{
		dest = inDest;
		try
		{
			IndelibleFSObjectID volumeID = inDest.getIndelibleFSVolume();
			IndelibleVolumeDescriptor descriptor = null;
			// The cache must have been set before this is called.
			IndelibleVolumeDescriptor [] descriptors = indelibleVolumeCache.getIndelibleCloudVolumes();			
			for (IndelibleVolumeDescriptor curDescriptor:descriptors)
			{
				if (curDescriptor.getObjectID().equals(volumeID))
				{
					descriptor = curDescriptor;
					break;
				}
			}
			// No cloud volume has this ID, so a descriptor is built from the destination's own IDs
			// and name.
			if (descriptor == null)
				descriptor = new IndelibleVolumeDescriptor(volumeID, inDest.getIndelibleFSServerID(), inDest.getIndelibleFSServerID(), inDest.getName());
			setVolume(source, descriptor);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		// Clears the changed flag that setVolume set above.
		setChanged(source, false);
	}

	public IndelibleFSBackupDest getDestination()
	{
		if (dest == null && volume != null)
		{
			dest = IndelibleFSBackupDest.getIndelibleFSBackupDest(volume.getObjectID(), null, null, volume.getVolumeName());
		}
		return dest;
	}

	public boolean isSelected()
	{
		return volume != null;
	}
	
	public boolean serversAvailable()
	{
		// Also relies on the cache having been set first.
		return indelibleVolumeCache.indelibleFSAvailable();
	}
}
