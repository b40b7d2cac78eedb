/*
 * Serializable description of a volume: its object ID, the IDs of its server and its security
 * server, and its name. The values are set only in the constructor and read back through getters.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.oid.EntityID;
import com.qualatia.indelible.oid.IndelibleFSObjectID;

import java.io.Serializable;

public class IndelibleVolumeDescriptor implements Serializable
{
	private static final long serialVersionUID = -2193356816644572636L;
	private IndelibleFSObjectID objectID;
	EntityID serverID;
	EntityID securityServerID;
	private String volumeName;
	
	public IndelibleVolumeDescriptor(IndelibleFSObjectID objectID,  EntityID serverID, EntityID securityServerID, String volumeName)
	{
		this.objectID = objectID;
		this.serverID = serverID;
		this.securityServerID = securityServerID;
		this.volumeName = volumeName;
	}

	public String getVolumeName()
	{
		return volumeName;
	}

	public IndelibleFSObjectID getObjectID()
	{
		return objectID;
	}

	public EntityID getServerID()
	{
		return serverID;
	}

	public EntityID getSecurityServerID()
	{
		return securityServerID;
	}
}
