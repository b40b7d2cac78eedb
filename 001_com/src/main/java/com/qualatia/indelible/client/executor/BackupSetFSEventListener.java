/*
 * Base for listeners that turn file system events for one backup set into entries in a fast start
 * file copy queue, storing paths relative to the monitored source path. Subclasses implement
 * handleFSEvent and call queueFile. Paths already in the queue are ignored, a change listener is
 * told the new queue size, and once the size passes a configured maximum the fast start manager
 * disables fast start for the set. The maximum comes from a preference and is read again whenever
 * that preference changes. Replacing the queue re-adds the source path itself.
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
	/**
	 * Reset to null whenever the queue is replaced.
	 */
	protected FilePath	previousPath;
	protected int previousEventType = -1;
	protected Logger logger;
	protected MonitoredProperties properties;
	/**
	 * Queue size above which fast start is disabled for the set; it defaults to 100000.
	 */
	protected int maxEntries;
	protected BackupSetQueueChangeListener queueChangeListener;
	
	public BackupSetFSEventListener(FastStartManager inFsm, BackupSet inBackupSet, FileCopyQueue inFileOpQueue,
			Volume monitorVolume, FilePath startPath, BackupSetQueueChangeListener queueChangeListener)
	{
		fsm = inFsm;
		backupSet = inBackupSet;
		this.queueChangeListener = queueChangeListener;
		// The monitored volume's root joined with startPath; queued paths are made relative to it.
		backupSrcPath = monitorVolume.getRoot().getFilePath().getChild(startPath);
		previousPath = null;
		logger = Logger.getLogger(getClass());
		properties = IndelibleClientPreferences.getProperties();

		// Registered before the first read, so later preference edits update maxEntries.
		properties.addPropertyChangeListener("com.qualatia.indelible.client.MaxEntriesForFastStart", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				setMaxEntriesFromPreferences();
			}});
		setMaxEntriesFromPreferences();
		// Runs last because it queues the source path, which needs backupSrcPath, maxEntries, the
		// logger and the manager already set.
		setFileOpQueue(inFileOpQueue);
	}

	protected void setMaxEntriesFromPreferences()
	{
		// A value that is not an integer is logged and replaced by 100000.
		String maxEntriesString = properties.getProperty("com.qualatia.indelible.client.MaxEntriesForFastStart", "100000");
		try
		{
			maxEntries = Integer.parseInt(maxEntriesString);
		}
		catch (NumberFormatException e)
		{
			logger.error(new ErrorLogMessage("Value {0} for property {1} is not an integer - defaulting to 100000", maxEntriesString, "com.qualatia.indelible.client.MaxEntriesForFastStart"));
			maxEntries = 100000;
		}
	}

	public abstract void handleFSEvent(FSEvent fsEvent);

	public FileCopyQueue getFileOpQueue() 
	{
		return fileOpQueue;
	}

	/**
	 * Shares this object's lock with queueFile, so swapping the queue cannot interleave with an
	 * add. If the source's ClientFile cannot be created, the error is logged and the new queue
	 * stays without the root.
	 */
	public synchronized void setFileOpQueue(FileCopyQueue fileOpQueue) 
	{
		this.fileOpQueue = fileOpQueue;
		previousPath = null;
		try 
		{
			ClientFile backupSrcClientFile = SystemInfo.getSystemInfo().getClientFileForPath(backupSrcPath);
			queueFile(backupSrcPath, backupSrcClientFile);
		} catch (IOException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	protected void eventsDropped(FSEvent droppedEventsEvent) 
	{
		fsm.eventsDropped(droppedEventsEvent);
	}

	protected void queueFile(FilePath inPath, ClientFile fileToAdd) throws IOException
	{
		// Computed before taking the lock, since it reads only backupSrcPath.
		FilePath relativePath = inPath.getPathRelativeTo(backupSrcPath);
		synchronized(this)
		{
            BackupItem existingItem = fileOpQueue.getItemByPath(0, relativePath, false, false, false);
            if (existingItem == null)
            {
            	fileOpQueue.add(relativePath, fileToAdd);
    			logger.info(new InfoLogMessage("Adding {0} to fast start list for set {1}", new Serializable[]{relativePath, backupSet.getName()}));
    			// With maxEntries at 100000, adding entry 100001 disables fast start; the add
    			// itself is kept.
    			if (fileOpQueue.getNumQueuedObjects() > maxEntries)
    			{
    				logger.error(new ErrorLogMessage("Fast start entries for {0} exceeded maximum of {1} - disabling fast start for the set", backupSet.getName(), new Integer(maxEntries)));
    				fsm.disableFastStart(backupSet);
    			}
    			if (queueChangeListener != null)
    			{
    				// Passes the queue's current total as the item count, not a delta, and zero
    				// bytes.
    				queueChangeListener.queuedFileChange(backupSet, fileOpQueue.getNumQueuedObjects(), 0L);
    			}
            }
            else
            {
    			logger.info(new InfoLogMessage("{0} already in fast start list for set {1}, ignoring", new Serializable[]{relativePath, backupSet.getName()}));
            }
		}
	}

}
