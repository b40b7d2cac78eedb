package com.qualatia.util;

import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Something that looks like a file: a local ClientFile, or an item of a backup or restore tree.
 * Contents are reached through named forks; "data" is the ordinary contents.
 */
public interface FileLike
{
	public String getName();
	public String getAbsolutePath();
	public FilePath getFilePath();
	public boolean exists();
	public boolean isDirectory();
	public boolean isFile();
	public boolean isMountPoint();
	public long lastModified();
	public long length();
	/**
	 * Length of all forks together.
	 */
	public long totalLength();
	public FileLike getChild(String name) throws IOException;
	public String [] list() throws IOException;
	public String [] list(FileLikeFilenameFilter filter) throws IOException;
	public ClientFileMetaData getMetaData() throws IOException;
	public int getNumForks();
	public String [] getForkNames();
	public InputStream getForkInputStream(String forkName) throws ForkNotFoundException;
	public InputStream getForkInputStream(String forkName, boolean noCache) throws ForkNotFoundException;
	public OutputStream getForkOutputStream(String forkName) throws ForkNotFoundException;
	public OutputStream getForkOutputStream(String forkName, boolean noCache) throws ForkNotFoundException;
}
