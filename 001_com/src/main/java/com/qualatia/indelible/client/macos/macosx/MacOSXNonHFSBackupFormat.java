/*
 * Writes an XML sidecar next to each backed-up item: every backupDirectory and backupFile override
 * first runs the inherited backup, then maps the source path to its location under the session's
 * working root and calls writeMetaData. A directory's metadata goes into a file named
 * "dir-meta-data" in the info directory for that directory itself. A file or symlink's metadata
 * goes into a "meta-data" folder in the info directory of its parent, in a file named after the
 * entry.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.LocalBackupSession;
import com.qualatia.indelible.server.LocalFSBackupFormat;
import com.qualatia.indelible.server.LocalFSVolumeUtils;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MacOSXNonHFSBackupFormat extends LocalFSBackupFormat
{
	protected InventoryManager lastIncrementalInventory;
	/**
	 * Folder inside a parent directory's info directory that holds one metadata file per
	 * non-directory entry.
	 */
	public static final String kMetaDataDirName = "meta-data";
	/**
	 * File inside a directory's own info directory that holds that directory's metadata.
	 */
	public static final String kMetaDataForDirName = "dir-meta-data";
	
	public MacOSXNonHFSBackupFormat(LocalBackupDest backupDest,
			LocalFSVolumeUtils volumeUtils)
	{
		super(backupDest, volumeUtils);
	}

	public void writeMetaData(LocalBackupSession session, FilePath destinationPath, ClientFileMetaData sourceMD) throws IOException
	{
		// Directories keep their metadata beside themselves, so only non-directories switch to the
		// parent path.
		FilePath mdDestinationDirPath = destinationPath;
		if (!sourceMD.isDirectory())
			mdDestinationDirPath = destinationPath.getParent();
		
		ClientFile mdDestinationDir = SystemInfo.getSystemInfo().getClientFileForPath(mdDestinationDirPath);
		ClientFile infoDir = destination.getInfoDirForDirectory(mdDestinationDir, true);
		ClientFile mdFile;
		if (sourceMD.isDirectory())
		{
			mdFile = infoDir.getChild(kMetaDataForDirName);
		}
		else
		{
			ClientFile mdDir = infoDir.getChild(kMetaDataDirName);
			// An existing non-directory under the meta-data name blocks the output; this is logged
			// as a warning and the item's metadata is skipped without failing the backup.
			if (mdDir.exists())
			{
				if (!mdDir.isDirectory())
				{
					session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).warn(new WarnLogMessage("{0} is not a directory, skipping meta-data output", mdDir.getAbsolutePath()));
					return;
				}
			}
			else
			{
				// A failure to create the folder is logged as an error and the metadata is
				// skipped, again without throwing.
				if (!mdDir.mkdir())
				{
					session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Could not create meta-data dir {0}, skipping meta-data output", mdDir.getAbsolutePath()));
					return;
				}
			}
			// Example: for destination ".../work/docs/a.txt" the metadata lands in
			// "meta-data/a.txt" inside the info directory for ".../work/docs".
			mdFile = mdDir.getChild(destinationPath.getName());
		}
		Document mdDoc = new DocumentImpl();
		Element rootElement;
		// The root element names the type; any type other than 1, 2 or 5 is logged and no file is
		// written.
		switch (sourceMD.getFileType())
		{
		case 1:
			rootElement = mdDoc.createElement("file");
			break;
		case 2:
			rootElement = mdDoc.createElement("directory");
			break;
		case 5:
			rootElement = mdDoc.createElement("symlink");
			break;
		default:
			session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Unknown file type for {0}", destinationPath));
			return;
		}
		mdDoc.appendChild(rootElement);
		rootElement.appendChild(MacOSXBackupServerUtils.metadataToXML(mdDoc, (MacOSXFileMetaData)sourceMD));
		
		// The document is a "file", "directory" or "symlink" root wrapping one "metadata" element,
		// serialized to the chosen file.
		XMLUtils.serializeToFile(mdDoc, mdFile);
	}
	

	@Override
	public void backupDirectory(LocalBackupSession session,
			ClientFile sourceDirCF, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status)
			throws IOException, AbortedException
	{
		// The inherited backup runs first, so metadata is written only after the directory itself
		// has been handled; if the inherited call throws, no metadata is written.
		super.backupDirectory(session, sourceDirCF, pauser, progress, status);
		FilePath backupPartialPath = session.getBackupPartialPath(sourceDirCF.getFilePath());
		// The destination is the session's working root joined with the source path's partial path
		// relative to the backup, the same mapping all three overrides use.
		FilePath destinationPath = session.getWorkingRoot().getFilePath().getChild(backupPartialPath);
		writeMetaData(session, destinationPath, sourceDirCF.getMetaData());
	}

	@Override
	public void backupDirectory(LocalBackupSession session,
			FilePath sourcePath, String[] sourceList,
			ClientFileMetaData sourceMD, boolean isMountPoint,
			PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status)
			throws IOException, AbortedException
	{
		// Same order as the ClientFile overload, but the metadata is taken from the supplied
		// sourceMD instead of being read from the source.
		super.backupDirectory(session, sourcePath, sourceList, sourceMD,
				isMountPoint, pauser, progress, status);
		FilePath backupPartialPath = session.getBackupPartialPath(sourcePath);
		FilePath destinationPath = session.getWorkingRoot().getFilePath().getChild(backupPartialPath);

		writeMetaData(session, destinationPath, sourceMD);
	}

	@Override
	public void backupFile(LocalBackupSession session, FilePath sourcePath,
			FilePackage sourceFilePackage, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status)
			throws IOException, AbortedException, RemoteException
	{
		// Runs the inherited file backup first, then writes the sidecar from the package's
		// metadata.
		super.backupFile(session, sourcePath, sourceFilePackage, pauser, progress, status);
		FilePath backupPartialPath = session.getBackupPartialPath(sourcePath);
		FilePath destinationPath = session.getWorkingRoot().getFilePath().getChild(backupPartialPath);
		
		writeMetaData(session, destinationPath, sourceFilePackage.getMetaData());
	}

}
