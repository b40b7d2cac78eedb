package com.qualatia.util;

import java.io.IOException;
import java.io.Serializable;

/**
 * A mounted file system. The members for Windows snapshots, partitions and boot preparation are
 * unsupported unless a platform's volume provides them.
 */
public abstract class Volume implements Serializable
{
	private static final long serialVersionUID = -2815390327442616290L;

	/**
	 * What a platform needs to make a volume bootable.
	 */
	public interface BootInfo extends Serializable
	{
		public BootInfo retargetBootInfo(Volume destVolume, String destSysDriveLetter);
	}

	public abstract ClientFile getRoot();

	/**
	 * The file fileName (one name or a relative path) inside parent.
	 */
	public abstract ClientFile getClientFile(ClientFile parent, String fileName) throws IOException;

	/**
	 * The file at the absolute filePath; its backup paths are taken relative to basePath.
	 */
	public abstract ClientFile getClientFile(String basePath, String filePath) throws IOException;

	public ClientFile getClientFile(ClientFile parent, FilePath relativePath) throws IOException
	{
		return getClientFile(parent, stripRoot(relativePath.getPath()));
	}

	/**
	 * The file at path, taken relative to the root of this volume.
	 */
	public ClientFile getRelativeClientFile(String path) throws IOException
	{
		return getClientFile(getRoot(), stripRoot(path));
	}

	private static String stripRoot(String path)
	{
		while (path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	public abstract String getVolumeName();
	public abstract String getDeviceName();
	public abstract String getFsType();

	public long freeSpace()
	{
		return getRoot().getUsableSpace();
	}

	public long totalSpace()
	{
		return getRoot().getTotalSpace();
	}

	public abstract boolean isOnline();
	public abstract boolean isRemote();
	public abstract boolean isExternal();
	public abstract boolean isBootVolume();

	public boolean isInVolume(ClientFile checkFile)
	{
		return equals(checkFile.getVolume());
	}

	/**
	 * Where files removed from this volume on behalf of user go; null if the volume has none.
	 */
	public abstract ClientFile getTrashDirectory(User user, boolean create) throws IOException;

	public ClientFile getTrashDirectory(User user) throws IOException
	{
		return getTrashDirectory(user, false);
	}

	/**
	 * Keeps the volume from being unmounted until the matching allowDismount().
	 */
	public abstract void inhibitDismount() throws IOException;
	public abstract void allowDismount() throws IOException;

	/**
	 * Makes the file system honour ownership and permissions (volumes mounted with ownership
	 * ignored).
	 */
	public void enablePermissions()
	{
	}

	public boolean isBootable()
	{
		return false;
	}

	public BootInfo getBootInfo()
	{
		throw new UnsupportedOperationException("No boot information for "+getVolumeName());
	}

	public void makeBootable(BootInfo bootInfo, String sysDriveLetter)
	{
		throw new UnsupportedOperationException("Cannot make "+getVolumeName()+" bootable");
	}

	public String getLastUnusedDrive()
	{
		throw new UnsupportedOperationException("No drive letters");
	}

	public void tackSnapshotImage(String driveLetter)
	{
		throw new UnsupportedOperationException("No snapshots of "+getVolumeName());
	}

	public void closeSnapshotImage() throws IOException
	{
	}

	public void createPartitions(String destDriveLetter, String destSysDriveLetter)
	{
		throw new UnsupportedOperationException("Cannot partition "+getVolumeName());
	}

	/**
	 * Releases what tackSnapshotImage/createPartitions left behind.
	 */
	public void Cleanup() throws IOException
	{
	}

	@Override
	public String toString()
	{
		return getVolumeName();
	}
}
