package com.qualatia.util.macos.macosx.cddvd;

import com.qualatia.util.BitTwiddle;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;

import java.io.IOException;

public class MacOSXCDDVDBurnVolume extends MacOSXCDDVDBaseVolume
{
	private static final int kFileRoundoff = 2048;	// Data comes in 2kb pieces.		
	private long spaceUsed;
	private int numberOfFilesAndDirectories;
	public MacOSXCDDVDBurnVolume(MacOSXCDDVDWriter writer, int volumeNum)
	{
		this.volumeNum = volumeNum;
		this.writer = writer;
	}
	
	public int getVolumeNum()
	{
		return volumeNum;
	}
	
	public void createDirectory(FilePath directoryPath, ClientFileMetaData md) throws IOException
	{
		if (closed)
			throw new IOException("Volume has been closed");
		writer.createDirectory(this, directoryPath, (MacOSXFileMetaData)md);
		spaceUsed += 8192;	// Estimated space for a directory
		numberOfFilesAndDirectories ++;
	}
	
	public void createFile(FilePath cdParentDir, ClientFile sourceFile) throws IOException
	{
		createFile(cdParentDir, sourceFile, null);
	}
	public void createFile(FilePath cdParentDir, ClientFile sourceFile, ClientFileMetaData md) throws IOException
	{
		if (closed)
			throw new IOException("Volume has been closed");
		long fileSpace;
		// Without metadata the writer's three-argument createFile is used; otherwise the metadata
		// is passed through without a cast.
		if (md == null)
			writer.createFile(this, cdParentDir, (MacOSXClientFile)sourceFile);
		else
			writer.createFile(this, cdParentDir, (MacOSXClientFile)sourceFile, md);
		fileSpace = sourceFile.totalLength();
		// Rounds up to the next 2048-byte block, adding a whole block when the length is already a
		// multiple: 5000 becomes 6144 and 4096 becomes 6144; the directory-record allowance then
		// brings a 5000-byte file to 12288.
		fileSpace += (kFileRoundoff - (fileSpace % kFileRoundoff));	// Roundoff
		fileSpace += 6144;	// Add in directory record space
		spaceUsed += fileSpace;
		numberOfFilesAndDirectories ++;
	}

	@Override
	public void createSymbolicLink(FilePath cdParentDir, String name,
			FilePath linkToPath) throws IOException {
		if (closed)
			throw new IOException("Volume has been closed");
		long fileSpace;
		writer.createSymbolicLink(this, cdParentDir, name, linkToPath);
		// A symbolic link is therefore counted as 2048 plus 6144, or 8192 bytes, the same estimate
		// as a directory.
		fileSpace = kFileRoundoff;	// A symlink takes one block
		fileSpace += 6144;	// Add in directory record space
		spaceUsed += fileSpace;
		numberOfFilesAndDirectories ++;
	}

	public String getVolumeNumStr()
	{
		return BitTwiddle.toHexString(volumeNum, 8);
	}

	public long getSpaceUsed() {
		return spaceUsed;
	}

	public int getNumberOfFilesAndDirectories() {
		return numberOfFilesAndDirectories;
	}

	/**
	 * After this, every create method throws IOException, while the counters keep their last
	 * values.
	 */
	public void close() throws IOException
	{
		closed = true;
		writer.discardRecordableVolume(this);
	}

	protected void finalize() throws Throwable
	{
	    if (!closed)
	        close();
	}
}
