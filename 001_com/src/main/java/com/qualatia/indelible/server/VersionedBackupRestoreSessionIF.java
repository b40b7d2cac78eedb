package com.qualatia.indelible.server;

import com.qualatia.util.ClientFile;

import java.io.IOException;
import java.util.Date;

/**
 * The VersionedBackupRestoreSessionIF adds access to the time of the backup (versionTime) plus the ability to access
 * backups relative to a tree.
 */
public interface VersionedBackupRestoreSessionIF extends RestoreSession
{
	/**
	 * Returns a localization independent version time for the session
	 */
	public Date getVersionTime();
	
	/**
	 * Return the backup directory that corresponds to the backup closest to and before the request time
	 * @param path
	 */
	public ClientFile getClosestVersionDirForDirectory(ClientFile path)
	throws IOException;
	
	/**
	 * Return the "versions" directory that corresponds to the path for this backup
	 */
	public ClientFile getVersionsDirForDirectory(ClientFile path) throws IOException;
}
