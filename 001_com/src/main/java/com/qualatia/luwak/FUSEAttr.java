/*
 * Carries one inode's attributes between the inode adapter and the FUSE loop. LuwakMain.putAttr
 * writes the fields out in struct fuse_attr order. Every field except blockSize and the three
 * times starts at zero.
 */
package com.qualatia.luwak;

import com.qualatia.util.unix.UnixDate;

/**
 * The attributes of an inode as the kernel asks for them (getattr, lookup): the fields of struct
 * stat that FUSE carries.
 */
public class FUSEAttr
{
	/**
	 * putEntry writes the inode object's own number in place of this field, while putAttrOut uses
	 * this field, so the two replies can differ if they disagree.
	 */
	private long inode;
	private int mode;
	private long nLink;
	private int uid;
	private int gid;
	private int rDev;
	private long size;
	private long blocks;
	/**
	 * The default reported when an adapter never sets a block size.
	 */
	private int blockSize = 512;
	/**
	 * The times start at the epoch instead of null, so putAttr can read their seconds without a
	 * null check.
	 */
	private UnixDate aTime = new UnixDate(0);
	private UnixDate mTime = new UnixDate(0);
	private UnixDate cTime = new UnixDate(0);

	public long getInode()
	{
		return inode;
	}

	public void setInode(long inode)
	{
		this.inode = inode;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * putAttr narrows this to int when writing the reply.
	 */
	public long getNLink()
	{
		return nLink;
	}

	public void setNLink(long nLink)
	{
		this.nLink = nLink;
	}

	public int getUID()
	{
		return uid;
	}

	public void setUID(int uid)
	{
		this.uid = uid;
	}

	public int getGID()
	{
		return gid;
	}

	public void setGID(int gid)
	{
		this.gid = gid;
	}

	public int getRDev()
	{
		return rDev;
	}

	public void setRDev(int rDev)
	{
		this.rDev = rDev;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getBlocks()
	{
		return blocks;
	}

	public void setBlocks(long blocks)
	{
		this.blocks = blocks;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public UnixDate getATime()
	{
		return aTime;
	}

	public void setATime(UnixDate aTime)
	{
		this.aTime = aTime;
	}

	public UnixDate getMTime()
	{
		return mTime;
	}

	public void setMTime(UnixDate mTime)
	{
		this.mTime = mTime;
	}

	public UnixDate getCTime()
	{
		return cTime;
	}

	public void setCTime(UnixDate cTime)
	{
		this.cTime = cTime;
	}

	public boolean isDirectory()
	{
		// Masks the file-type bits (S_IFMT) and compares them with the directory type. For
		// example, mode 040755 gives 040000 and answers true, while 0100644 answers false.
		return (mode & 0170000) == 0040000;
	}
}
