/*
 * Models one mounted Linux file system by its device, mount point and type, and answers questions
 * about it from the live system. isOnline checks the mount table through
 * LinuxVolumeManager.readMounts, the name comes from /dev/disk/by-label, externality comes from
 * sysfs, and unix:dev attributes flag nested mount points on the LinuxClientFiles it hands out.
 * inhibitDismount and allowDismount share one counter and must be called in pairs.
 */
package com.qualatia.util.linux;

import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

/**
 * A file system from /proc/self/mounts: the mounted device, its mount point and type.
 */
public class LinuxVolume extends Volume
{
	private static final long serialVersionUID = 6044587201870542380L;
	/**
	 * isRemote matches fsType against these names exactly, so any type not listed counts as local.
	 */
	private static final HashSet<String> kRemoteTypes = new HashSet<String>(Arrays.asList("nfs", "nfs4", "cifs", "smb3", "smbfs",
			"afpfs", "fuse.sshfs", "sshfs", "9p", "ceph", "glusterfs", "fuse.glusterfs", "davfs", "fuse.davfs2"));
	private String deviceName;
	private String mountPoint;
	private String fsType;
	/**
	 * Counts inhibitDismount calls not yet released; transient, so a deserialized volume starts at
	 * zero with no stream open.
	 */
	private transient int inhibitCount;
	private transient DirectoryStream<Path> inhibitStream;

	public LinuxVolume(String inDeviceName, String inMountPoint, String inFsType)
	{
		deviceName = inDeviceName;
		mountPoint = inMountPoint;
		fsType = inFsType;
	}

	public String getMountPoint()
	{
		return mountPoint;
	}

	@Override
	public ClientFile getRoot()
	{
		return new LinuxClientFile(this, mountPoint, mountPoint, true);
	}

	@Override
	public ClientFile getClientFile(ClientFile parent, String fileName) throws IOException
	{
		// An empty name means the parent itself, so no new file object is made.
		if (fileName.length() == 0)
			return parent;
		return new LinuxClientFile(this, parent, fileName, isMountPoint(new File(parent.getAbsolutePath(), fileName).getPath()));
	}

	@Override
	public ClientFile getClientFile(String basePath, String filePath) throws IOException
	{
		return new LinuxClientFile(this, basePath, filePath, isMountPoint(filePath));
	}

	/**
	 * True for this volume's mount point and for directories on which another file system is
	 * mounted (their device differs from their parent's).
	 */
	private boolean isMountPoint(String path)
	{
		Path checkPath = Paths.get(path).toAbsolutePath();
		// getParent() is null only for the root "/", which counts as a mount point.
		if (checkPath.toString().equals(mountPoint) || checkPath.getParent() == null)
			return true;
		try
		{
			// Compares the device IDs of the path and its parent without following links; e.g.
			// /media/usb on a stick has a different device than /media, so it is a mount point.
			return !Files.getAttribute(checkPath, "unix:dev", LinkOption.NOFOLLOW_LINKS).equals(
					Files.getAttribute(checkPath.getParent(), "unix:dev", LinkOption.NOFOLLOW_LINKS));
		}
		catch (IOException e)
		{
			return false;	// not there (yet)
		}
	}

	@Override
	public String getVolumeName()
	{
		File labels = new File("/dev/disk/by-label");
		String [] labelNames = labels.list();
		// Entries in /dev/disk/by-label are links to device nodes, so a label matches when both
		// resolve to one canonical path, e.g. by-label/Backup and /dev/sdb1; only /dev devices are
		// tried.
		if (labelNames != null && deviceName.startsWith("/dev/"))
		{
			try
			{
				String device = new File(deviceName).getCanonicalPath();
				for (String curLabel:labelNames)
				{
					if (new File(labels, curLabel).getCanonicalPath().equals(device))
						return curLabel.replace("\\x20", " ");
				}
			}
			catch (IOException e)
			{
				// No label then
			}
		}
		// new File("/").getName() is empty, so the root gets "/"; other mount points give their
		// last component, e.g. /media/data gives data.
		if (mountPoint.equals("/"))
			return "/";
		return new File(mountPoint).getName();
	}

