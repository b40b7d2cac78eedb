package com.qualatia.indelible.server;

import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.Volume;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies the inventory of an incremental backup: the source, the destination (a volume and
 * path, or a CD/DVD media set), the incremental level and whether the inventory is a summary, plus
 * the time of the backup.
 */
public class IncrementalInventoryID implements Serializable
{
	private static final long serialVersionUID = -2652127306932812367L;
	private BackupSrc source;
	private Volume destinationVolume;
	private String destinationPath;
	private ObjectID mediaSetID;
	private int level;
	private boolean summary;
	long timestamp;

	public IncrementalInventoryID(BackupSrc source, Volume destinationVolume, int level, String destinationPath, long timestamp)
	{
		this.source = source;
		this.destinationVolume = destinationVolume;
		this.destinationPath = destinationPath;
		this.level = level;
		this.timestamp = timestamp;
	}

	public IncrementalInventoryID(BackupSrc source, int level, MediaSet mediaSet, long timestamp)
	{
		this.source = source;
		this.mediaSetID = mediaSet.getOID();
		this.level = level;
		this.timestamp = timestamp;
	}

	public void setSummary(boolean summary)
	{
		this.summary = summary;
	}

	/**
	 * Same source and destination, level and timestamp aside.
	 */
	private boolean matchesSourceDestination(IncrementalInventoryID other)
	{
		return other != null && Objects.equals(source, other.source) && Objects.equals(destinationVolume, other.destinationVolume)
			&& Objects.equals(destinationPath, other.destinationPath) && Objects.equals(mediaSetID, other.mediaSetID);
	}

	public boolean equalsIgnoreTimestamp(IncrementalInventoryID other)
	{
		return matchesSourceDestination(other) && level == other.level && summary == other.summary;
	}

	/**
	 * The newest of checkIDs that equals matchID apart from the timestamp, or null.
	 */
	public static IncrementalInventoryID getMatchingID(IncrementalInventoryID matchID, IncrementalInventoryID[] checkIDs)
	{
		IncrementalInventoryID returnID = null;
		if (checkIDs != null)
		{
			for (IncrementalInventoryID checkID:checkIDs)
			{
				if (matchID.equalsIgnoreTimestamp(checkID) && (returnID == null || checkID.timestamp > returnID.timestamp))
					returnID = checkID;
			}
		}
		return returnID;
	}

	/**
	 * The newest of checkIDs with the source and destination of matchID, at any level, or null.
	 */
	public static IncrementalInventoryID getMatchingIDForSourceDestination(IncrementalInventoryID matchID, IncrementalInventoryID[] checkIDs)
	{
		IncrementalInventoryID returnID = null;
		if (checkIDs != null)
		{
			for (IncrementalInventoryID checkID:checkIDs)
			{
				if (matchID.matchesSourceDestination(checkID) && (returnID == null || checkID.timestamp > returnID.timestamp))
					returnID = checkID;
			}
		}
		return returnID;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof IncrementalInventoryID))
			return false;
		IncrementalInventoryID other = (IncrementalInventoryID)obj;
		return equalsIgnoreTimestamp(other) && timestamp == other.timestamp;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(source, destinationPath, mediaSetID, level, summary, timestamp);
	}

	@Override
	public String toString()
	{
		return "IncrementalInventoryID(" + source + ", " + (mediaSetID != null ? mediaSetID : destinationVolume + ":" + destinationPath)
			+ ", level " + level + (summary ? " summary" : "") + ", " + timestamp + ")";
	}
}
