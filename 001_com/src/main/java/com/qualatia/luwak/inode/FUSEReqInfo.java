package com.qualatia.luwak.inode;

/**
 * Who sent a request: the caller's uid, gid and pid from the request header, and the request's
 * unique number.
 */
public class FUSEReqInfo
{
	private final long unique;
	private final int uid;
	private final int gid;
	private final int pid;

	public FUSEReqInfo(long unique, int uid, int gid, int pid)
	{
		this.unique = unique;
		this.uid = uid;
		this.gid = gid;
		this.pid = pid;
	}

	public long getUnique()
	{
		return unique;
	}

	public int getUID()
	{
		return uid;
	}

	public int getGID()
	{
		return gid;
	}

	public int getPID()
	{
		return pid;
	}
}
