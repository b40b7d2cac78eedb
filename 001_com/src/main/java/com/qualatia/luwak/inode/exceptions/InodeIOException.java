/*
 * Fixes the error number to EIO, so callers can catch this case by type.
 */
package com.qualatia.luwak.inode.exceptions;

import com.qualatia.luwak.OSErrorCodes;

/**
 * Input/output error (EIO).
 */
public class InodeIOException extends InodeException
{
	private static final long serialVersionUID = 1L;

	public InodeIOException()
	{
		super(OSErrorCodes.EIO);
	}
}
