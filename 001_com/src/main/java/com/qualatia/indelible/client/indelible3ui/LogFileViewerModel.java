/*
 * Keeps the log viewer's current selection (a tree node or a backup phase) and severity level, and
 * turns them into the events a view shows. Each selection change asks the log file for a
 * LoggingRangeIterator filtered by the level, then fires a reset and a selection property change.
 * When the level is not ALL, a background thread copies the range's events into a list, and the
 * count and index lookups read from that list. When the level is ALL, they read from the range
 * directly.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFileIF;
import com.qualatia.indelible.client.logging.LoggingRangeIterator;
import com.qualatia.indelible.client.logging.TreeLogFileItem;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogFileCorruptedError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LogFileViewerModel extends IndelibleChangeModel
{
	protected IndelibleTreeLogFileIF logFile;
	private LoggingRangeIterator range;
	private TreeLogFileItem selectedNode;
	private int selectedPhase;
	private boolean phaseSelected;
	private boolean showDescendentMessages = true;
	private Level level = org.apache.log4j.Level.ALL;
	/**
	 * Filled by the loader thread when the level is not ALL, and null when it is ALL; whether it
	 * is null decides whether reads use it or the range.
	 */
	private List<LoggingEvent> eventsForLevel;
	/**
	 * Polled by the loader loop; clearing it asks a running loader to stop after its current
	 * event.
	 */
	private boolean keepLoading;
	
	public static String kSelectedNodePropertyName = "selectedNode";
	public static String kSelectedPhasePropertyName = "selectedPhase";
	public static String kNumMessagePropertyName = "numMessages";
	public static String kSelectedLevelPropertyName = "level";
	public static String kModelResetPropertyName = "reset";
	
	public LogFileViewerModel(IndelibleTreeLogFileIF logFile)
	{
		this.logFile = logFile;
		try
		{
			// Selecting the root builds the initial range and fires the first reset and selection
			// events.
			setSelectedNode(this, logFile.getRoot());
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		level = org.apache.log4j.Level.ALL;
		phaseSelected = false;
	}
	/**
	 * The filtered list wins, then the range's count (narrowed by the int cast), and only with
	 * neither does it fall back to the file's total entry count.
	 */
	public int getNumEntries()
	{
		if (level != null && eventsForLevel != null)
			return eventsForLevel.size();
		else
			if (range != null)
				return (int) range.getNumMessages();
		return logFile.getTotalEntries();
	}
	
	public LoggingEvent getLoggingEvent(int loggingEventNum) throws IOException, LogFileCorruptedError
	{
		if (level != null && eventsForLevel != null)
		{
			// The loader may still be filling the list, so an index past its current end gives
			// null rather than an exception.
			if (loggingEventNum < eventsForLevel.size())
				return eventsForLevel.get(loggingEventNum);
			else
				return null;
		}
		else
			return range.getEventAtIndex(loggingEventNum);
	}
	
	public Future<LoggingEvent> getLoggingEventAsync(int loggingEventNum)
	{
		return null;
	}
	
	public TreeLogFileItem getRoot() throws IOException 
	{
		return logFile.getRoot();
	}

	/**
	 * Re-applies the current phase or node so the range is rebuilt with the new level before
	 * listeners hear about the change.
	 */
	public void setSelectedLevel(Object source, Level level)
	{
		Level oldLevel = this.level;
		this.level = level;
		if (phaseSelected)
			setSelectedPhase(this, selectedPhase);
		else
			setSelectedNode(this, selectedNode);
		firePropertyChange(source, kSelectedLevelPropertyName, oldLevel, level);
		firePropertyChange(source, kModelResetPropertyName, false, true);
		// With ALL in node mode the node is applied once more after the level events, so listeners
		// get a further reset and node event.
		if (level.equals(Level.ALL) && !phaseSelected)
			setSelectedNode(this, selectedNode);
	}
	
	/**
	 * Any earlier loader is stopped before a new one starts: it is asked to stop, given up to two
	 * seconds, then ended with Thread.stop.
	 */
	protected void reloadEntriesForLevel(Object source)
	{
		if (level != Level.ALL)
		{
			synchronized(this)
			{
				if (loadThread != null && loadThread.isAlive())
				{
					keepLoading = false;
					try
					{
						loadThread.join(2000);
					}
					catch (InterruptedException e)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}
					if (loadThread.isAlive())
					{
						loadThread.stop();
					}
					
				}
				// Synchronized because the loader adds while the model's readers call size and get
				// on other threads.
				eventsForLevel = Collections.synchronizedList(new ArrayList<LoggingEvent>());
				// Captured so the loader keeps walking the range current at start even if the
				// range field is reassigned later.
				final LoggingRangeIterator loadRange = range;
				// Collects the range's events in the background, reporting progress every 100 events
				loadThread = new Thread(new Runnable()
				{
					
					@Override
					public void run()
					{
						while (keepLoading && loadRange.hasNext())
						{
							LoggingEvent addEvent = loadRange.next();
							if (addEvent != null)
							{
								eventsForLevel.add(addEvent);
								// Progress fires at every multiple of 100; with 250 events
								// listeners see 100 and 200 here, then 250 from the call after the
								// loop. The event source is this Runnable, not the caller's
								// source.
								if ((eventsForLevel.size() % 100) == 0)
									firePropertyChangeAsync(this, kNumMessagePropertyName, 0, eventsForLevel.size());
							}
							
						}
						firePropertyChangeAsync(this, kNumMessagePropertyName, 0, eventsForLevel.size());
					}
				});
				// Set only after the loader is built and before it starts, inside the lock, so the
				// new loop sees true.
				keepLoading = true;
			}
			loadThread.start();
		}
		else
		{
			// Dropping the list sends reads back to the range, and the count is reported at once.
			eventsForLevel = null;
			firePropertyChange(source, kNumMessagePropertyName, 0, range.getNumMessages());
		}
	}
	private Thread loadThread;
	
	public Level getSelectedLevel()
	{
		return level;
	}
	
	/**
	 * A null node means the root. The range is rebuilt before the events fire, so listeners
	 * reading counts see the new selection, and loading starts last.
	 */
	public void  setSelectedNode(Object source, TreeLogFileItem selectedNode)
	{
		try
		{
			TreeLogFileItem oldSelectedNode = this.selectedNode;
			if (selectedNode == null)
				selectedNode = getRoot();
			this.selectedNode = selectedNode;
			phaseSelected = false;
			updateRange();
			firePropertyChange(source, kModelResetPropertyName, false, true);
			firePropertyChange(source, kSelectedNodePropertyName, oldSelectedNode, selectedNode);
			reloadEntriesForLevel(source);
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	
	
	/**
	 * Null or the root gives the complete range. A directory with descendant messages shown gives
	 * its descendants' ranges. Anything else gives the item's own ranges.
	 */
	public void updateRange() throws IOException
	{
		if (selectedNode != null && !selectedNode.equals(getRoot()))
		{
			if (showDescendentMessages && selectedNode.isDirectory())
			{
				range = getDescendentRangesForItem(selectedNode, level);
			}
			else
				range = getLoggingRangesForItem(selectedNode, level);
		}
		else
			range = logFile.getCompleteLoggingRange(level);
	}
	
	LoggingRangeIterator getDescendentRangesForItem(TreeLogFileItem selectedItem, Level level) throws IOException
	{
		return logFile.getDescendentRangesForItem(selectedItem, level);
	}
	
	LoggingRangeIterator getLoggingRangesForItem(TreeLogFileItem selectedItem, Level level) throws IOException
	{
		return logFile.getLoggingRangesForItem(selectedItem, level);
	}
	
	/**
	 * Phase 0 is "All"; any other phase n maps to the file's phase n-1, e.g. 2 ("Scanning") asks
	 * for phase 1. The node and descendant setting play no part here.
	 */
	public void setSelectedPhase(Object source, int phase)
	{
		int oldSelectedPhase = selectedPhase;
		selectedPhase = phase;
		if (phase != 0)
		{
			range = logFile.getLoggingRangesForPhase(phase - 1, level);
			phaseSelected = true;
		}
		else
		{
			range = logFile.getCompleteLoggingRange(level);
			phaseSelected = false;
		}
		firePropertyChange(source, kModelResetPropertyName, false, true);
		firePropertyChange(source, kSelectedPhasePropertyName, oldSelectedPhase, selectedPhase);
		reloadEntriesForLevel(source);
	}

	/**
	 * Array positions are the phase numbers that setSelectedPhase accepts.
	 */
	public String[] getPhaseNames()
	{
		return new String [] {Internationalization.__("All"), Internationalization.__("Preflight"), Internationalization.__("Scanning"), Internationalization.__("Copying"), Internationalization.__("Postflight")};
	}

	public synchronized boolean isShowDescendentMessages()
	{
		return showDescendentMessages;
	}

	/**
	 * The count fired here is read right after a loader starts when the level is not ALL, so it
	 * may be only what has loaded so far.
	 */
	public synchronized void setShowDescendentMessages(Object source, boolean showDescendentMessages)
	{
		this.showDescendentMessages = showDescendentMessages;
		try
		{
			updateRange();
			reloadEntriesForLevel(source);
			firePropertyChange(source, kNumMessagePropertyName, -1, getNumEntries());
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	public TreeLogFileItem getChild(TreeLogFileItem parentBackupItem,
			String childName) throws IOException
	{
		return logFile.getChild(parentBackupItem, childName);
	}

	public IndelibleTreeLogFileIF getLogFile()
	{
		return logFile;
	}
}
