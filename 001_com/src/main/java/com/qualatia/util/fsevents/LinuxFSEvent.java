/*
 * Holds one change: its path, one of the four type constants, and the stream offset given to it
 * when it was made. isEventsDropped tells a notice about lost events apart from a real change.
 */
package com.qualatia.util.fsevents;

import com.qualatia.util.FilePath;

/**
 * A change seen by LinuxFSEventsProcessor. A kEventsDropped event has no path.
 */
public class LinuxFSEvent implements FSEvent
{
	public static final int kCreated = 1;
	public static final int kModified = 2;
	public static final int kDeleted = 3;
	public static final int kEventsDropped = 4;

	private FilePath path;
	private int eventType;
	private LinuxFSStreamOffset offset;

	public LinuxFSEvent(FilePath path, int eventType, LinuxFSStreamOffset offset)
	{
		this.path = path;
		this.eventType = eventType;
		this.offset = offset;
	}

	public FilePath getPath()
	{
		return path;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean isEventsDropped()
	{
		return eventType == kEventsDropped;
	}

	public LinuxFSStreamOffset getOffset()
	{
		return offset;
	}

	public String toString()
	{
		return "LinuxFSEvent " + eventType + " for " + path;
	}
}
