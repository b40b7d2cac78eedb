package com.qualatia.util;

import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A file ready to be copied: its ClientFile, the path it is known by in the backup and the
 * metadata read when the package was made. The contents are read from the file when asked for;
 * the metadata stays as it was read.
 */
public class FilePackage implements FileLike, Serializable
{
	private static final long serialVersionUID = 3934707342683419622L;
	private FilePath filePath;
	private ClientFile file;
	private ClientFileMetaData metaData;

	protected FilePackage(FilePath filePath, ClientFile file, ClientFileMetaData metaData)
	{
		this.filePath = filePath;
		this.file = file;
		this.metaData = metaData;
	}

	public static FilePackage getFilePackage(FilePath filePath, ClientFile file) throws ForkNotFoundException, IOException
	{
		return new FilePackage(filePath, file, file.getMetaData());
	}

	/**
	 * Reads the metadata as user. createMetadata asks for the extra security metadata some
	 * platforms keep apart; Linux metadata always holds all of it.
	 */
	public static FilePackage getFilePackage(User user, FilePath filePath, ClientFile file, boolean createMetadata)
			throws ForkNotFoundException, IOException
	{
		return new FilePackage(filePath, file, file.getMetaData(user));
	}

	@Override
	public FilePath getFilePath()
	{
		return filePath;
	}

	@Override
	public ClientFileMetaData getMetaData()
	{
		return metaData;
	}

	public ClientFile getClientFile()
	{
		return file;
	}

	@Override
	public String getName()
	{
		return filePath.getName();
	}

	@Override
	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public boolean isDirectory()
	{
		return metaData.isDirectory();
	}

	@Override
	public boolean isFile()
	{
		return metaData.getFileType() == ClientFileMetaData.kTypeFile;
	}

	@Override
	public boolean isMountPoint()
	{
		return file.isMountPoint();
	}

	@Override
	public long lastModified()
	{
		return metaData.getModifyTime().getTime();
	}

	@Override
	public long length()
	{
		return metaData.getDataLength();
	}

	@Override
	public long totalLength()
	{
		return metaData.getFileLength();
	}

	@Override
	public FileLike getChild(String name) throws IOException
	{
		return file.getChild(name);
	}

	@Override
	public String [] list() throws IOException
	{
		return file.list();
	}

	@Override
	public String [] list(FileLikeFilenameFilter filter) throws IOException
	{
		return file.list(filter);
	}

	@Override
	public int getNumForks()
	{
		return file.getNumForks();
	}

	@Override
	public String [] getForkNames()
	{
		return file.getForkNames();
	}

	@Override
	public InputStream getForkInputStream(String forkName) throws ForkNotFoundException
	{
		return file.getForkInputStream(forkName);
	}

	@Override
	public InputStream getForkInputStream(String forkName, boolean noCache) throws ForkNotFoundException
	{
		return file.getForkInputStream(forkName, noCache);
	}

	@Override
	public OutputStream getForkOutputStream(String forkName) throws ForkNotFoundException
	{
		return file.getForkOutputStream(forkName);
	}

	@Override
	public OutputStream getForkOutputStream(String forkName, boolean noCache) throws ForkNotFoundException
	{
		return file.getForkOutputStream(forkName, noCache);
	}

	@Override
	public String toString()
	{
		return filePath.toString();
	}
}
