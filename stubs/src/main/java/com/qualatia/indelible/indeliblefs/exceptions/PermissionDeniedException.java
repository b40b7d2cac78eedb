// Stand-in for the network file-system library's PermissionDeniedException (served by no registry):
// an operation was refused to the caller.
package com.qualatia.indelible.indeliblefs.exceptions;

public class PermissionDeniedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PermissionDeniedException()
	{
		super("Permission denied");
	}

	public PermissionDeniedException(String message)
	{
		super(message);
	}
}
