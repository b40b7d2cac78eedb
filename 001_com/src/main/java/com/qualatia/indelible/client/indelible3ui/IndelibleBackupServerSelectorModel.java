/*
 * Holds the chosen volume for an Indelible backup destination and builds the destination object
 * from it when asked. Each change marks the model as changed and drops the cached destination, so
 * getDestination rebuilds it from the current volume. setDestination works the other way: starting
 * from a stored destination, it finds the matching volume through the volume cache, then clears
 * the changed flag so that loading does not count as an edit. The cache must be set before
 * setDestination or serversAvailable is called.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.IndelibleFSBackupDest;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;
import com.qualatia.indelible.indeliblefs.server.IndelibleFSServerInfo;
import com.qualatia.indelible.oid.IndelibleFSObjectID;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

public class IndelibleBackupServerSelectorModel extends IndelibleChangeModel
{
	private IndelibleVolumeCache indelibleVolumeCache;
	/**
	 * Fired with false to true on every setVolume, even when the volume becomes null.
	 */
	public static final String kSelectedProperty = "selected";
	public static final String kVolumeProperty = "volume";

	private IndelibleVolumeDescriptor volume;
	/**
	 * Cached destination; null means getDestination will rebuild it from the volume.
	 */
	private IndelibleFSBackupDest dest;

	public void setIndelibleVolumeCache(IndelibleVolumeCache indelibleVolumeCache) {
		this.indelibleVolumeCache = indelibleVolumeCache;
	}

	public IndelibleVolumeDescriptor getVolume() {
		return volume;
	}

	public void setVolume(IndelibleVolumeDescriptor volume) {
		setVolume(this, volume);
	}

	/**
	 * The volume is assigned and the cached destination dropped before the events fire, so
	 * listeners see the new volume.
	 */
	public void setVolume(Object source, IndelibleVolumeDescriptor volume) {
		IndelibleVolumeDescriptor oldVolume = this.volume;
		this.volume = volume;
		setChanged(source, true);
		firePropertyChange(kSelectedProperty, false, true);
		firePropertyChange(source, kVolumeProperty, oldVolume, volume);
	}

	/**
	 * Only a change to true drops the destination; setChanged(false) keeps it, which lets
	 * setDestination keep a stored destination.
	 */
	@Override
	protected void setChanged(Object source, boolean newChanged) {
		if (newChanged)
			dest = null;	// Invalidate the old destination
		super.setChanged(source, newChanged);
	}
	
	public void setDestination(Object source, IndelibleFSBackupDest inDest)
	{
		this.dest = inDest;
		try {
			IndelibleFSObjectID volumeID = inDest.getIndelibleFSVolume();

			IndelibleFSServerInfo []servers = indelibleVolumeCache.getAvailableServers();
			String volumeName = Internationalization.__("Unknown volume");
			IndelibleVolumeDescriptor descriptor = null;
			// Searches every server; break leaves only the inner loop, so if two servers list the
			// volume, the later server's descriptor is used.
			for (IndelibleFSServerInfo curServer:servers)
			{
				IndelibleVolumeDescriptor []descriptors = indelibleVolumeCache.getVolumesForServer(curServer.getServerID());
				for (IndelibleVolumeDescriptor curDescriptor:descriptors)
				{
					if (curDescriptor.getObjectID().equals(volumeID))
					{
						volumeName = curDescriptor.getVolumeName();
						// Server and security server IDs come from the server that lists the
						// volume, and the name comes from the cache.
						descriptor = new IndelibleVolumeDescriptor(volumeID, curServer.getServerID(), curServer.getSecurityServerID(), volumeName);
						break;
					}
				}
			}
			// setVolume clears dest again through setChanged(true), so getDestination rebuilds it
			// from this descriptor, or keeps the stored destination when no server lists the volume.
			setVolume(source, descriptor);
			if (descriptor == null)
				this.dest = inDest;
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		// Run last and with false, so the loaded state is not flagged as changed and dest is kept.
		setChanged(source, false);
	}

	/**
	 * Built lazily from the volume and cached until the next change. Null while no volume is set,
	 * unless setDestination kept a stored destination that no server lists.
	 */
	public IndelibleFSBackupDest getDestination() {
		if (dest == null && volume != null)
		{
			dest = IndelibleFSBackupDest.getIndelibleFSBackupDest(volume.getObjectID(), 
					volume.getServerID(), 
					volume.getSecurityServerID(), 
					volume.getVolumeName());
		}
		return dest;
	}

	public boolean isSelected() {
		return volume != null;
	}
	
	public boolean serversAvailable()
	{
		// Uses the volume cache, so setIndelibleVolumeCache must have been called first.
		return indelibleVolumeCache.indelibleFSAvailable();
	}
}
