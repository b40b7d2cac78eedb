package com.qualatia.indelible.client.linux;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.server.LocalCDDVDBackupServer;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.discburning.standin.FolderDiscBurning;

import java.io.IOException;
import java.util.Date;

/**
 * Linux CD/DVD backup server. It supplies the disc burner (the folder burner stand-in), the file
 * copier and the metadata comparison.
 */
public class LinuxLocalCDDVDBackupServer extends LocalCDDVDBackupServer
{
	public LinuxLocalCDDVDBackupServer(LocalBackupDest inDestination,
			Date versionTime, int incrementalLevel,
			LoggerGroup inLogger, boolean inReadOnly) throws IOException, KeysDontMatchException
	{
		super(inDestination, versionTime, incrementalLevel, inLogger, inReadOnly);
	}

	@Override
	protected DiscBurning getDiscBurning() throws IOException
	{
		return newDiscBurning();
	}

	/**
	 * The burner of this machine: the folder burner stand-in, its folder and media size taken from
	 * the system properties or else the client preferences of the same names.
	 */
	static DiscBurning newDiscBurning()
	{
		return new FolderDiscBurning(IndelibleClientPreferences.getProperties().getProperty(FolderDiscBurning.kDirProperty),
				IndelibleClientPreferences.getProperties().getProperty(FolderDiscBurning.kMediaSizeProperty));
	}

	@Override
	protected FileCopy getFileCopier()
	{
		return new FileCopy();
	}

	/**
	 * The volume format's comparison, as for a Linux folder destination.
	 */
	@Override
	protected boolean metadataDiffers(ClientFileMetaData metaDataA,
			ClientFileMetaData metaDataB)
	{
		return volumeFormat.metadataDiffers(metaDataA, metaDataB);
	}

	@Override
	protected Volume[] getVolumesForMountedMedia(BurnDevice curBurnDevice)
	{
		return new Volume[0];
	}
}
