package com.qualatia.util.macos.macosx;

import com.qualatia.util.Volume;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXNativeFileRoutines;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Knows the mounted volumes from getfsstat, one MacOSXVolume object per mount for as long as it
 * stays mounted. Mounts and unmounts are noticed by polling.
 */
public class MacOSXVolumeManager extends VolumeManager
{
	private static final long kPollInterval = 5000L;
	private final MacOSXNativeFileRoutines nativeRoutines = new MacOSXNativeFileRoutines();
	private final LinkedHashMap<String, MacOSXVolume> volumes = new LinkedHashMap<String, MacOSXVolume>();
	private Thread watchThread;
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Brings the volume list up to date with the mount table and reports what came and went.
	 */
	protected void refresh()
	{
		ArrayList<Volume> added = new ArrayList<Volume>();
		ArrayList<Volume> removed = new ArrayList<Volume>();
		synchronized (volumes)
		{
			HashSet<String> mounted = new HashSet<String>();
			try
			{
				for (byte [] curStatFSBuf : nativeRoutines.getfsstat())
				{
					MacOSXVolumeCore.StatFS statFS = new MacOSXVolumeCore.StatFS(curStatFSBuf);
					String mountPoint = statFS.get_f_mntonname();
					mounted.add(mountPoint);
					MacOSXVolume curVolume = volumes.get(mountPoint);
					if (curVolume != null && curVolume.getDeviceName().equals(statFS.get_f_mntfromname()))
						continue;
					if (curVolume != null)
					{
						curVolume.core.online = false;
						removed.add(curVolume);
					}
					MacOSXHFSVolume newVolume = new MacOSXHFSVolume(new MacOSXVolumeCore(statFS, nativeRoutines));
					// Once more, now that the device ID is known, so the volume's ID paths are right
					newVolume.doInit();
					volumes.put(mountPoint, newVolume);
					if ((statFS.get_f_flags() & MacOSXVolumeCore.MNT_DONTBROWSE) == 0)
						added.add(newVolume);
				}
			}
			catch (IOException e)
			{
				logger.error(new ErrorLogMessage("Could not read the mount table"), e);
				return;
			}
			Iterator<MacOSXVolume> volumeIterator = volumes.values().iterator();
			while (volumeIterator.hasNext())
			{
				MacOSXVolume curVolume = volumeIterator.next();
				if (!mounted.contains(curVolume.mountPoint))
				{
					curVolume.core.online = false;
					volumeIterator.remove();
					removed.add(curVolume);
				}
			}
		}
		for (Volume curVolume : removed)
			changeSupport.firePropertyChange(kVolumeRemoved, null, curVolume);
		for (Volume curVolume : added)
			changeSupport.firePropertyChange(kVolumeAdded, null, curVolume);
	}

	/**
	 * The browsable volumes (no devfs, autofs and the like).
	 */
	@Override
	public Volume[] getVolumes()
	{
		refresh();
		ArrayList<Volume> returnVolumes = new ArrayList<Volume>();
		synchronized (volumes)
		{
			for (MacOSXVolume curVolume : volumes.values())
			{
				if ((curVolume.mountFlags & MacOSXVolumeCore.MNT_DONTBROWSE) == 0)
					returnVolumes.add(curVolume);
			}
		}
		return returnVolumes.toArray(new Volume[returnVolumes.size()]);
	}

	/**
	 * statfs names the mount point holding path.
	 */
	@Override
	public Volume getVolumeForPath(String path) throws IOException
	{
		String mountPoint = new MacOSXVolumeCore.StatFS(nativeRoutines.statfs(path)).get_f_mntonname();
		synchronized (volumes)
		{
			if (!volumes.containsKey(mountPoint))
				refresh();
			return volumes.get(mountPoint);
		}
	}

	public Volume getVolumeForBSDDevName(String bsdDevName)
	{
		refresh();
		synchronized (volumes)
		{
			for (MacOSXVolume curVolume : volumes.values())
			{
				if (curVolume.getDeviceName().equals("/dev/"+bsdDevName))
					return curVolume;
			}
		}
		return null;
	}

	/**
	 * Looks only at the volumes already known, without asking the system.
	 */
	public Volume getVolumeForDevIDFast(int devID)
	{
		synchronized (volumes)
		{
			for (MacOSXVolume curVolume : volumes.values())
			{
				if (curVolume.volumeDevID == devID)
					return curVolume;
			}
		}
		return null;
	}

	/**
	 * The live core of the mounted volume with this device, or else this name; null if none.
	 */
	MacOSXVolumeCore findCore(String deviceName, String volumeName)
	{
		refresh();
		MacOSXVolume nameMatch = null;
		synchronized (volumes)
		{
			for (MacOSXVolume curVolume : volumes.values())
			{
				if (curVolume.getDeviceName().equals(deviceName))
					return curVolume.core;
				if (nameMatch == null && curVolume.getVolumeName().equals(volumeName))
					nameMatch = curVolume;
			}
		}
		return nameMatch != null ? nameMatch.core : null;
	}

	/**
	 * Asks diskutil to mount the volume's device and waits for it to show up. quiet keeps failures
	 * out of the log.
	 */
	@Override
	public int mountVolume(Volume volume, int timeout, boolean quiet)
	{
		if (volume.isOnline())
			return 0;
		try
		{
			new ProcessBuilder("/usr/sbin/diskutil", "mount", volume.getDeviceName()).inheritIO().start().waitFor();
			long endTime = System.currentTimeMillis() + timeout;
			while (!volume.isOnline() && System.currentTimeMillis() < endTime)
				Thread.sleep(500);
		}
		catch (IOException e)
		{
			if (!quiet)
				logger.error(new ErrorLogMessage("Could not mount {0}", volume.getDeviceName()), e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return volume.isOnline() ? 0 : -1;
	}

	@Override
	protected synchronized void startWatching()
	{
		if (watchThread != null)
			return;
		refresh();
		watchThread = new Thread("MacOSXVolumeManager watcher")
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(kPollInterval);
					}
					catch (InterruptedException e)
					{
						return;
					}
					refresh();
				}
			}
		};
		watchThread.setDaemon(true);
		watchThread.start();
	}
}
