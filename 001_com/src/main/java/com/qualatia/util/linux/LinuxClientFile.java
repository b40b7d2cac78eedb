package com.qualatia.util.linux;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.Volume;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * A file on a Linux volume. A symbolic link is taken as itself, never as what it points to: it
 * exists even when dangling, is neither a file nor a directory, has length 0 and no forks, and its
 * metadata carries the target. Regular files have the one fork "data"; directories and other
 * types have none.
 */
public class LinuxClientFile extends ClientFile
{
	private static final long serialVersionUID = 8410437532733346082L;

	public LinuxClientFile(Volume volume, String basePath, String filePath, boolean isMountPoint)
	{
		super(volume, basePath, filePath, isMountPoint);
	}

	public LinuxClientFile(Volume volume, ClientFile parent, String name, boolean isMountPoint)
	{
		super(volume, parent, name, isMountPoint);
	}

	public boolean isSymbolicLink()
	{
		return Files.isSymbolicLink(toPath());
	}

	@Override
	public long length()
	{
		return isSymbolicLink() ? 0L : super.length();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return Files.getLastModifiedTime(toPath(), LinkOption.NOFOLLOW_LINKS).toMillis();
		}
		catch (IOException e)
		{
			return 0L;
		}
	}

	@Override
	public ClientFileMetaData getMetaData() throws IOException
	{
		return LinuxClientFileMetaData.readMetaData(toPath());
	}

	/**
	 * Takes owner, group, mode and the modify and access times from newMetaData, which must be a
	 * LinuxClientFileMetaData; a symbolic link's metadata turns this path into that link.
	 */
	@Override
	public void setMetaData(ClientFileMetaData newMetaData) throws IOException
	{
		if (!(newMetaData instanceof LinuxClientFileMetaData))
			throw new IOException("Cannot set " + newMetaData.getClass().getName() + " on " + getAbsolutePath());
		((LinuxClientFileMetaData)newMetaData).applyTo(toPath());
	}
}
