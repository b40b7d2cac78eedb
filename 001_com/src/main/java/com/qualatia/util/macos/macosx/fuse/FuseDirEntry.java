package com.qualatia.util.macos.macosx.fuse;

/**
 * Java wrapper for struct fuse_dirent.  Contains properties for the elements from struct fuse_dirent that are needed by the driver
 *
 */
public class FuseDirEntry
{
	private long inodeNum;
	private long nextOffset;
	private byte fileType;
	private String fileName;
	
	/**
	 * All fields are fixed here. The class has no setters, so an entry cannot change after
	 * construction.
	 */
	public FuseDirEntry(long inodeNum, long nextOffset, byte fileType, String fileName)
	{
		this.inodeNum = inodeNum;
		this.nextOffset = nextOffset;
		this.fileType = fileType;
		this.fileName = fileName;
	}
	
	public long getInodeNum()
	{
		return inodeNum;
	}
	
	public long getNextOffset()
	{
		return nextOffset;
	}
	
	public byte getFileType()
	{
		return fileType;
	}
	
	public String getFileName()
	{
		return fileName;
	}
}
