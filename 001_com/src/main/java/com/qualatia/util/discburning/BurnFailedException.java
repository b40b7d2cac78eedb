/*
 * Checked exception reporting that a burn did not succeed, with an optional cause.
 */
package com.qualatia.util.discburning;

public class BurnFailedException extends Exception
{
	private static final long serialVersionUID = 6140931787391740482L;

	public BurnFailedException(String message)
	{
		super(message);
	}

	public BurnFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
