package com.qualatia.util.exceptions;

import java.io.IOException;

/**
 * The named fork (data stream) does not exist for a file.
 */
public class ForkNotFoundException extends IOException
{
	private static final long serialVersionUID = 10381825923476255L;

	public ForkNotFoundException()
	{
		super();
	}

	public ForkNotFoundException(String message)
	{
		super(message);
	}
}
