package com.qualatia.luwak.inode.exceptions;

import com.qualatia.luwak.OSErrorCodes;

/**
 * No such file or directory (ENOENT).
 */
public class NoEntryException extends InodeException
{
	private static final long serialVersionUID = 1L;

	public NoEntryException()
	{
		super(OSErrorCodes.ENOENT);
	}
}
