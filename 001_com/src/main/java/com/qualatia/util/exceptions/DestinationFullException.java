package com.qualatia.util.exceptions;

import java.io.IOException;

/**
 * The backup destination has no room left for the data being written.
 */
public class DestinationFullException extends IOException
{
	private static final long serialVersionUID = 3039931114967424021L;

	public DestinationFullException()
	{
		super();
	}

	public DestinationFullException(String message)
	{
		super(message);
	}
}
