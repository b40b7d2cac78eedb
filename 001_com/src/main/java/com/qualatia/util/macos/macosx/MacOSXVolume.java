package com.qualatia.util.macos.macosx;

import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.linux.LinuxUser;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXNativeFileRoutines;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;

/**
 * A mounted Mac OS X volume. Its identity (name, device, mount point, type) is kept and
 * serialized; the live state (the core) is not, and loadCore finds it again through the volume
 * manager once the volume is mounted.
 */
public abstract class MacOSXVolume extends com.qualatia.util.Volume
{
	private static final long serialVersionUID = 8741905963217003581L;

	protected transient MacOSXVolumeCore core;
	protected transient Logger logger;
	protected transient MacOSXNativeFileRoutines nativeFileUtil;
	private transient DirectoryStream<Path> dismountInhibitor;
	protected int volumeDevID;
	protected String volumeName;
	protected String deviceName;
	protected String fsType;
	protected String mountPoint;
	protected int mountFlags;
	protected MacOSXClientFile volumeRoot;

	protected MacOSXVolume()
	{
	}

	/**
	 * Takes the identity from the core, if there is one, and makes the root.
	 */
	protected void doInit() throws IOException
	{
		logger = Logger.getLogger(getClass());
		nativeFileUtil = new MacOSXNativeFileRoutines();
		if (core != null)
		{
			volumeDevID = core.volumeInfo.get_f_fsid();
			volumeName = core.volumeName;
			deviceName = core.volumeInfo.get_f_mntfromname();
			fsType = core.volumeInfo.get_f_fstypename();
			mountPoint = core.volumeInfo.get_f_mntonname();
			mountFlags = core.volumeInfo.get_f_flags();
		}
		if (mountPoint != null)
			volumeRoot = makeVolumeRoot(mountPoint);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		doInit();
	}

	protected abstract MacOSXClientFile makeVolumeRoot(String volumePath);

	/**
	 * Objects (files and directories) on the volume; 0 if unknown.
	 */
	public abstract long filesInUse();

	/**
	 * Finds the live core again if this volume was deserialized or unmounted since; core stays
	 * null while the volume is not mounted.
	 */
	protected void loadCore()
	{
		if (core != null && core.online)
			return;
		MacOSXVolumeCore newCore = ((MacOSXVolumeManager)SystemInfo.getSystemInfo().getVolumeManager()).findCore(deviceName, volumeName);
		if (newCore != null)
			core = newCore;
	}

	@Override
	public ClientFile getRoot()
	{
		return volumeRoot;
	}

	@Override
	public String getVolumeName()
	{
		return volumeName;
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
		loadCore();
		return core != null && core.online;
	}

	public boolean isReadOnly()
	{
		return (mountFlags & MacOSXVolumeCore.MNT_RDONLY) != 0;
	}

	@Override
	public boolean isRemote()
	{
		return (mountFlags & MacOSXVolumeCore.MNT_LOCAL) == 0;
	}

	@Override
	public boolean isExternal()
	{
		return !isRemote() && !isBootVolume() && ((mountFlags & MacOSXVolumeCore.MNT_REMOVABLE) != 0 || mountPoint.startsWith("/Volumes/"));
	}

	@Override
	public boolean isBootVolume()
	{
		return "/".equals(mountPoint);
	}

	/**
	 * ~/.Trash on the boot volume, .Trashes/<uid> at the root of any other.
	 */
	@Override
	public ClientFile getTrashDirectory(User user, boolean create) throws IOException
	{
		ClientFile trashDir;
		if (isBootVolume())
			trashDir = SystemInfo.getSystemInfo().getClientFileForFile(new File(user.getHomeDirectory(), ".Trash"));
		else
		{
			ClientFile trashesDir = volumeRoot.getChild(".Trashes");
			if (create && !trashesDir.exists())
				trashesDir.mkdir();
			trashDir = trashesDir.getChild(user instanceof LinuxUser ? Integer.toString(((LinuxUser)user).getUID()) : user.getUserName());
		}
		if (create && !trashDir.exists() && !trashDir.mkdir())
			throw new IOException("Could not create "+trashDir.getAbsolutePath());
		return trashDir;
	}

	/**
	 * An open directory on the volume keeps it from being unmounted (without force).
	 */
	@Override
	public synchronized void inhibitDismount() throws IOException
	{
		if (dismountInhibitor == null)
			dismountInhibitor = Files.newDirectoryStream(new File(mountPoint).toPath());
	}

	@Override
	public synchronized void allowDismount() throws IOException
	{
		if (dismountInhibitor != null)
		{
			dismountInhibitor.close();
			dismountInhibitor = null;
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof MacOSXVolume))
			return false;
		MacOSXVolume other = (MacOSXVolume)obj;
		return String.valueOf(deviceName).equals(String.valueOf(other.deviceName)) && String.valueOf(mountPoint).equals(String.valueOf(other.mountPoint));
	}

	@Override
	public int hashCode()
	{
		return String.valueOf(mountPoint).hashCode();
	}
}
