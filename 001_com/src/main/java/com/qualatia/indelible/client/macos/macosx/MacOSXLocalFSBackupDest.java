/*
 * Describes a macOS local-filesystem backup destination rooted at a file or a volume set. It takes
 * its file and directory names from MacOSXLocalBackupDestUtils. It picks the volume format from
 * the backup type, the Time Machine flag and the destination's filesystem type. A restore server
 * is opened over a multi-volume set when a discinfo file exists in the master info directory, and
 * over the plain volume format otherwise.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.VolumeSet;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.IncrementalLocalFSBackupFormat;
import com.qualatia.indelible.server.LocalFSBackupServer;
import com.qualatia.indelible.server.LocalMultiVolumeRestoreServer;
import com.qualatia.indelible.server.RestoreServer;
import com.qualatia.indelible.server.VersionedLocalFSBackupFormat;
import com.qualatia.util.ClientFile;
import com.qualatia.util.macos.macosx.MacOSXVolume;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class MacOSXLocalFSBackupDest extends LocalFSBackupDest implements Serializable{
	/**
	 * Fixed so that serialized destinations stay readable as the class changes.
	 */
	static final long serialVersionUID = 5439444452336319130L;

	/**
	 * Read by createVolumeFormat to choose between the Time Machine and the plain versioned format
	 * for versioned destinations.
	 */
	private boolean timeMachineFormat;

	
	public MacOSXLocalFSBackupDest(ClientFile inRoot)
	{
		super();
		setRoot(inRoot);
	}

	public boolean isTimeMachineFormat() {
		return timeMachineFormat;
	}

	public void setTimeMachineFormat(boolean timeMachineFormat) {
		this.timeMachineFormat = timeMachineFormat;
		getVolumeFormat();
	}
	@Override
	public RestoreServer getRestoreServer(String backupDestFolder, InventoryID tempInventoryID, boolean deleteInventoryOnClose, LoggerGroup logger, boolean readOnly) throws IOException, KeysDontMatchException
	{
		// The volume format is opened in the requested read-only mode before the discinfo check,
		// so both kinds of restore server see it open.
		if (volumeFormat == null)
			getVolumeFormat();
		volumeFormat.open(readOnly);
		try
		{
			// An IOException while checking for discinfo is treated the same as the file being
			// absent, which falls through to the single-volume server.
			if (getMasterInfoDir().getChild("discinfo").isFile())
			{
				return new LocalMultiVolumeRestoreServer(this, logger, tempInventoryID, deleteInventoryOnClose);
			}
		} catch (IOException ioe)
		{
			// No discinfo file
		}
		LocalFSBackupServer backupServer = new LocalFSBackupServer(this, volumeFormat, readOnly);
		return backupServer;
	}

	public MacOSXLocalFSBackupDest(VolumeSet inSet)
	{
		super();
		setVolumeSet(inSet);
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
	public String getDiscInfoFileName()
	{
		return MacOSXLocalBackupDestUtils.getDiscInfoFileName();
	}

	@Override
	protected MacOSXLocalFSVolumeUtils getVolumeUtils()
	{
		// A null destination volume gives a non-AFP utility; a new instance is built on every
		// call.
		boolean isAFP = false;
		if (destinationVolume != null)
			isAFP = ((MacOSXVolume)destinationVolume).getFsType().equals("afpfs");
		
		return new MacOSXLocalFSVolumeUtils(isAFP);
	}

	@Override
	public boolean needsRemoteBackupServer()
	{
		// Needs destinationVolume to be set; only a remote volume of type "afpfs" qualifies, so a
		// remote "smbfs" volume returns false.
		return (destinationVolume.isRemote() && destinationVolume.getFsType().equals("afpfs"));
	}

	@Override
	protected void createVolumeFormat(Logger logger)
	{
		switch(getOptions().getBackupType())
		{
		case kVersionedDest:
			if (isTimeMachineFormat())
				volumeFormat = new TimeMachineLocalFSBackupFormat(this, getVolumeUtils());
			else
				volumeFormat = new VersionedLocalFSBackupFormat(this, getVolumeUtils());
			break;
		case kIncrementalDest:
			volumeFormat = new IncrementalLocalFSBackupFormat(this, getVolumeUtils());
			break;
		// Every other backup type uses the non-HFS format on AFP or SMB destinations and the macOS
		// local format otherwise, including when no destination volume is known.
		default:
			if (getDestinationVolume() != null && 
					(getDestinationVolume().getFsType().equals("afpfs") || getDestinationVolume().getFsType().equals("smbfs")))
				volumeFormat = new MacOSXNonHFSBackupFormat(this, getVolumeUtils());
			else
				volumeFormat = new MacOSXLocalFSBackupFormat(this, getVolumeUtils());
			break;
		}
	}
}
