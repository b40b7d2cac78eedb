/*
 * Describes a local Linux folder, or a set of volumes, as a backup destination, and supplies the
 * names and suffixes that the local file-system format uses inside it. A destination built from a
 * root clears its options before the root is set. One built from a volume set takes the set as it
 * is. For a restore it picks a multi-volume restore server when a disc info file exists, and
 * otherwise a single-volume backup server over the same volume format.
 */
package com.qualatia.indelible.client.linux;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.VolumeSet;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.LocalFSBackupServer;
import com.qualatia.indelible.server.LocalFSVolumeUtils;
import com.qualatia.indelible.server.LocalMultiVolumeRestoreServer;
import com.qualatia.indelible.server.RestoreServer;
import com.qualatia.util.ClientFile;

import java.io.IOException;
import java.io.Serializable;

/**
 * A folder or volume of this Linux machine as backup destination. The destination's own data
 * lives in the ".indelible-info" folder at its root.
 */
public class LinuxLocalFSBackupDest extends LocalFSBackupDest implements Serializable
{
	static final long serialVersionUID = -2816413320846233101L;

	public LinuxLocalFSBackupDest(ClientFile inRoot)
	{
		super();
		resetOptions();	// No type yet: the one addOption gives (as IndelibleCmd's) must be the only type bit
		setRoot(inRoot);
	}

	public LinuxLocalFSBackupDest(VolumeSet inSet)
	{
		super();
		setVolumeSet(inSet);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public RestoreServer getRestoreServer(String backupDestFolder, InventoryID tempInventoryID, boolean deleteInventoryOnClose, LoggerGroup logger, boolean readOnly) throws IOException, KeysDontMatchException
	{
		// The format is opened with the caller's read-only flag before the info directory is
		// probed, and only that probe sits inside the try.
		getVolumeFormat().open(readOnly);
		try
		{
			if (getMasterInfoDir().getChild(getDiscInfoFileName()).isFile())
				return new LocalMultiVolumeRestoreServer(this, logger, tempInventoryID, deleteInventoryOnClose);
		}
		catch (IOException e)
		{
			// No disc info, so a single volume
		}
		return new LocalFSBackupServer(this, volumeFormat, readOnly);
	}

	@Override
	public String getInfoDirName()
	{
		return ".indelible-info";
	}

	@Override
	public String getInfoFileName()
	{
		return "indelible-backup-dest-info.xml";
	}

	@Override
	public String getCompressedFileExtension()
	{
		// A password-protected destination also encrypts the compressed copy, so "a.txt" is stored
		// as "a.txt.gz.enc".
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
		return "indelible-keys";
	}

	@Override
	public String getFileListFileName()
	{
		return "files";
	}

	@Override
	public String getDiscInfoFileName()
	{
		return "discinfo";
	}

	@Override
	protected LocalFSVolumeUtils getVolumeUtils()
	{
		return new LinuxLocalFSVolumeUtils();
	}

	@Override
	public boolean needsRemoteBackupServer()
	{
		return false;
	}
}
