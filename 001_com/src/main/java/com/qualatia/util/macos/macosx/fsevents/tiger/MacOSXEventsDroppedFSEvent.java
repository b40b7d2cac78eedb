package com.qualatia.util.macos.macosx.fsevents.tiger;

import com.qualatia.util.macos.macosx.MacOSXDeviceNum;
import com.qualatia.util.macos.macosx.fsevents.MacOSXFSEvent;
import com.qualatia.util.macos.macosx.fsevents.MacOSXFSEventStreamOffset;

/**
 * Events were lost (numDropped of them, 0 when unknown). It has no path, so every listener gets it
 * and must rescan.
 */
public class MacOSXEventsDroppedFSEvent extends MacOSXFSEvent
{
	private final int numDropped;

	public MacOSXEventsDroppedFSEvent(int numDropped)
	{
		super(null);
		this.numDropped = numDropped;
	}

	public int getNumDropped()
	{
		return numDropped;
	}

	@Override
	public MacOSXDeviceNum getDevice()
	{
		return null;
	}

	@Override
	public MacOSXFSEventStreamOffset getOffset()
	{
		return null;
	}

	@Override
	public String toString()
	{
		return "MacOSXEventsDroppedFSEvent - "+numDropped+" dropped";
	}
}
