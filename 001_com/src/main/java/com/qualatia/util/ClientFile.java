package com.qualatia.util;

import com.qualatia.util.exceptions.ForkNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A file on a local volume. ClientFiles are made by their Volume (or SystemInfo); children come
 * from the same volume. A file carries a base path: getBackupPartialPath is its path relative to
 * that base, and children inherit it.
 * <p>
 * The (User, ...) methods act for that user. Here they use the process's own rights (the daemon
 * runs as root), so they do the same as the plain methods; platforms that switch identity per call
 * override them.
 */
public abstract class ClientFile extends File implements FileLike
{
	private static final long serialVersionUID = -6296739245011745946L;
	public static final String kDataForkName = "data";

	protected Volume volume;
	protected FilePath base;
	protected boolean mountPoint;

	/**
	 * The file at filePath, backed up from basePath (null for none).
	 */
	protected ClientFile(Volume volume, String basePath, String filePath, boolean isMountPoint)
	{
		super(filePath);
		this.volume = volume;
		if (basePath != null)
			base = FilePath.getFilePath(basePath);
		mountPoint = isMountPoint;
	}

	protected ClientFile(Volume volume, ClientFile parent, String name, boolean isMountPoint)
	{
		super(parent, name);
		this.volume = volume;
		base = parent.base;
		mountPoint = isMountPoint;
	}

	public Volume getVolume()
	{
		return volume;
	}

	public FilePath getFilePath()
	{
		return FilePath.getFilePath(getAbsolutePath());
	}

	public FilePath getFilePath(User user)
	{
		return getFilePath();
	}

	public FilePath getBase()
	{
		return base;
	}

	public void setBase(FilePath newBase)
	{
		base = newBase;
	}

	public void setBase(ClientFile newBase)
	{
		base = newBase.getFilePath();
	}

	/**
	 * The path relative to the base; the whole path when no base is set or the file is outside it.
	 */
	public FilePath getBackupPartialPath()
	{
		FilePath filePath = getFilePath();
		if (base == null || !filePath.startsWith(base))
			return filePath;
		return filePath.getPathRelativeTo(base);
	}

	public FilePath getVolumeRelativePath()
	{
		return getFilePath().getPathRelativeTo(volume.getRoot().getFilePath());
	}

	/**
	 * True for the root of a volume and for directories another volume is mounted on.
	 */
	public boolean isMountPoint()
	{
		return mountPoint;
	}

	public boolean isMountPoint(User user)
	{
		return isMountPoint();
	}

	public ClientFile getChild(String name) throws IOException
	{
		return volume.getClientFile(this, name);
	}

	public ClientFile getChild(User user, String name) throws IOException
	{
		return getChild(name);
	}

	public ClientFile getChild(User user, FilePath childPath) throws IOException
	{
		return getChild(childPath);
	}

	/**
	 * The file at childPath below this one; the root component of an absolute path is skipped.
	 */
	public ClientFile getChild(FilePath childPath) throws IOException
	{
		return volume.getClientFile(this, childPath);
	}

	/**
	 * The parent directory, which lies on another volume when this is a mount point; null for "/".
	 */
	public ClientFile getParentClientFile() throws IOException
	{
		File parentFile = getParentFile();
		if (parentFile == null)
			return null;
		if (mountPoint)
			return SystemInfo.getSystemInfo().getClientFileForFile(parentFile);
		return volume.getClientFile(base != null ? base.getPath() : null, parentFile.getPath());
	}

	public ClientFile [] listClientFiles()
	{
		return listClientFiles(null);
	}

	/**
	 * Null if this is not a readable directory or a child cannot be made, like File.listFiles.
	 */
	public ClientFile [] listClientFiles(FilenameFilter filter)
	{
		String [] names = list(filter);
		if (names == null)
			return null;
		ClientFile [] children = new ClientFile[names.length];
		try
		{
			for (int curChildNum = 0; curChildNum < names.length; curChildNum++)
				children[curChildNum] = getChild(names[curChildNum]);
		}
		catch (IOException e)
		{
			Logger.getLogger(ClientFile.class).error(new ErrorLogMessage("Could not list {0}", getAbsolutePath()), e);
			return null;
		}
		return children;
	}

