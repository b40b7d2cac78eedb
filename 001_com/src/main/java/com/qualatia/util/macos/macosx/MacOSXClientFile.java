package com.qualatia.util.macos.macosx;

import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.File;
import java.io.IOException;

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

	@Override
	protected File getForkFile(String forkName) throws ForkNotFoundException
	{
		if (forkName.equals(kResourceForkName) && (!exists() || isFile()))
			return new File(getPath() + kResourceForkPath);
		return super.getForkFile(forkName);
	}
}
