/*
 * Describes a versioned backup destination by a volume ID plus the IDs of the server and of its
 * security server, with the server ID null for the cloud service. Equality and hashing rest on the
 * volume and server IDs, not on the name, and the name only labels messages and toString.
 * Availability is found by asking each known server proxy for its list of volumes.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSClient;
import com.qualatia.indelible.indeliblefs.firehose.IndelibleFSServerProxy;
import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.IndelibleFSObjectID;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.RestoreServer;

import java.io.IOException;
import java.util.Date;

/**
 * Destination on a volume of a network file-system server (serverID set) or of the cloud service
 * (serverID null). Only the volume listing of the servers is available in this build, so the
 * destination can be set up and checked for availability, but backing up to it or restoring from
 * it is refused with an IOException.
 */
public class IndelibleFSBackupDest extends BackupDest
{
	private static final long serialVersionUID = 6113860285413077591L;
	/**
	 * Never null: the constructor refuses null, and hashCode, equals and available all dereference
	 * it.
	 */
	private IndelibleFSObjectID volumeID;
	/**
	 * A null serverID selects the cloud destination type and the cloud volume listing.
	 * securityServerID is only stored and returned.
	 */
	private EntityID serverID, securityServerID;
	private String name;

	public static IndelibleFSBackupDest getIndelibleFSBackupDest(IndelibleFSObjectID volumeID, EntityID serverID, EntityID securityServerID, String name)
	{
		return new IndelibleFSBackupDest(volumeID, serverID, securityServerID, name);
	}

	protected IndelibleFSBackupDest(IndelibleFSObjectID volumeID, EntityID serverID, EntityID securityServerID, String name)
	{
		if (volumeID == null)
			throw new IllegalArgumentException("volumeID cannot be null");
		this.volumeID = volumeID;
		this.serverID = serverID;
		this.securityServerID = securityServerID;
		this.name = name;
		// Every instance carries the kVersionedDest option.
		addOption(kVersionedDest);
	}

	public IndelibleFSObjectID getIndelibleFSVolume() throws IOException
	{
		return volumeID;
	}

	public EntityID getIndelibleFSServerID()
	{
		return serverID;
	}

	public EntityID getIndelibleFSSecurityServerID()
	{
		return securityServerID;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public DestinationType getDestinationType()
	{
		return serverID != null ? DestinationType.kIndelibleServerDestination : DestinationType.kIndelibleCloudDestination;
	}

	@Override
	public BackupServer getBackupServer(Date versionTime, int incrementalLevel, LoggerGroup<BackupLoggerPhases> loggerGroup, boolean readOnly)
			throws IOException, KeysDontMatchException
	{
		throw new IOException("Backing up to network volume " + name + " is not supported by this build");
	}

	@Override
	public RestoreServer getRestoreServer(String backupSetName, InventoryID mostCurrentMedia, boolean readOnly,
			LoggerGroup<RestoreLoggerPhases> loggerGroup, boolean skipContents) throws IOException, KeysDontMatchException
	{
		throw new IOException("Restoring from network volume " + name + " is not supported by this build");
	}

	@Override
	public boolean checkForKeyChange() throws IOException
	{
		return false;
	}

	@Override
	public boolean needsRemoteBackupServer()
	{
		return false;
	}

	/**
	 * True when a server that answers lists the volume.
	 */
	@Override
	public boolean available()
	{
		// Server destinations look in the file-system volume listing and cloud destinations look
		// in the cloud listing, using the same list of connected servers.
		String kind = serverID != null ? IndelibleFSServerProxy.kFSVolumes : IndelibleFSServerProxy.kCloudVolumes;
		for (IndelibleFSServerProxy curServer : IndelibleFSClient.getServers())
		{
			try
			{
				// With a server ID, only the proxy whose ID string matches is asked. A cloud
				// destination asks every proxy in turn.
				if (serverID != null && !serverID.toString().equals(curServer.getServerID()))
					continue;
				for (String [] curVolume : curServer.listVolumes(kind))
				{
					// Each listed volume is an array whose first entry is its ID string, which is
					// compared with this destination's volume ID.
					if (volumeID.toString().equals(curVolume[0]))
						return true;
				}
			}
			catch (IOException e)
			{
				// This server is gone, try the next
			}
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Only the volume ID is hashed. Equal destinations share it, so this agrees with equals,
		// and the same volume on two servers merely collides.
		return volumeID.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof IndelibleFSBackupDest))
			return false;
		IndelibleFSBackupDest other = (IndelibleFSBackupDest)obj;
		// Two destinations are equal when the volume IDs match and the server IDs are both null or
		// equal. So a cloud destination and a server destination with the same volume ID differ.
		return volumeID.equals(other.volumeID) && (serverID == null ? other.serverID == null : serverID.equals(other.serverID));
	}

	@Override
	public String toString()
	{
		return name;
	}
}
