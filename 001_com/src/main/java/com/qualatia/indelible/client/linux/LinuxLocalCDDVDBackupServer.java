package com.qualatia.indelible.client.linux;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.LocalBackupSession;
import com.qualatia.indelible.server.LocalCDDVDBackupServer;
import com.qualatia.indelible.server.LocalIncrementalBackupSession;
import com.qualatia.indelible.server.RestoreDescription;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.discburning.standin.FolderDiscBurning;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.pauseabort.PauserControllerIF;

import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.PublicKey;
import java.util.ArrayList;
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

	/**
	 * Incremental or versioned-removable destinations let the volume format compare against
	 * earlier sessions, and the session must then be a LocalIncrementalBackupSession or the cast
	 * throws. Any other destination treats every directory as new.
	 */
	public FileBackupStatus backupRequiredForDirectory(LocalBackupSession session, FilePath checkPath, ClientFileMetaData sourceMD, String[] nodesInDirectory) throws IOException
	{
		if (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest())
			return volumeFormat.shouldBackupForIncremental((LocalIncrementalBackupSession) session, checkPath, sourceMD, logger);
		else
			return FileBackupStatus.kBackupNewFile;
	}

	/**
	 * Same rule as for directories: only incremental or versioned-removable destinations consult
	 * the volume format; otherwise the file is always backed up as new.
	 */
	public FileBackupStatus backupRequiredForFile(LocalBackupSession session, FilePath checkPath, ClientFileMetaData sourceMD) throws IOException
	{
		if (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest())
			return volumeFormat.shouldBackupForIncremental((LocalIncrementalBackupSession) session, checkPath, sourceMD, logger);
		else
			return FileBackupStatus.kBackupNewFile;		
	}

	public FileCopyQueue restoreFiles(RestoreDescription filesToRestore,
			PauserControllerIF pauser) throws IOException, AbortedException
	{
		return null;
	}

	/**
	 * Totals are kept on the server and also pushed to the session's progress, so both report the
	 * same figures.
	 */
	public void setOverallBackupStats(LocalBackupSession session, int inTotalFiles, long inTotalBytes)
	{
		totalFiles = inTotalFiles;
		totalBytes = inTotalBytes;
		session.getProgress().setTotalFilesToBeBackedup(totalFiles);
		session.getProgress().setTotalBytesToBeBackedup(totalBytes);
	}

	@Override
	public boolean supportsSegmentCheck()
	{
		return false;
	}

	/**
	 * Only the alwaysPrestage flag decides; the file and its metadata are not consulted.
	 */
	protected boolean shouldPrestageFile(ClientFile sourceFile, ClientFileMetaData sourceMD)
	{
		if (alwaysPrestage)
			return true;
		return false;
	}

	public void backupFile(LocalBackupSession localBackupSession,
			FilePath sourcePath, FilePackage sourceFilePackage,
			PauserControlleeIF pauser, FileBackupStatus status) throws IOException,
			AbortedException, RemoteException
	{
	}

	public void deleteDirectory(ClientFile directoryToDelete,
			PauserControlleeIF pauser) throws IOException, AbortedException
	{
		// No directory deletes in this format
		
		
	}

	public void deleteFile(ClientFile deleteFile, ClientFile checkFile,
			ClientFile destDir, PauserControlleeIF pauser) throws IOException,
			AbortedException
	{
		// No file deletes in this format		
	}

	public void postProcessDirectory(LocalBackupSession localBackupSession,
			FilePath directoryToPostProcess, ClientFileMetaData sourceMD,
			PauserControlleeIF pauser) throws AbortedException, IOException
	{
		// Clone destinations get no directory info written.
		if (destination.getOptions().isClone())
			return;
		// Pause or abort is honoured before anything is written for this directory.
		pauser.checkPauseAndAbort();
		FilePath backupPartialPath = localBackupSession.getBackupPartialPath(directoryToPostProcess);
		// The destination directory is the source path's partial backup path resolved under the
		// session's working root.
		ClientFile destDir = localBackupSession.getWorkingRoot().getChild(backupPartialPath);
		volumeFormat.writeDirectoryInfo(localBackupSession, backupPartialPath, destDir);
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
	 * A missing side counts as unchanged when the present side is a directory; otherwise both
	 * sides must be present and loosely equal.
	 */
	@Override
	protected boolean metadataDiffers(ClientFileMetaData metaDataA,
			ClientFileMetaData metaDataB)
	{
		if (metaDataA != null && metaDataB != null)
			return !metaDataA.looseEquals(metaDataB);
		if (metaDataA != null && metaDataA.isDirectory())
			return false;
		if (metaDataB != null && metaDataB.isDirectory())
			return false;
		return true;
	}

	@Override
	protected Volume[] getVolumesForMountedMedia(BurnDevice curBurnDevice)
	{
		return new Volume[0];
	}

	@Override
	public void backupEncryptedFile(LocalBackupSession session,
			BackupSrc source, ClientFile fileToBackup, PublicKey publicKey, Key fileKey,
			PauserControlleeIF pauser, FileBackupStatus status) throws IOException,
			AbortedException
	{
	}

	public void setBackupVersionTimeAndIncrementalLevel(
			LocalBackupSession session, Date versionTime, int incrementalLevel)
			throws IOException
	{
	}

	@Override
	public String[] getSourceNames()
	{
		return null;
	}

	@Override
	public void backupFile(LocalBackupSession localBackupSession,
			FilePackage sourceFilePackage, PauserControlleeIF pauser,
			FileBackupStatus status) throws IOException, AbortedException,
			RemoteException
	{
		// The file is written at the package's own path, and progress goes to the session's
		// indicator.
		volumeFormat.backupFile(localBackupSession, sourceFilePackage.getFilePath(), sourceFilePackage, pauser, localBackupSession.getProgress(), status);
		
	}
}
