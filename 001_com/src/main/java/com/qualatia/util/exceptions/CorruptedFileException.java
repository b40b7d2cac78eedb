package com.qualatia.util.exceptions;

/**
 * A file's contents are not in the expected format.
 */
public class CorruptedFileException extends Exception
{
	private static final long serialVersionUID = 225441100446442540L;

	public CorruptedFileException()
	{
		super();
	}

	public CorruptedFileException(String message)
	{
		super(message);
	}
}
