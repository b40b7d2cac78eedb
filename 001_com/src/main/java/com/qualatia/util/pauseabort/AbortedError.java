package com.qualatia.util.pauseabort;

/**
 * Carries an AbortedException out of code that cannot declare it.
 */
public class AbortedError extends Error
{
	private static final long serialVersionUID = 6217306311960823491L;

	public AbortedError(AbortedException cause)
	{
		super(cause.getMessage(), cause);
	}
}
