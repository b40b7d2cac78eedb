/*
 * When given a LocalBackupDest, stores that destination's info directory name. accept then rejects
 * any entry with exactly that name, in whatever directory is being listed.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.LocalBackupDest;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter that excludes the Indelible info directory of a local backup destination.
 */

public class ExcludeIndelibleDirs implements FilenameFilter 
{

	String excludeDirName;

	public ExcludeIndelibleDirs(BackupDest backupDest)
	{
		if (backupDest instanceof LocalBackupDest)
		{
			LocalBackupDest localDest = (LocalBackupDest)backupDest;
			excludeDirName = localDest.getInfoDirName();
		}
		else
			excludeDirName = "";
	}
	
	@Override
	public boolean accept(File dir, String name) {
		if (name.equals(excludeDirName))
			return false;
		return true;
	}

}
