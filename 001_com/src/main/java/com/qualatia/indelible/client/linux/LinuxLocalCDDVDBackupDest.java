/*
 * Names the files and formats for writing backups to CD/DVD on Linux. getBackupServer defaults the
 * root to "/" and returns a new LinuxLocalCDDVDBackupServer. createVolumeFormat builds a
 * LinuxLocalCDDVDBackupFormat with LinuxLocalFSVolumeUtils. The remaining overrides return fixed
 * names for the info directory, the info, key, disc info and file list files, and the compressed
 * and encrypted extensions.
 */
package com.qualatia.indelible.client.linux;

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

/**
 * Local CD/DVD destination rooted at "/". It supports backups only, because getRestoreServer
 * always throws. File names are those of LinuxLocalFSBackupDest, so a burned disc
 * reads back as a Linux local destination.
 */
public class LinuxLocalCDDVDBackupDest extends LocalCDDVDBackupDest implements Serializable
{
	
	/**
	 * Fixed so that Java serialization matches saved instances against this class.
	 */
	static final long serialVersionUID = 6087207611562290135L;
	static final String infoDirName = ".indelible-info";
	static final String infoFileName = "indelible-backup-dest-info.xml";
	static final String keyFileName = "indelible-keys";
	
	
	@Override
	public BackupServer getBackupServer(Date versionTime, int incrementalLevel, LoggerGroup<BackupLoggerPhases> logger, boolean readOnly) throws IOException, KeysDontMatchException
	{
		// Only an unset root is replaced; a root already set is kept.
		if (rootPath == null)
			rootPath = FilePath.getFilePath("/");
		// A new server on every call, built from this destination and the caller's version time,
		// incremental level, logger and read-only flag.
		BackupServerBase backupServer = new LinuxLocalCDDVDBackupServer(this, versionTime, incrementalLevel, logger, readOnly);
		return backupServer;
	}

	@Override
	public String getDiscInfoFileName()
	{
		return "discinfo";
	}
	
	@Override
	public String getInfoDirName()
	{
		return infoDirName;
	}

	@Override
	public String getInfoFileName()
	{
		return infoFileName;
	}

	@Override
	public String getCompressedFileExtension() 
	{
		// Password-protected destinations get ".gz.enc", the compressed extension followed by the
		// encrypted one; all others get ".gz".
		return getOptions().isPasswordProtected() ? ".gz.enc" : ".gz";
	}

	@Override
	public String getEncryptedFileExtension() 
	{
		return ".enc";
	}

	@Override
	public String getKeyFileName() 
	{
		return keyFileName;
	}
	
	@Override
	public String getFileListFileName()
	{
		return "files";
	}

	@Override
	public void createVolumeFormat(Logger logger) 
	{
		try
		{
			// Any failure, including Errors, is logged and rethrown as InternalError. In that case
			// volumeFormat keeps its previous value.
			volumeFormat = new LinuxLocalCDDVDBackupFormat(this, new LinuxLocalFSVolumeUtils(), logger);
		} catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught unexpected exception creating LinuxLocalCDDVDDestinationVolumeFormat"), t);
			throw new InternalError("Could not create LinuxLocalCDDVDDestinationVolumeFormat");
		}
	}

	@Override
	protected LocalFSVolumeUtils getVolumeUtils() 
	{
		// A new utils object on each call, of the same type that createVolumeFormat builds the
		// format with.
		return new LinuxLocalFSVolumeUtils();
	}
}
