package com.qualatia.luwak;

import java.nio.charset.Charset;

/**
 * One directory entry as readdir returns it: a struct fuse_dirent (inode, offset of the next entry,
 * name length, type, name) padded to 8 bytes. The offset is the cookie the kernel hands back to
 * continue a listing after this entry.
 */
public class FUSEDirEntry
{
	/** Size of the fixed part of struct fuse_dirent. */
	public static final int kHeaderSize = 24;
	static Charset utf8 = Charset.forName("UTF-8");

	private long inodeNum;
	private long offset;
	private int type;
	private byte[] nameBytes;

	public FUSEDirEntry(long inodeNum, long offset, int type, byte[] nameBytes)
	{
		this.inodeNum = inodeNum;
		this.offset = offset;
		this.type = type;
		this.nameBytes = nameBytes;
	}

	public FUSEDirEntry(long inodeNum, long offset, int type, String name)
	{
		this(inodeNum, offset, type, name.getBytes(utf8));
	}

	public long getInodeNum()
	{
		return inodeNum;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public int getType()
	{
		return type;
	}

	public String getName()
	{
		return new String(nameBytes, utf8);
	}

	public byte[] getNameBytes()
	{
		return nameBytes;
	}

	/**
	 * Bytes the entry takes in a readdir reply, e.g. 32 for "." (24 + 1, rounded up to 8).
	 */
	public int getLength()
	{
		return (kHeaderSize + nameBytes.length + 7) & ~7;
	}
}
