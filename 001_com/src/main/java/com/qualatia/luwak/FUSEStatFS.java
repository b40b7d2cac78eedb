/*
 * Holds the answer to a statfs request. LuwakMain writes the fields in the order blocks, bFree,
 * bAvail, files, fFree, then bSize, nameLen, frSize. It adds zero padding after them, so the
 * setters alone decide the reply. Any field that is never set is reported as 0.
 */
package com.qualatia.luwak;

/**
 * The file-system statistics answered to statfs (struct fuse_kstatfs).
 */
public class FUSEStatFS
{
	/**
	 * Counted in units of frSize in struct fuse_kstatfs; the code here does no conversion.
	 */
	private long blocks;
	private long bFree;
	private long bAvail;
	private long files;
	private long fFree;
	private int bSize;
	private int nameLen;
	private int frSize;

	public long getBlocks()
	{
		return blocks;
	}

	public void setBlocks(long blocks)
	{
		this.blocks = blocks;
	}

	public long getBFree()
	{
		return bFree;
	}

	public void setBFree(long bFree)
	{
		this.bFree = bFree;
	}

	public long getBAvail()
	{
		return bAvail;
	}

	public void setBAvail(long bAvail)
	{
		this.bAvail = bAvail;
	}

	public long getFiles()
	{
		return files;
	}

	public void setFiles(long files)
	{
		this.files = files;
	}

	public long getFFree()
	{
		return fFree;
	}

	public void setFFree(long fFree)
	{
		this.fFree = fFree;
	}

	public int getBSize()
	{
		return bSize;
	}

	public void setBSize(int bSize)
	{
		this.bSize = bSize;
	}

	public int getNameLen()
	{
		return nameLen;
	}

	public void setNameLen(int nameLen)
	{
		this.nameLen = nameLen;
	}

	public int getFRSize()
	{
		return frSize;
	}

	public void setFRSize(int frSize)
	{
		this.frSize = frSize;
	}
}
