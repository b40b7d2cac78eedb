package com.qualatia.util.fsevents;

import com.qualatia.util.FilePath;
import com.qualatia.util.Volume;
import com.qualatia.util.rules.Rule;

/**
 * Watches volumes for changes and hands them to listeners. A listener gets the events for paths
 * below path on volume (the whole volume when path is null) that match one of includeRules (if
 * any) and none of excludeRules, starting at startOffset (null for from now on).
 */
public interface FSEventsProcessor
{
	public void addFSEventListener(Volume volume, FilePath path, FSStreamOffset startOffset, Rule [] includeRules,
			Rule [] excludeRules, FSEventListener listener);

	public void removeFSEventListener(FSEventListener listener);

	public void start();

	public void stop();
}
