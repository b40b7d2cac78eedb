package com.qualatia.util.exceptions;

import java.io.FileNotFoundException;

/**
 * A file could not be opened because the user lacks the rights to it.
 */
public class InsufficientSecurityRights extends FileNotFoundException
{
	private static final long serialVersionUID = 1800304699861715645L;

	public InsufficientSecurityRights()
	{
		super();
	}

	public InsufficientSecurityRights(String message)
	{
		super(message);
	}
}
