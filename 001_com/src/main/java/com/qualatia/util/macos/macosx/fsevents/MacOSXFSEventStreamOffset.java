/*
 * Wraps a 64-bit event ID as a stream position that can be compared, hashed and checked for
 * equality by ID, with -1 kept as the since-now marker; compareTo orders since-now below every
 * other ID and orders the rest as unsigned values.
 */
package com.qualatia.util.macos.macosx.fsevents;

import com.qualatia.util.fsevents.FSStreamOffset;

public class MacOSXFSEventStreamOffset implements FSStreamOffset, Comparable<MacOSXFSEventStreamOffset>
{
	private static final long serialVersionUID = -7709755742339576263L;
	private long eventID;
	public final static long kFSEventStreamEventIdSinceNow = -1;
	public final static MacOSXFSEventStreamOffset kFSEventStreamEventIdSinceNowOffset = new MacOSXFSEventStreamOffset(kFSEventStreamEventIdSinceNow);
	
	public MacOSXFSEventStreamOffset(long eventID)
	{
		this.eventID = eventID;
	}
	public boolean isSinceNow()
	{
		if (eventID == kFSEventStreamEventIdSinceNow)
			return true;
		return false;
	}
	
	/**
	 * Equal IDs give 0 first, so two since-now offsets compare equal; after that since-now ranks
	 * lowest, and an ID with the top bit set ranks above any ID without it.
	 */
	public int compareTo(MacOSXFSEventStreamOffset o) 
	{
		if (eventID == o.eventID)
			return 0;
		if (isSinceNow())
			return -1;
		if (o.isSinceNow())
			return 1;
		// We have to take into account the MSB because the event ID is 64 bit unsigned 
		boolean myHighBit = (eventID & 0x8000000000000000l) != 0;
		boolean oHighBit = (o.eventID & 0x8000000000000000l) != 0;
		
		if (myHighBit != oHighBit)
		{
			if (myHighBit)
				return 1;
			return -1;
		}
		// With equal top bits, both masked values lie in 0 to 2^63-1, so their difference cannot
		// overflow; for example 7 against 3 gives check 4 and returns 1.
		long check = (eventID & 0x7fffffffffffffffl) - (o.eventID & 0x7fffffffffffffffl);
		if (check < 0)
			return -1;
		if (check > 0)
			return 1;
		return 0;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (eventID ^ (eventID >>> 32));
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		MacOSXFSEventStreamOffset other = (MacOSXFSEventStreamOffset) obj;
		if (eventID != other.eventID){
			return false;
		}
		return true;
	}
	public long getEventID() {
		return eventID;
	}
	public String toString()
	{
		return Long.toString(eventID);
	}
}
