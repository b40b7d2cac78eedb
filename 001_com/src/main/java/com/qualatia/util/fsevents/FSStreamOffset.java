package com.qualatia.util.fsevents;

import java.io.Serializable;

/**
 * Position in a file system event stream, saved so listening can resume where it stopped
 */
public interface FSStreamOffset extends Serializable
{
	public long getEventID();

	/**
	 * True when the offset means "from now on" rather than a saved position
	 */
	public boolean isSinceNow();
}
