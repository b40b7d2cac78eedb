package com.qualatia.util.macos.macosx.fsevents.leopard;

import com.qualatia.util.FilePath;
import com.qualatia.util.macos.macosx.MacOSXDeviceNum;
import com.qualatia.util.macos.macosx.fsevents.MacOSXFSEvent;
import com.qualatia.util.macos.macosx.fsevents.MacOSXFSEventStreamOffset;

/**
 * An event from an FSEvents stream (Mac OS X 10.5 and later): a directory below which something
 * changed, with the stream's event ID. Events replayed from the stream's history are not current;
 * the last of them is marked so listeners can switch over to live events.
 */
public class MacOSXLeopardFSEvent extends MacOSXFSEvent
{
	/**
	 * kFSEventStreamEventFlagHistoryDone: the replay of old events is complete.
	 */
	public static final int kFSEventStreamEventFlagHistoryDone = 0x00000010;

	private final int flags;
	private final MacOSXFSEventStreamOffset offset;
	private final MacOSXDeviceNum device;
	private final boolean current;

	public MacOSXLeopardFSEvent(FilePath path, long eventID, int flags, MacOSXDeviceNum device, boolean current)
	{
		super(path);
		this.flags = flags;
		this.offset = new MacOSXFSEventStreamOffset(eventID);
		this.device = device;
		this.current = current;
	}

	public boolean isCurrent()
	{
		return current;
	}

	public boolean isLastOldEvent()
	{
		return (flags & kFSEventStreamEventFlagHistoryDone) != 0;
	}

	@Override
	public MacOSXDeviceNum getDevice()
	{
		return device;
	}

	@Override
	public MacOSXFSEventStreamOffset getOffset()
	{
		return offset;
	}
}
