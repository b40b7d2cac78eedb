package com.qualatia.luwak.util;

import com.qualatia.luwak.OSErrorCodes;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;

/**
 * An open file, known to the kernel by its handle number. Reads and writes on the handle come
 * here; a handle that is not open for one of them answers EBADF.
 */
public class FUSEFileHandle
{
	private final long handleNum;

	public FUSEFileHandle(long handleNum)
	{
		this.handleNum = handleNum;
	}

	public long getHandleNum()
	{
		return handleNum;
	}

	/**
	 * Up to size bytes from offset; fewer (or none) at the end of the file.
	 */
	public byte[] read(FUSEReqInfo reqInfo, long offset, int size) throws InodeException
	{
		throw new InodeException(OSErrorCodes.EBADF);
	}

	/**
	 * Returns the number of bytes written.
	 */
	public int write(FUSEReqInfo reqInfo, long offset, byte[] data) throws InodeException
	{
		throw new InodeException(OSErrorCodes.EBADF);
	}

	/**
	 * The kernel is done with the handle; frees what it holds.
	 */
	public void release() throws InodeException
	{
	}
}
