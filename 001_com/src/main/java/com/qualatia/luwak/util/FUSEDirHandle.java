package com.qualatia.luwak.util;

import com.qualatia.luwak.inode.DirectoryEntryBuffer;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;

/**
 * An open directory, known to the kernel by its handle number, listed by readdir from an offset
 * (0, or the offset of the last entry already returned).
 */
public abstract class FUSEDirHandle
{
	private final long handleNum;

	public FUSEDirHandle(long handleNum)
	{
		this.handleNum = handleNum;
	}

	public long getHandleNum()
	{
		return handleNum;
	}

	/**
	 * readFlags and flags are the read_flags and flags of the kernel's request.
	 */
	public abstract DirectoryEntryBuffer readdir(FUSEReqInfo reqInfo, long offset, int size, int readFlags, int flags)
		throws InodeException;
}
