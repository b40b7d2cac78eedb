/*
 * Describes a local CD/DVD backup destination on Mac OS X. It creates the matching backup server
 * and volume-format objects. For its info directory, info, disc-info, key and file-list file names
 * and its file extensions it delegates to MacOSXLocalBackupDestUtils; there the compressed
 * extension depends on the password-protection option.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.BackupServerBase;
import com.qualatia.indelible.server.LocalFSVolumeUtils;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class MacOSXLocalCDDVDBackupDest extends LocalCDDVDBackupDest implements Serializable
{
	
	static final long serialVersionUID = -4121167213590723716L;
	static final String infoDirName = ".indelible-info";
	static final String infoFileName = "indelible-backup-dest-info.xml";
	static final String keyFileName = "indelible-keys";
	
	
	/**
	 * Defaults rootPath to "/" before the server is built, so a destination whose root was never
	 * set still produces a server.
	 */
	@Override
	public BackupServer getBackupServer(Date versionTime, int incrementalLevel, LoggerGroup<BackupLoggerPhases> logger, boolean readOnly) throws IOException, KeysDontMatchException
	{
		if (rootPath == null)
			rootPath = FilePath.getFilePath("/");
		BackupServerBase backupServer = new MacOSXLocalCDDVDBackupServer(this, versionTime, incrementalLevel, logger, readOnly);
		return backupServer;
	}

	@Override
	public String getDiscInfoFileName()
	{
		return MacOSXLocalBackupDestUtils.getDiscInfoFileName();
	}
	
	@Override
	public String getInfoDirName()
	{
		return MacOSXLocalBackupDestUtils.getInfoDirName();
	}

	@Override
	public String getInfoFileName()
	{
		return MacOSXLocalBackupDestUtils.getInfoFileName();
	}

	/**
	 * Gives ".as.gz.enc" when the options are password protected and ".as.gz" otherwise.
	 */
	@Override
	public String getCompressedFileExtension() 
	{
		return MacOSXLocalBackupDestUtils.getCompressedFileExtension(getOptions().isPasswordProtected());
	}

	@Override
	public String getEncryptedFileExtension() 
	{
		return MacOSXLocalBackupDestUtils.getEncryptedFileExtension();
	}

	@Override
	public String getKeyFileName() 
	{
		return MacOSXLocalBackupDestUtils.getKeyFileName();
	}
	
	@Override
	public String getFileListFileName()
	{
		return MacOSXLocalBackupDestUtils.getFileListFileName();
	}

	@Override
	public void createVolumeFormat(Logger logger) 
	{
		try
		{
			// Any Throwable, including unchecked ones, is logged and rethrown as InternalError, so
			// callers see a failure here as an Error rather than a checked exception.
			volumeFormat = new MacOSXLocalCDDVDBackupFormat(this, new MacOSXLocalFSVolumeUtils(false), logger);
		} catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught unexpected exception creating MacOSXLocalCDDVDDestinationVolumeFormat"), t);
			throw new InternalError("Could not create MacOSXLocalCDDVDDestinationVolumeFormat");
		}
	}

	@Override
	public boolean needsRemoteBackupServer()
	{
		return false;
	}

	@Override
	protected LocalFSVolumeUtils getVolumeUtils() 
	{
		// Gives a new instance on each call, built with the same false flag that
		// createVolumeFormat passes.
		return new MacOSXLocalFSVolumeUtils(false);
	}


}
