package com.qualatia.indelible.client.mediasets;

/**
 * Exception that gets thrown if we attempt to advance to the next volume in a VolumeSet and no more are available
 *
 */
public class MediaSetExhaustedException extends Exception
{
	static final long serialVersionUID = 4517466032426981889L;

	/**
	 * Thrown by advanceMedia when no further media can be supplied.
	 */
	public MediaSetExhaustedException()
	{
		super();

	}

}