	@Override
	public String getDeviceName()
	{
		return deviceName;
	}

	@Override
	public String getFsType()
	{
		return fsType;
	}

	@Override
	public boolean isOnline()
	{
		// Reads the mount table afresh on each call; the same device must still be mounted at the
		// same point.
		for (String[] curMount:LinuxVolumeManager.readMounts())
		{
			if (curMount[0].equals(deviceName) && curMount[1].equals(mountPoint))
				return true;
		}
		return false;
	}

	@Override
	public boolean isRemote()
	{
		return kRemoteTypes.contains(fsType);
	}

	/**
	 * A volume on a removable disk or one attached by USB.
	 */
	@Override
	public boolean isExternal()
	{
		if (!deviceName.startsWith("/dev/"))
			return false;
		try
		{
			// Resolves links such as /dev/disk/by-uuid entries to the real node, e.g. /dev/sdb1,
			// then looks for sdb1 under /sys/class/block.
			File blockDir = new File("/sys/class/block", new File(new File(deviceName).getCanonicalPath()).getName());
			if (!blockDir.exists())
				return false;
			File sysDevice = blockDir.getCanonicalFile();
			// The canonical sysfs path follows the bus chain, so a USB-attached disk has a /usb
			// segment in it.
			if (sysDevice.getPath().contains("/usb"))
				return true;
			File removable = new File(sysDevice, "removable");
			if (!removable.exists())
				removable = new File(sysDevice.getParentFile(), "removable");	// a partition: ask its disk
			return removable.exists() && new String(Files.readAllBytes(removable.toPath())).trim().equals("1");
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public boolean isBootVolume()
	{
		return mountPoint.equals("/");
	}

	/**
	 * The freedesktop.org trash: ~/.local/share/Trash/files on the volume holding the user's home,
	 * &lt;mount point&gt;/.Trash-&lt;uid&gt;/files elsewhere.
	 */
	@Override
	public ClientFile getTrashDirectory(User user, boolean create) throws IOException
	{
		File trashDir;
		// Volume equality is by device and mount point, so this matches only the volume holding
		// the home directory.
		if (this.equals(SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(user.getHomeDirectory().getAbsolutePath())))
			trashDir = new File(user.getHomeDirectory(), ".local/share/Trash/files");
		else if (user instanceof LinuxUser)
			trashDir = new File(mountPoint, ".Trash-"+((LinuxUser)user).getUID()+"/files");
		else
			return null;
		// An existing directory is accepted; mkdirs failing on a missing one becomes an
		// IOException.
		if (create && !trashDir.isDirectory() && !trashDir.mkdirs())
			throw new IOException("Could not create trash directory "+trashDir);
		return getClientFile(trashDir.getAbsolutePath(), trashDir.getAbsolutePath());
	}

	/**
	 * Holds the mount point open, which makes umount fail with "target is busy".
	 */
	@Override
	public synchronized void inhibitDismount() throws IOException
	{
		// Only the first of nested calls opens the stream; later ones just count.
		if (inhibitCount == 0)
			inhibitStream = Files.newDirectoryStream(Paths.get(mountPoint));
		inhibitCount++;
	}

	@Override
	public synchronized void allowDismount() throws IOException
	{
		// Surplus calls at zero do nothing; the stream closes when the last inhibit is released.
		if (inhibitCount > 0 && --inhibitCount == 0)
		{
			inhibitStream.close();
			inhibitStream = null;
		}
	}

	@Override
	public boolean equals(Object checkObject)
	{
		if (!(checkObject instanceof LinuxVolume))
			return false;
		LinuxVolume checkVolume = (LinuxVolume)checkObject;
		return checkVolume.mountPoint.equals(mountPoint) && checkVolume.deviceName.equals(deviceName);
	}

	@Override
	public int hashCode()
	{
		// Uses the mount point alone, so equal volumes, which share it, share a hash.
		return mountPoint.hashCode();
	}
}
