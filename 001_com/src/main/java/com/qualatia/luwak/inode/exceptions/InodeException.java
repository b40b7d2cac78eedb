/*
 * Carries the errno a failed request answers with; exceptionForErrorNum picks the matching
 * subclass for a number.
 */
package com.qualatia.luwak.inode.exceptions;

import com.qualatia.luwak.OSErrorCodes;

/**
 * A file-system request failed; the error number is what the kernel is answered with.
 */
public class InodeException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final int errorNum;

	public InodeException(int errorNum)
	{
		super("errno " + errorNum);
		this.errorNum = errorNum;
	}

	public int getErrorNum()
	{
		return errorNum;
	}

	/**
	 * ENOENT, EACCES, EIO and ENOATTR become their own subclasses so callers can catch them by
	 * type; any other number gives a plain InodeException.
	 */
	public static InodeException exceptionForErrorNum(int errorNum)
	{
		if (errorNum == OSErrorCodes.ENOENT)
			return new NoEntryException();
		if (errorNum == OSErrorCodes.EACCES)
			return new PermissionException();
		if (errorNum == OSErrorCodes.EIO)
			return new InodeIOException();
		if (errorNum == OSErrorCodes.ENOATTR)
			return new NoAttributeException();
		return new InodeException(errorNum);
	}
}
