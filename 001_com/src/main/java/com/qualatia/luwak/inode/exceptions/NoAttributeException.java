/*
 * Fixes the error number to ENOATTR, letting a missing extended attribute be caught by type.
 */
package com.qualatia.luwak.inode.exceptions;

import com.qualatia.luwak.OSErrorCodes;

/**
 * No such extended attribute (ENOATTR).
 */
public class NoAttributeException extends InodeException
{
	private static final long serialVersionUID = 1L;

	public NoAttributeException()
	{
		super(OSErrorCodes.ENOATTR);
	}
}
