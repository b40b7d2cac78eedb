package com.qualatia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

/**
 * Knows the mounted volumes. Fires kVolumeAdded/kVolumeRemoved (new value: the Volume) when one
 * is mounted or unmounted, on its own thread.
 */
public abstract class VolumeManager
{
	public static final String kVolumeAdded = "volumeAdded";
	public static final String kVolumeRemoved = "volumeRemoved";
	protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * The volumes users work with (pseudo file systems left out).
	 */
	public abstract Volume[] getVolumes();

	/**
	 * The volume holding path: the mounted file system with the longest mount point containing it.
	 */
	public abstract Volume getVolumeForPath(String path) throws IOException;

	public Volume getVolumeForPath(FilePath path) throws IOException
	{
		return getVolumeForPath(path.getPath());
	}

	/**
	 * Mounts volume if it is not mounted, waiting up to timeout ms. Returns 0 when it is mounted.
	 */
	public abstract int mountVolume(Volume volume, int timeout, boolean quiet);

	public int mountVolume(User user, Volume volume, int timeout, boolean quiet)
	{
		return mountVolume(volume, timeout, quiet);
	}

	public Volume getBootDrive()
	{
		for (Volume curVolume:getVolumes())
		{
			if (curVolume.isBootVolume())
				return curVolume;
		}
		return null;
	}

	public Volume getLargestExternal()
	{
		Volume largest = null;
		for (Volume curVolume:getVolumes())
		{
			if (curVolume.isExternal() && (largest == null || curVolume.totalSpace() > largest.totalSpace()))
				largest = curVolume;
		}
		return largest;
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		changeSupport.addPropertyChangeListener(propertyName, listener);
		startWatching();
	}

	/**
	 * Starts watching for mounts and unmounts (once someone listens).
	 */
	protected abstract void startWatching();
}
