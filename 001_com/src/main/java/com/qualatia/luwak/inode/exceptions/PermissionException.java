/*
 * Fixes the error number to EACCES, letting a refused access be caught by type.
 */
package com.qualatia.luwak.inode.exceptions;

import com.qualatia.luwak.OSErrorCodes;

/**
 * Permission denied (EACCES).
 */
public class PermissionException extends InodeException
{
	private static final long serialVersionUID = 1L;

	public PermissionException()
	{
		super(OSErrorCodes.EACCES);
	}
}
