package com.qualatia.util;

/**
 * Thrown when buffered events were lost, so the receiver must assume it missed changes
 */
public class BuffersDroppedException extends Exception
{
	static final long serialVersionUID = 4122309547702820001L;

	public BuffersDroppedException()
	{
		super();
	}

	public BuffersDroppedException(String message)
	{
		super(message);
	}
}
