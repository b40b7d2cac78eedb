/*
 * Holds when a backup of one incremental level last completed, for a volume or for a directory.
 * Each constructor sets only one of the two, and toString shows whichever is set.
 */
package com.qualatia.indelible.client;

import com.qualatia.util.ClientFile;
import com.qualatia.util.Volume;

import java.io.Serializable;
import java.util.Date;

/**
 * When a backup of a given incremental level of a volume or directory last completed. Sorts by
 * level, then by time.
 */
public class IncrementalBackupInfo implements Serializable, Comparable<IncrementalBackupInfo>
{
	private static final long serialVersionUID = 2710562831294004617L;
	private Volume volume;
	private ClientFile directory;
	private int level;
	private Date lastBackupTime;

	/**
	 * The directory field stays null for volume infos, and the volume field stays null for
	 * directory infos.
	 */
	public IncrementalBackupInfo(Volume volume, int level, Date lastBackupTime)
	{
		this.volume = volume;
		this.level = level;
		this.lastBackupTime = lastBackupTime;
	}

	public IncrementalBackupInfo(ClientFile directory, int level, Date lastBackupTime)
	{
		this.directory = directory;
		this.level = level;
		this.lastBackupTime = lastBackupTime;
	}

	public Volume getVolume()
	{
		return volume;
	}

	public ClientFile getDirectory()
	{
		return directory;
	}

	public int getLevel()
	{
		return level;
	}

	public Date getLastBackupTime()
	{
		return lastBackupTime;
	}

	@Override
	public int compareTo(IncrementalBackupInfo other)
	{
		// The level decides first, so level 0 sorts before level 1 whatever the times. Only equal
		// levels are ordered by completion time.
		if (level != other.level)
			return level < other.level ? -1 : 1;
		return lastBackupTime.compareTo(other.lastBackupTime);
	}

	@Override
	public String toString()
	{
		return "level " + level + " of " + (volume != null ? volume : directory) + " at " + lastBackupTime;
	}
}
