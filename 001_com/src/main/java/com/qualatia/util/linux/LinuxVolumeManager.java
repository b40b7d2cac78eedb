/*
 * Lists mounted volumes by reading the kernel mount table, decoding its escaped fields and
 * dropping pseudo file systems, and finds the volume holding a path by the longest matching mount
 * point. Mounting runs mount(8) under a timeout. Once startWatching runs, one daemon thread
 * compares the volume list every kPollInterval milliseconds and fires additions and removals
 * through changeSupport.
 */
package com.qualatia.util.linux;

import com.qualatia.util.Volume;
import com.qualatia.util.VolumeManager;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Volumes from /proc/self/mounts. While someone listens, a thread polls the mount table and fires
 * kVolumeAdded/kVolumeRemoved.
 */
public class LinuxVolumeManager extends VolumeManager
{
	public static final String kMountsFile = "/proc/self/mounts";
	public static final long kPollInterval = 2000;
	/**
	 * Types dropped by getVolumes, matched exactly against the type field.
	 */
	static final HashSet<String> kPseudoTypes = new HashSet<String>(Arrays.asList("proc", "sysfs", "devtmpfs", "devpts",
			"cgroup", "cgroup2", "mqueue", "debugfs", "tracefs", "securityfs", "pstore", "bpf", "autofs", "configfs",
			"fusectl", "hugetlbfs", "binfmt_misc", "nsfs", "efivarfs", "rpc_pipefs", "selinuxfs", "ramfs"));
	private Logger logger = Logger.getLogger(getClass());
	private Thread pollThread;

	/**
	 * The entries of the mount table as {device, mount point, type}, in mount order.
	 */
	static List<String[]> readMounts()
	{
		ArrayList<String[]> mounts = new ArrayList<String[]>();
		try
		{
			for (String curLine:Files.readAllLines(Paths.get(kMountsFile), StandardCharsets.UTF_8))
			{
				// Splitting at single spaces works because spaces inside a path are escaped; only
				// the device and mount point are unescaped.
				String [] fields = curLine.split(" ");
				if (fields.length >= 3)
					mounts.add(new String[]{unescape(fields[0]), unescape(fields[1]), fields[2]});
			}
		}
		catch (IOException e)
		{
			// On a read failure the error is logged and the list comes back empty, so isOnline
			// then reports false.
			Logger.getLogger(LinuxVolumeManager.class).error(new ErrorLogMessage("Could not read {0}", kMountsFile), e);
		}
		return mounts;
	}

	/**
	 * The mount table writes space, tab, newline and backslash as \ooo octal escapes.
	 */
	static String unescape(String field)
	{
		StringBuilder result = new StringBuilder();
		for (int curPos = 0; curPos < field.length(); curPos++)
		{
			char curChar = field.charAt(curPos);
			// Needs three octal digits after the backslash, e.g. "my\040disk" becomes "my disk"; a
			// backslash without them is copied as is.
			if (curChar == '\\' && curPos + 3 < field.length() && field.substring(curPos + 1, curPos + 4).matches("[0-7]{3}"))
			{
				result.append((char)Integer.parseInt(field.substring(curPos + 1, curPos + 4), 8));
				curPos += 3;
			}
			else
				result.append(curChar);
		}
		return result.toString();
	}

	private static Volume makeVolume(String[] mount)
	{
		return new LinuxVolume(mount[0], mount[1], mount[2]);
	}

	@Override
	public Volume[] getVolumes()
	{
		// A later mount on the same mount point hides the earlier one.
		LinkedHashSet<String> seenMountPoints = new LinkedHashSet<String>();
		ArrayList<Volume> volumes = new ArrayList<Volume>();
		List<String[]> mounts = readMounts();
		// Walks from the newest mount back, so seenMountPoints keeps the latest mount of each
		// point; inserting at 0 restores mount order.
		for (int curMountNum = mounts.size() - 1; curMountNum >= 0; curMountNum--)
		{
			String [] curMount = mounts.get(curMountNum);
			if (!kPseudoTypes.contains(curMount[2]) && seenMountPoints.add(curMount[1]))
				volumes.add(0, makeVolume(curMount));
		}
		return volumes.toArray(new Volume[volumes.size()]);
	}

	@Override
	public Volume getVolumeForPath(String path)
	{
		String checkPath;
		try
		{
			checkPath = new File(path).getCanonicalPath();
		}
		catch (IOException e)
		{
			checkPath = new File(path).getAbsolutePath();
		}
		String [] bestMount = null;
		for (String[] curMount:readMounts())
		{
			String mountPoint = curMount[1];
			// The "/" suffix keeps /home from matching /homework, and "/" contains everything. For
			// /home/a with mounts / and /home, /home wins as the longer; >= lets a later mount of
			// equal length win.
			boolean contains = mountPoint.equals("/") || checkPath.equals(mountPoint) || checkPath.startsWith(mountPoint + "/");
			if (contains && (bestMount == null || mountPoint.length() >= bestMount[1].length()))
				bestMount = curMount;
		}
		if (bestMount == null)
			return null;
		return makeVolume(bestMount);
	}

	/**
	 * Asks mount(8) to mount the volume's mount point as /etc/fstab describes it.
	 */
	@Override
	public int mountVolume(Volume volume, int timeout, boolean quiet)
	{
		if (volume.isOnline())
			return 0;
		try
		{
			// The volume must be a LinuxVolume.
			Process mountProcess = new ProcessBuilder("mount", ((LinuxVolume)volume).getMountPoint()).redirectErrorStream(true).start();
			long giveUpTime = System.currentTimeMillis() + timeout;
			// Polls every 100 ms until mount exits or timeout milliseconds pass; a still-running
			// mount is then destroyed.
			while (mountProcess.isAlive() && System.currentTimeMillis() < giveUpTime)
				Thread.sleep(100);
			if (mountProcess.isAlive())
				mountProcess.destroy();
		}
		catch (IOException e)
		{
			if (!quiet)
				logger.error(new ErrorLogMessage("Could not mount {0}", volume), e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag; the result still comes from isOnline.
			Thread.currentThread().interrupt();
		}
		// 0 when the volume is mounted afterwards and -1 otherwise, whatever mount's exit status
		// was.
		return volume.isOnline() ? 0 : -1;
	}

	@Override
	protected synchronized void startWatching()
	{
		// Synchronized, so repeated calls start only one poller; as a daemon it does not keep the
		// JVM alive.
		if (pollThread == null)
		{
			pollThread = new Thread("Volume mount poller")
			{
				@Override
				public void run()
				{
					pollMounts();
				}
			};
			pollThread.setDaemon(true);
			pollThread.start();
		}
	}

	private void pollMounts()
	{
		List<Volume> knownVolumes = Arrays.asList(getVolumes());
		while (true)
		{
			try
			{
				Thread.sleep(kPollInterval);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends polling.
				return;
			}
			List<Volume> currentVolumes = Arrays.asList(getVolumes());
			for (Volume curVolume:knownVolumes)
			{
				// Removals fire before additions; a volume remounted from another device fires
				// both, since equality needs device and mount point. The null old value differs
				// from the volume, so each event fires.
				if (!currentVolumes.contains(curVolume))
					changeSupport.firePropertyChange(kVolumeRemoved, null, curVolume);
			}
			for (Volume curVolume:currentVolumes)
			{
				if (!knownVolumes.contains(curVolume))
					changeSupport.firePropertyChange(kVolumeAdded, null, curVolume);
			}
			knownVolumes = currentVolumes;
		}
	}
}
