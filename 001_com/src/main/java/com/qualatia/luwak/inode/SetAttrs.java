/*
 * Holds the values exactly as given; a receiver should read a field only after checking its bit
 * with isSet.
 */
package com.qualatia.luwak.inode;

import com.qualatia.util.unix.UnixDate;

/**
 * A setattr request: the attributes to change, each present only if its FATTR_* bit is in valid.
 */
public class SetAttrs
{
	public static final int FATTR_MODE = 1 << 0;
	public static final int FATTR_UID = 1 << 1;
	public static final int FATTR_GID = 1 << 2;
	public static final int FATTR_SIZE = 1 << 3;
	public static final int FATTR_ATIME = 1 << 4;
	public static final int FATTR_MTIME = 1 << 5;
	public static final int FATTR_FH = 1 << 6;

	private final int valid;
	private final int mode;
	private final int uid;
	private final int gid;
	private final long size;
	private final UnixDate aTime;
	private final UnixDate mTime;
	private final long fileHandle;

	public SetAttrs(int valid, int mode, int uid, int gid, long size, UnixDate aTime, UnixDate mTime, long fileHandle)
	{
		this.valid = valid;
		this.mode = mode;
		this.uid = uid;
		this.gid = gid;
		this.size = size;
		this.aTime = aTime;
		this.mTime = mTime;
		this.fileHandle = fileHandle;
	}

	/**
	 * True when any bit of attrBit is in valid. Example: valid = FATTR_MODE | FATTR_SIZE = 9, so
	 * isSet(FATTR_SIZE) gives 9 & 8 = 8, true, and isSet(FATTR_UID) gives 9 & 2 = 0, false.
	 */
	public boolean isSet(int attrBit)
	{
		return (valid & attrBit) != 0;
	}

	public int getValid()
	{
		return valid;
	}

	public int getMode()
	{
		return mode;
	}

	public int getUID()
	{
		return uid;
	}

	public int getGID()
	{
		return gid;
	}

	public long getSize()
	{
		return size;
	}

	public UnixDate getATime()
	{
		return aTime;
	}

	public UnixDate getMTime()
	{
		return mTime;
	}

	public long getFileHandle()
	{
		return fileHandle;
	}
}
