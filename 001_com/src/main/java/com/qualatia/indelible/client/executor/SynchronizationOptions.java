package com.qualatia.indelible.client.executor;

/**
 * Stub class with no options.
 */
public class SynchronizationOptions
{

	public SynchronizationOptions()
	{

	}

}
