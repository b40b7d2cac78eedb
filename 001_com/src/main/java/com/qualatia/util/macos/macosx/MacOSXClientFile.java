package com.qualatia.util.macos.macosx;

import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/**
 * A file on a Mac OS X volume. A symbolic link is taken as itself, never as what it points to.
 * Regular files have two forks, "data" and "rsrc"; the resource fork is reached through the
 * file's "..namedfork/rsrc" path.
 */
public abstract class MacOSXClientFile extends ClientFile
{
	private static final long serialVersionUID = -2231708633322581937L;
	public static final String kResourceForkName = "rsrc";
	private static final String kResourceForkPath = "/..namedfork/rsrc";

	protected MacOSXClientFile(Volume volume, String basePath, String filePath, boolean isMountPoint)
	{
		super(volume, basePath, filePath, isMountPoint);
	}

	protected MacOSXClientFile(Volume volume, ClientFile parent, String name, boolean isMountPoint)
	{
		super(volume, parent, name, isMountPoint);
	}

	@Override
	public abstract MacOSXFileMetaData getMetaData() throws IOException;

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

	/**
	 * The resource fork length; 0 when there is none.
	 */
	public long resourceLength()
	{
		return isFile() ? new File(getPath() + kResourceForkPath).length() : 0L;
	}

	@Override
	public long totalLength()
	{
		return length() + resourceLength();
	}

	@Override
	public int getNumForks()
	{
		return getForkNames().length;
	}

	/**
	 * Both forks for a regular file and for a path where nothing is yet; none for anything else.
	 */
	@Override
	public String [] getForkNames()
	{
		if (isFile() || !exists())
			return new String[]{kDataForkName, kResourceForkName};
		return new String[0];
	}

	private File forkFile(String forkName) throws ForkNotFoundException
	{
		if (exists() && !isFile())
			throw new ForkNotFoundException(forkName + " of " + getAbsolutePath());
		if (forkName.equals(kDataForkName))
			return this;
		if (forkName.equals(kResourceForkName))
			return new File(getPath() + kResourceForkPath);
		throw new ForkNotFoundException(forkName + " of " + getAbsolutePath());
	}

	@Override
	public InputStream getForkInputStream(String forkName) throws ForkNotFoundException
	{
		try
		{
			return new FileInputStream(forkFile(forkName));
		}
		catch (FileNotFoundException e)
		{
			throw (ForkNotFoundException)new ForkNotFoundException(e.getMessage()).initCause(e);
		}
	}

	@Override
	public InputStream getForkInputStream(String forkName, boolean noCache) throws ForkNotFoundException
	{
		return getForkInputStream(forkName);
	}

	/**
	 * Creates or truncates the fork. The resource fork can only be written once the file exists,
	 * so the file is created first if need be.
	 */
	@Override
	public OutputStream getForkOutputStream(String forkName) throws ForkNotFoundException
	{
		File forkFile = forkFile(forkName);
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
}
