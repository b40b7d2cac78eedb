/*
 * Callback that receives FSEvents from an FSEventsProcessor.
 */
package com.qualatia.util.fsevents;

public interface FSEventListener
{
	public void handleFSEvent(FSEvent fsEvent);
}
