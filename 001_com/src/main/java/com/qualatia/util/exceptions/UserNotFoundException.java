package com.qualatia.util.exceptions;

/**
 * No user with the given name or ID exists on this system.
 */
public class UserNotFoundException extends Exception
{
	private static final long serialVersionUID = 2596186338052818635L;

	public UserNotFoundException()
	{
		super();
	}

	public UserNotFoundException(String message)
	{
		super(message);
	}
}
