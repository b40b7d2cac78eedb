package com.qualatia.util.discburning;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;

/**
 * A volume being assembled for burning. Paths are relative to the root of the disc.
 */
public interface BurnVolume
{
	public void createDirectory(FilePath directoryPath, ClientFileMetaData md) throws IOException;
	public void createFile(FilePath parentDir, ClientFile sourceFile) throws IOException;
	public void createFile(FilePath parentDir, ClientFile sourceFile, ClientFileMetaData md) throws IOException;
	/**
	 * Volumes that can't hold symbolic links (disc images) keep this refusal.
	 */
	public default void createSymbolicLink(FilePath parentDir, String name, FilePath linkToPath) throws IOException
	{
		throw new IOException("This volume cannot hold symbolic links");
	}
	public long getSpaceUsed();
	public int getNumberOfFilesAndDirectories();
	public void close() throws IOException;
}
