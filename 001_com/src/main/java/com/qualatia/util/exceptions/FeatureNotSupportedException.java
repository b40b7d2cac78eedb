package com.qualatia.util.exceptions;

/**
 * The requested feature is not available on this system or in this configuration.
 */
public class FeatureNotSupportedException extends Exception
{
	private static final long serialVersionUID = 1800121989345824581L;

	public FeatureNotSupportedException()
	{
		super();
	}

	public FeatureNotSupportedException(String message)
	{
		super(message);
	}
}
