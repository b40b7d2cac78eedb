/*
 * Declares the read-side queries of a tree-structured log: navigating items by path or by parent
 * and child name, fetching logging-range iterators for an item, its descendants, a single phase or
 * the whole log, optionally filtered by level, and the combined entry total.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.FilePath;

import java.io.IOException;

import org.apache.log4j.Level;

public interface IndelibleTreeLogFileIF
{

	public abstract TreeLogFileItem getChild(TreeLogFileItem parent,
			String childName) throws IOException;

	public abstract TreeLogFileItem getLogFileItemForPath(FilePath getPath)
			throws IOException;

	/**
	 * The item variants query from an item already obtained through getRoot, getChild or
	 * getLogFileItemForPath.
	 */
	public abstract LoggingRangeIterator getLoggingRangesForFile(TreeLogFileItem item)
			throws IOException;

	public abstract LoggingRangeIterator getLoggingRangesForItem(TreeLogFileItem item,
			Level level) throws IOException;

	public abstract LoggingRangeIterator getDescendentRangesForItem(TreeLogFileItem item)
			throws IOException;

	public abstract LoggingRangeIterator getDescendentRangesForItem(TreeLogFileItem item,
			Level level) throws IOException;

	public abstract LoggingRangeIterator getLoggingRangesForFileAndPhase(TreeLogFileItem file,
			int phase, Level level) throws IOException;

	public abstract LoggingRangeIterator getDescendentRangesForFileAndPhase(TreeLogFileItem file,
			int phase, Level level) throws IOException;

	public abstract TreeLogFileItem getRoot() throws IOException;

	public abstract TreeLogFileItem[] getRootsForLevel(Level level);

	/**
	 * Count across all phases combined.
	 */
	public abstract int getTotalEntries();

	public abstract LoggingRangeIterator getLoggingRangesForPhase(int phase);

	public abstract LoggingRangeIterator getLoggingRangesForPhase(int phase,
			Level level);

	public abstract LoggingRangeIterator getCompleteLoggingRange();

	public abstract LoggingRangeIterator getCompleteLoggingRange(Level level);

	public abstract FilePath getLogDirPath();
	
	
}
