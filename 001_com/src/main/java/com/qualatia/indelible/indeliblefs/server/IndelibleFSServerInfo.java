// Stand-in for the network file-system library's IndelibleFSServerInfo (served by no registry; kept
// in 001_com because it names the program's EntityID): what the executor tells the GUI about one
// network file-system server.
package com.qualatia.indelible.indeliblefs.server;

import com.qualatia.indelible.oid.EntityID;

import java.io.Serializable;

public class IndelibleFSServerInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final EntityID serverID;
	private final EntityID securityServerID;

	public IndelibleFSServerInfo(EntityID serverID, EntityID securityServerID)
	{
		this.serverID = serverID;
		this.securityServerID = securityServerID;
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
