package com.qualatia.util.macos.macosx.fsevents;

import com.qualatia.util.FilePath;
import com.qualatia.util.Volume;
import com.qualatia.util.fsevents.FSEventListener;
import com.qualatia.util.rules.Rule;

public class ListenerInfo
{
	public Volume listenVolume;
	public FilePath listenPath;	// Absolute path that we should listen for
	public Rule includeRules[];	// Rules that should be matched to include
	public Rule excludeRules[];	// Rules that should be matched to exclude
	public FSEventListener listener;
	/**
	 * Must not be null: processEvent calls isSinceNow on it. Since-now means the listener receives
	 * live events only.
	 */
	public MacOSXFSEventStreamOffset startingEventOffset;
}
