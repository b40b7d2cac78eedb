/*
 * Volume that stands for an image file rather than a file tree: adding files or directories throws
 * IllegalArgumentException, and file count and space used report zero. The constructor sets the
 * volume number and writer fields held by the base class.
 */
package com.qualatia.util.macos.macosx.cddvd;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;

/**
 * Class for writing a CDDVD volume as an image file
 *
 */
public class MacOSXCDDVDImageBurnVolume extends
		MacOSXCDDVDBaseVolume {

	boolean closed;

	public MacOSXCDDVDImageBurnVolume(MacOSXCDDVDWriter writer, int volumeNum)
	{
		this.volumeNum = volumeNum;
		this.writer = writer;
	}

	/**
	 * The exception is unchecked, so callers that catch only the declared IOException will not
	 * catch it.
	 */
	@Override
	public void createDirectory(FilePath directoryPath, ClientFileMetaData md)
	throws IOException {
		throw new IllegalArgumentException("Cannot create directories on an image volume");
	}

	@Override
	public void createFile(FilePath cdParentDir, ClientFile sourceFile)
	throws IOException {
		throw new IllegalArgumentException("Cannot create files on an image volume");
	}

	@Override
	public void createFile(FilePath cdParentDir, ClientFile sourceFile,
			ClientFileMetaData md) throws IOException {
		throw new IllegalArgumentException("Cannot create files on an image volume");
	}

	@Override
	public int getNumberOfFilesAndDirectories() {
		return 0;
	}
	
	@Override
	public long getSpaceUsed() {
		return 0;
	}
}
