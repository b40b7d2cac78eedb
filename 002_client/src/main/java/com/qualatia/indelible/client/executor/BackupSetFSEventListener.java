/*
 * Base for file-system event listeners that record changed paths of one backup set in a fast-start
 * copy queue. The constructor computes the monitored source path, reads the entry limit from
 * preferences and subscribes to changes of that preference. It then installs the queue, which
 * always adds the source root first. queueFile stores each path relative to the source root,
 * ignores paths already present, and asks the fast-start manager to disable the set once the queue
 * holds more than the limit. Subclasses implement handleFSEvent and use the previous-event fields.
 * Queue swaps and lookups lock on this object.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.objectstorage.FastStartManager;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.fsevents.FSEvent;
import com.qualatia.util.fsevents.FSEventListener;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class BackupSetFSEventListener implements FSEventListener
{
	protected FastStartManager fsm;
	protected BackupSet backupSet;
	protected FileCopyQueue fileOpQueue;
	protected FilePath backupSrcPath;
	protected FilePath previousPath;
	/**
	 * Starts at -1 and is left to subclasses; previousPath, unlike this field, is cleared whenever
	 * the queue is replaced.
	 */
	protected int previousEventType = -1;
	protected Logger logger;
	protected MonitoredProperties properties;
	protected int maxEntries;
	
	public BackupSetFSEventListener(FastStartManager inFsm, BackupSet inBackupSet,
			FileCopyQueue inFileOpQueue, Volume monitorVolume,
			FilePath startPath)
	{
		fsm = inFsm;
		backupSet = inBackupSet;
		// The monitored path is the start path taken as a child of the volume root; queued paths
		// are stored relative to it.
		backupSrcPath = monitorVolume.getRoot().getFilePath().getChild(startPath);
		previousPath = null;
		logger = Logger.getLogger(getClass());
		properties = IndelibleClientPreferences.getProperties();
		// The limit is re-read whenever this preference changes, so it takes effect without
		// restarting.
		properties.addPropertyChangeListener("com.qualatia.indelible.client.MaxEntriesForFastStart", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt)
			{
				setMaxEntriesFromPreferences();
			}
		});
		// The limit must be read before the queue is set, because queueing the root compares
		// against maxEntries; while it is still 0, the first add would exceed it and disable fast
		// start.
		setMaxEntriesFromPreferences();
		setFileOpQueue(inFileOpQueue);
	}

	protected void setMaxEntriesFromPreferences() {
		String maxEntriesString = properties.getProperty("com.qualatia.indelible.client.MaxEntriesForFastStart", "100000");
		try
		{
			maxEntries = Integer.parseInt(maxEntriesString);
		}
		catch (NumberFormatException e)
		{
			// A non-integer such as "abc" falls back to 100000; any integer is taken as is, so 0
			// or a negative value disables fast start on the first add.
			logger.error("Value "+maxEntriesString+" for property "+"com.qualatia.indelible.client.MaxEntriesForFastStart"+" is not an integer - defaulting to 100000");
			maxEntries = 100000;
		}
	}
	
	public abstract void handleFSEvent(FSEvent event);
	
	public FileCopyQueue getFileOpQueue()
	{
		return fileOpQueue;
	}

	/**
	 * After the swap the source root is queued into the new queue; if resolving it fails, the
	 * error is logged and the queue stays replaced without the root.
	 */
	public synchronized void setFileOpQueue(FileCopyQueue fileOpQueue)
	{
		this.fileOpQueue = fileOpQueue;
		previousPath = null;
		try
		{
			ClientFile backupSrcClientFile = SystemInfo.getSystemInfo().getClientFileForPath(backupSrcPath);
			queueFile(backupSrcPath, backupSrcClientFile);
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	/**
	 * Dropped events are passed to the manager, which decides how to recover.
	 */
	protected void eventsDropped(FSEvent droppedEventsEvent)
	{
		fsm.eventsDropped(droppedEventsEvent);
	}

	protected void queueFile(FilePath inPath, ClientFile fileToAdd) throws IOException
	{
		// The relative path is computed outside the lock, since backupSrcPath is set only in the
		// constructor.
		FilePath relativePath = inPath.getPathRelativeTo(backupSrcPath);
		synchronized(this)
		{
			BackupItem existingItem = fileOpQueue.getItemByPath(0, relativePath, false, false, false);	// Only want to know whether this path is already queued
			if (existingItem == null)
			{
				fileOpQueue.add(relativePath, fileToAdd);
				logger.info(new InfoLogMessage("Adding {0} to fast start list for set {1}", new Serializable[]{relativePath, backupSet.getName()}));
				// The check is strictly greater, so with a limit of 100000 the add that makes
				// 100001 queued objects disables fast start; every later add over the limit
				// repeats the call.
				if (fileOpQueue.getNumQueuedObjects() > maxEntries)
				{
					logger.error(new ErrorLogMessage("Fast start entries for {0} exceeded maximum of {1} - disabling fast start for the set", new Serializable[]{backupSet.getName(), new Integer(maxEntries)}));
					fsm.disableFastStart(backupSet);
				}
			}
			else
			{
				// Duplicates are only logged; the queue and its count don't change.
				logger.info(new InfoLogMessage("{0} already in fast start list for set {1}, ignoring", new Serializable[]{relativePath, backupSet.getName()}));
			}
		}
	}
}
