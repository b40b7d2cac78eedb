/*
 * Tracks the version being written in an incremental backup session. It holds the version time, a
 * timestamp formatter, the root directory for this increment, and a queue of inventory pairs
 * waiting to be merged. setVersionTime derives the increment's directory from the time and level
 * through makeIncrementalDirName and the shared GMT formatter. queueInventoryToMerge adds entries
 * under a lock on the queue, and getMergeInventoriesIterator walks them in the order they were
 * queued.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.util.ClientFile;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class SessionIncrementalInfo
{
	private Date versionTime;
	private String currentVersionDirName;
	private SimpleDateFormat dateFormatter;
	private String incrementalDirName;
	private ClientFile incrementalRoot;
	private InventoryManager lastIncrementalInventory;
	private ArrayList<InventoryToMerge>queuedInventoriesToMerge = new ArrayList<InventoryToMerge>();

	public Date getVersionTime()
	{
		return versionTime;
	}

	public void setVersionTime(Date versionTime)
	{
		this.versionTime = versionTime;
	}

	public String getCurrentVersionDirName()
	{
		return currentVersionDirName;
	}

	public void setCurrentVersionDirName(String currentVersionDirName)
	{
		this.currentVersionDirName = currentVersionDirName;
	}

	public SimpleDateFormat getDateFormatter()
	{
		return dateFormatter;
	}

	public void setDateFormatter(SimpleDateFormat dateFormatter)
	{
		this.dateFormatter = dateFormatter;
	}

	public String getIncrementalDirName()
	{
		return incrementalDirName;
	}

	public void setIncrementalDirName(String incrementalDirName)
	{
		this.incrementalDirName = incrementalDirName;
	}

	public ClientFile getIncrementalRoot()
	{
		return incrementalRoot;
	}

	public void setIncrementalRoot(ClientFile incrementalRoot)
	{
		this.incrementalRoot = incrementalRoot;
	}

	public InventoryManager getLastIncrementalInventory()
	{
		return lastIncrementalInventory;
	}

	public void setLastIncrementalInventory(InventoryManager lastIncrementalInventory)
	{
		this.lastIncrementalInventory = lastIncrementalInventory;
	}

	/**
	 * Creates the formatter on first use only; the second null check inside the lock on this makes
	 * a caller that waited on the lock reuse the formatter built by the thread ahead of it.
	 */
	protected void initDateFormatter()
	{
		if (dateFormatter == null)
		{
			synchronized(this)
			{
				if (dateFormatter == null)
				{
					SimpleDateFormat newDateFormatter = createDateFormatter();
					dateFormatter = newDateFormatter;
				}
			}
		}
	}
	/**
	 * A null time is stored and then ends the call at once, leaving incrementalRoot as it was.
	 */
	public void setVersionTime(LocalFSBackupDest destination, Date newVersionTime, int incrementalLevel) throws IOException
	{
		versionTime = newVersionTime;
		if (versionTime == null)
			return;
		initDateFormatter();

		// CD/DVD destinations get no incremental root directory here; every other local
		// file-system destination gets one under its root.
		if (! (destination instanceof LocalCDDVDBackupDest))
		{
			String incrementalDirName = makeIncrementalDirName(dateFormatter, newVersionTime, incrementalLevel);
			incrementalRoot = destination.getDestinationVolume().getClientFile(destination.getRoot(true), incrementalDirName);
		}
	}

	/**
	 * Level 0 gives "full-" plus the timestamp, level 1 gives "incremental-" plus the timestamp,
	 * and level 3 gives "level-3-" plus the timestamp; a negative level matches no case and
	 * returns the empty string.
	 */
	public static String makeIncrementalDirName(DateFormat dateFormatter,
			Date newVersionTime, int incrementalLevel)
	{
		String incrementalDirName = "";
		String dateString = dateFormatter.format(newVersionTime);
		if (incrementalLevel == 0)
			incrementalDirName = "full-"+dateString;
		if (incrementalLevel == 1)
			incrementalDirName = "incremental-"+dateString;
		if (incrementalLevel > 1)
			incrementalDirName = "level-"+incrementalLevel+"-"+dateString;
		return incrementalDirName;
	}

	/**
	 * Fourteen digits running from year down to second, fixed to GMT so the directory names do not
	 * change with the machine's time zone and sort in time order.
	 */
	public static SimpleDateFormat createDateFormatter() {
		SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		newDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return newDateFormatter;
	}

	/**
	 * Each call adds one entry, even for repeated arguments; the lock on the list keeps concurrent
	 * callers from corrupting it.
	 */
	public void queueInventoryToMerge(BackupSrc src, BackupDest destination, InventoryManager oldInventory, InventoryManager newInventory, int incrementalLevel)
	{
		synchronized(queuedInventoriesToMerge)
		{
			InventoryToMerge queueInventory = new InventoryToMerge();
			queueInventory.src = src;
			queueInventory.dest = destination;
			queueInventory.incrementalLevel = incrementalLevel;
			queueInventory.oldInventory = oldInventory;
			queueInventory.newInventory = newInventory;
			queuedInventoriesToMerge.add(queueInventory);
		}
	}

	public Iterator<InventoryToMerge> getMergeInventoriesIterator()
	{
		return queuedInventoriesToMerge.iterator();
	}
}