	/**
	 * @throws IOException if this is not a readable directory
	 */
	public String [] list(FileLikeFilenameFilter filter) throws IOException
	{
		String [] names = list();
		if (names == null)
			throw new IOException("Cannot list " + getAbsolutePath());
		if (filter == null)
			return names;
		ArrayList<String> acceptedNames = new ArrayList<String>();
		for (String curName : names)
		{
			if (filter.accept(this, curName))
				acceptedNames.add(curName);
		}
		return acceptedNames.toArray(new String[acceptedNames.size()]);
	}

	public String [] list(User user)
	{
		return list();
	}

	public String [] list(User user, FilenameFilter filter)
	{
		return list(filter);
	}

	/**
	 * A symbolic link is taken as itself, never as what it points to: it exists even when dangling
	 * and is neither a file nor a directory.
	 */
	@Override
	public boolean exists()
	{
		return Files.exists(toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	@Override
	public boolean isDirectory()
	{
		return Files.isDirectory(toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	@Override
	public boolean isFile()
	{
		return Files.isRegularFile(toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	public boolean exists(User user)
	{
		return exists();
	}

	public boolean isDirectory(User user)
	{
		return isDirectory();
	}

	public boolean isFile(User user)
	{
		return isFile();
	}

	public boolean delete(User user)
	{
		return delete();
	}

	public boolean mkdir(User user)
	{
		return mkdir();
	}

	public boolean mkdirs(User user)
	{
		return mkdirs();
	}

	public boolean renameTo(User user, ClientFile dest)
	{
		return renameTo(dest);
	}

	/**
	 * Length of all forks together.
	 */
	public long totalLength()
	{
		return length();
	}

	@Override
	public int getNumForks()
	{
		return getForkNames().length;
	}

	/**
	 * "data" for a regular file and for a path where nothing is yet (so that it can be written);
	 * none for anything else.
	 */
	@Override
	public String [] getForkNames()
	{
		if (isFile() || !exists())
			return new String[]{kDataForkName};
		return new String[0];
	}

	/**
	 * The file the fork is read from and written to: this file itself for "data".
	 */
	protected File getForkFile(String forkName) throws ForkNotFoundException
	{
		if (!forkName.equals(kDataForkName) || (exists() && !isFile()))
			throw new ForkNotFoundException(forkName + " of " + getAbsolutePath());
		return this;
	}

	@Override
	public InputStream getForkInputStream(String forkName) throws ForkNotFoundException
	{
		try
		{
			return new FileInputStream(getForkFile(forkName));
		}
		catch (FileNotFoundException e)
		{
			throw (ForkNotFoundException)new ForkNotFoundException(e.getMessage()).initCause(e);
		}
	}

	/**
	 * noCache asks to keep the contents out of the system's cache; they are read through it here.
	 */
	@Override
	public InputStream getForkInputStream(String forkName, boolean noCache) throws ForkNotFoundException
	{
		return getForkInputStream(forkName);
	}

	/**
	 * Creates or truncates the fork. A fork kept apart from the file itself can only be written
	 * once the file exists, so the file is created first if need be.
	 */
	@Override
	public OutputStream getForkOutputStream(String forkName) throws ForkNotFoundException
	{
		File forkFile = getForkFile(forkName);
		try
		{
			if (forkFile != this && !exists())
				createNewFile();
			return new FileOutputStream(forkFile);
		}
		catch (IOException e)
		{
			throw (ForkNotFoundException)new ForkNotFoundException(e.getMessage()).initCause(e);
		}
	}

	@Override
	public OutputStream getForkOutputStream(String forkName, boolean noCache) throws ForkNotFoundException
	{
		return getForkOutputStream(forkName);
	}

	public ClientFileMetaData getMetaData(User user) throws IOException
	{
		return getMetaData();
	}

	/**
	 * Applies the metadata to the file. Attributes this platform cannot set are left alone.
	 */
	public abstract void setMetaData(ClientFileMetaData newMetaData) throws IOException;

	public void setMetaData(User user, ClientFileMetaData newMetaData) throws IOException
	{
		setMetaData(newMetaData);
	}
}
