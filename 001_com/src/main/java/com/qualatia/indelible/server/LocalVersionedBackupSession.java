/*
 * Backup session for a local file-system destination. It also keeps the time of the version being
 * written and an inventory manager for that version. Callers set both as plain fields.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.util.User;

import java.io.IOException;
import java.util.Date;

public class LocalVersionedBackupSession extends LocalBackupSession
{
	private Date versionTime;
	private InventoryManager currentVersionInventory;
	
	public LocalVersionedBackupSession(InternalBackupServer server,
			LocalFSBackupDest destination, LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner) 
	{
		super(server, destination, loggerGroup, trashCanOwner);
		
	}

	public Date getVersionTime()
	{
		return versionTime;
	}

	/**
	 * Only records the time locally. The two-argument overload also reports it to the server.
	 */
	public void setVersionTime(Date versionTime)
	{
		this.versionTime = versionTime;
	}
	
	@Override
	public void setVersionTime(Date versionTime, int incrementalLevel) throws IOException
	{
		this.versionTime = versionTime;
		// The field is assigned before the server call, so it keeps the new time even if the
		// server throws IOException.
		server.setBackupVersionTimeAndIncrementalLevel(this, versionTime, incrementalLevel);
	}

	public InventoryManager getCurrentVersionInventory() 
	{
		return currentVersionInventory;
	}

	public void setCurrentVersionInventory(InventoryManager currentVersionInventory) 
	{
		this.currentVersionInventory = currentVersionInventory;
	}
}
