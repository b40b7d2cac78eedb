/*
 * Extends the local-filesystem backup format on macOS so that changes to a file's resource fork
 * alone are not missed. Before handing each file to the inherited backupFile, it compares the
 * source with the existing destination copy and may shift modification times forward.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.LocalBackupSession;
import com.qualatia.indelible.server.LocalFSBackupFormat;
import com.qualatia.indelible.server.LocalFSVolumeUtils;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

public class MacOSXLocalFSBackupFormat extends LocalFSBackupFormat
{
	public MacOSXLocalFSBackupFormat(LocalBackupDest backupDest, LocalFSVolumeUtils volumeUtils)
	{
		super(backupDest, volumeUtils);
	}

	/**
	 * The Finder's custom folder icon file name ends in a carriage return, which is why the
	 * literal includes "\r".
	 */
	public static final String kIconFileName = "Icon\r";
	@Override
	public void backupFile(LocalBackupSession session, FilePath sourcePath,
			FilePackage sourceFilePackage, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status) throws IOException,
			AbortedException, RemoteException
	{
		// If the existing destination copy has the same modify time as the source but a
		// different resource length, skew the source modify time forward by a second so
		// the change is seen.  For an icon file the parent directory is skewed too.
		FilePath destinationPath = getDestinationPath(session, sourcePath, false, false);
		// The destination copy is resolved beneath the session's working root on its root volume.
		ClientFile destinationCF = session.getRootVolume().getClientFile(
				session.getWorkingRoot(), destinationPath.getPath());
		if (destinationCF.exists())
		{
			MacOSXFileMetaData destinationMD = (MacOSXFileMetaData) destinationCF.getMetaData();
			MacOSXFileMetaData sourceMD = (MacOSXFileMetaData) sourceFilePackage.getMetaData();
			// Example: both copies dated 10:00:00 with resource lengths 0 and 512 give the source
			// 10:00:01. Differing times or equal resource lengths leave everything unchanged.
			if (destinationMD.getModifyTime().equals(sourceMD.getModifyTime()))
			{
				if (destinationMD.getResourceLength() != sourceMD.getResourceLength())
				{
					// This changes only the metadata object in the source package handed to the
					// superclass, whereas the parent directory's new time below is written back
					// with setMetaData.
					sourceMD.setModifyTime(new Date(sourceMD.getModifyTime().getTime() + 1000L));
					if (sourcePath.getName().equals(kIconFileName))
					{
						FilePath sourceParentPath = sourcePath.getParent();
						// A source at the root has no parent, so only the file itself is skewed.
						if (sourceParentPath != null)
						{
							ClientFile sourceParent = SystemInfo.getSystemInfo().getClientFileForPath(sourceParentPath);
							MacOSXFileMetaData sourceParentMD = (MacOSXFileMetaData)sourceParent.getMetaData();
							sourceParentMD.setModifyTime(new Date(sourceParentMD.getModifyTime().getTime() + 1000L));
							sourceParent.setMetaData(sourceParentMD);
						}
					}
				}
			}
		}
		// Runs whether or not a time was adjusted.
		super.backupFile(session, sourcePath, sourceFilePackage, pauser, progress, status);
		
	}
	
}
