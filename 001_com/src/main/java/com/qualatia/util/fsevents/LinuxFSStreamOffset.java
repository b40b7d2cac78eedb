package com.qualatia.util.fsevents;

/**
 * Event numbers of LinuxFSEventsProcessor. Linux keeps no event history, so a saved offset can
 * only tell that events were missed while nobody listened.
 */
public class LinuxFSStreamOffset implements FSStreamOffset
{
	static final long serialVersionUID = 4122309547702820002L;

	public static final LinuxFSStreamOffset kSinceNowOffset = new LinuxFSStreamOffset(-1);

	private long eventID;

	public LinuxFSStreamOffset(long eventID)
	{
		this.eventID = eventID;
	}

	public long getEventID()
	{
		return eventID;
	}

	public boolean isSinceNow()
	{
		return eventID < 0;
	}

	public String toString()
	{
		return isSinceNow() ? "since now" : Long.toString(eventID);
	}
}
