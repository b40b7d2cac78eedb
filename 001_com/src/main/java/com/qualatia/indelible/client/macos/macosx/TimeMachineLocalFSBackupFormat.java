/*
 * Writes backups in a Time Machine-style tree: Backups.backupdb, then a folder named after the
 * root volume, then one dated snapshot folder per run. setRootFromDestination builds the first two
 * levels and sets rootForVolume, which setVersionTime and prepareForBackup both need.
 * setVersionTime creates the new snapshot (curBackupRoot), and prepareForBackup picks the newest
 * other snapshot as lastBackupRoot. backupRequired compares each source item against that previous
 * snapshot. backupDirectory recreates directories in the new snapshot and hard-links entries
 * carried over from the previous one, backupFile copies changed files, and postProcessDirectory
 * applies directory metadata last.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.server.BackupServerProgressIndicatorIF;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.ExcludeIndelibleDirs;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.LocalBackupSession;
import com.qualatia.indelible.server.LocalFSBackupFormat;
import com.qualatia.indelible.server.LocalFSBackupServer;
import com.qualatia.indelible.server.LocalFSVolumeUtils;
import com.qualatia.indelible.server.LocalVersionedBackupSession;
import com.qualatia.indelible.server.RestoreSession;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.macos.macosx.MacOSXHFSClientFile;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXNativeFileRoutines;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class TimeMachineLocalFSBackupFormat extends LocalFSBackupFormat
{
	/**
	 * Name of the bundle directory created directly under the destination root.
	 */
	public static final String kBackupBundleDirName = "Backups.backupdb";
	public static final 	String	kWorkingDirName = ".indelible-tm"; 
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance is wrapped in
	 * synchronized. The pattern yields 17-character names (4+1+2+1+2+1+6), which getLastBackup
	 * relies on.
	 */
	static DateFormat backupTimeFormatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
	/**
	 * Snapshot from the previous run; null when none exists, in which case backupRequired reports
	 * every item as a new file.
	 */
	protected MacOSXHFSClientFile	lastBackupRoot;
	protected FilePath				lastBackupDirPath;
	/**
	 * Snapshot being written by this run, created in setVersionTime; all copy and link targets are
	 * resolved under it.
	 */
	protected MacOSXHFSClientFile	curBackupRoot;
	protected ClientFile backupsDB;
	/**
	 * Per-volume folder under backupsDB that holds the dated snapshot directories.
	 */
	protected MacOSXHFSClientFile rootForVolume;
	/**
	 * Native calls used for unlinking existing entries and creating hard links.
	 */
	MacOSXNativeFileRoutines nativeRoutines = new MacOSXNativeFileRoutines();
	
	public TimeMachineLocalFSBackupFormat(LocalBackupDest backupDest, LocalFSVolumeUtils volumeUtils)
	{
		super(backupDest, volumeUtils);
	}

	@Override
	public LocalBackupSession createSession(
			LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner) {
		// A versioned session is used, since each run produces a separate dated snapshot.
		return new LocalVersionedBackupSession((LocalFSBackupServer)server, destination, loggerGroup, trashCanOwner);
	}

	@Override
	public void backupDirectory(LocalBackupSession session,
			ClientFile sourceDirCF, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status)
			throws IOException, AbortedException
	{
		// The listing may be null; the overload below checks for that before iterating.
		String [] sourceList = sourceDirCF.list();
		backupDirectory(session, sourceDirCF.getFilePath(), sourceList, sourceDirCF.getMetaData(), sourceDirCF.isMountPoint(), pauser, progress, status);
	}

	@Override
	public void backupDirectory(LocalBackupSession session,
			FilePath sourcePath, String [] sourceList, ClientFileMetaData sourceMD, boolean isMountPoint,
			PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress, FileBackupStatus status)
			throws IOException, AbortedException
	{
		pauser.checkPauseAndAbort();
		// The partial path is relative to the backup source, so the same value locates the
		// directory in both the current and the previous snapshot.
		FilePath backupPartialPath = session.getBackupPartialPath(sourcePath);
		ClientFile destDir = curBackupRoot.getChild(backupPartialPath);
		if (destDir == null)
			session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Got null back trying to retrieve child {0} of root {1}", backupPartialPath, session.getWorkingRoot().getAbsolutePath()));
	// handle case where the destination is a file 
		if (destDir.exists() && !(destDir.equals(curBackupRoot)))
		{
			session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).info(new InfoLogMessage("Removing existing non-directory file {0} to replace with directory", destDir.getAbsolutePath()));
			nativeRoutines.unlink(destDir.getAbsolutePath());
		}
		// The metadata fix runs right after creation; postProcessDirectory later applies the
		// source metadata once the contents are written.
		volumeUtils.createDir(destDir);
		volumeUtils.fixMetaDataAfterDirectoryCreate(destDir);
		// The mount-point directory itself is still created above; only its contents are left out.
		if (isMountPoint)
			return;	// Don't recurse into mount points
		// Source names go in a set so each entry of the previous listing can be looked up in
		// constant time.
		HashSet<String> sourceDirectoryMap = new HashSet<String>();
		if (sourceList != null)
			for (String curName:sourceList)
				sourceDirectoryMap.add(curName);
		
		HashSet<String> toBeLinkedDirectoryFiles = new HashSet<String>();
		ClientFile lastDir = null;
		
		// Entries from the previous version of this directory that are still in the source are
		// candidates for hard-linking into the new one. A new file or directory has no earlier
		// version to link from.
		if (lastBackupRoot != null && status != FileBackupStatus.kBackupNewFile)
		{
			try
			{
				// An IOException here leaves lastDir null, which skips the hard-link pass at the
				// end.
				lastDir = lastBackupRoot.getChild(backupPartialPath);
				if (lastDir != null)
				{
					String[] lastList = lastDir.list();	// Get a listing of the last version of the directory
					for (String curName:lastList)
					{
						// Previous-snapshot names are normalized with getCheckName before the
						// lookup, but the raw name is what gets recorded for linking.
						if (sourceDirectoryMap.contains(volumeUtils.getCheckName(destination, curName)))
							toBeLinkedDirectoryFiles.add(curName);
					}
				}
			}
			catch (IOException e)
			{
			}	// This dir probably didn't exist before
		}
		
		if (sourceList != null) 
		{
			for (int curFileNum = 0; curFileNum < sourceList.length; curFileNum++)
			{
				// Pause/abort is checked for each entry, so a large directory can be interrupted
				// partway through.
				pauser.checkPauseAndAbort();
				String curFileName = sourceList[curFileNum];
				String checkFileName = volumeUtils.getCheckName(destination, curFileName);
				// Done with whatever happened last time.  Mark as touched
				if (!sourceDirectoryMap.contains(checkFileName))
				{
					toBeLinkedDirectoryFiles.remove(checkFileName);
				}
				// Progress is reported with the index and total, for example entry 3 of 10.
				progress.directoryFileChecked(sourcePath, checkFileName, curFileNum, sourceList.length);
			}			
		}
		
		// Each surviving entry is hard-linked from the previous snapshot into the new directory,
		// so it shares storage with the previous snapshot instead of being copied.
		if (lastDir != null)
		{
			FilePath srcParentPath = lastDir.getFilePath();
			FilePath destParentPath = destDir.getFilePath();
			for (String curLinkName:toBeLinkedDirectoryFiles)
			{
				FilePath srcPath = srcParentPath.getChild(curLinkName);
				FilePath destPath = destParentPath.getChild(curLinkName);
				nativeRoutines.link(srcPath.toString(), destPath.toString());
			}
			
		}
	}

	@Override
	public void backupFile(LocalBackupSession session, FilePath sourcePath, FilePackage sourceFilePackage, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status)
			throws IOException, AbortedException, RemoteException 
	{
		ClientFileMetaData sourceMD = sourceFilePackage.getMetaData();
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		// Whether to compress is decided first, because it can change the destination path
		// computed next.
		boolean compress = volumeUtils.shouldCompressDestination(sourcePath, sourceMD, destination, logger);
		FilePath destinationPath = getDestinationPath(session, sourcePath, compress, false);
		ClientFile destFile = curBackupRoot.getChild(destinationPath);
		// Whatever already occupies the destination path is resolved here, and the returned file,
		// which may differ, becomes the copy target.
		destFile = handleExistingDestinationFile(session, destFile, destinationPath, logger, session.getRootVolume(), session.getWorkingRoot(), true, progress);
		// fileCopier is shared by the format instance, so copies are serialized through it.
		synchronized(fileCopier)
		{
			fileCopier.copyFile(null, sourceFilePackage, false, destFile, compress, true, pauser, progress);
		}
		// The copy is logged against the source path and the final destination file.
		volumeUtils.logCopy(logger, sourcePath, destFile, sourceMD);
	}

	/**
	 * Checks run in order and the first one that gives a definite answer is returned. The order
	 * is: no previous snapshot, missing path, volume-specific check, file type, modify time, and
	 * for directories the entry names.
	 */
	@Override
	public FileBackupStatus backupRequired(LocalBackupSession session,
			FilePath checkPath, ClientFileMetaData sourceMD, boolean isDirectory, String [] sourceDirectoryList) throws IOException 
	{
		FilePath backupPartialPath = session.getBackupPartialPath(checkPath);
		if (lastBackupRoot == null)
			return FileBackupStatus.kBackupNewFile;
		// A non-null result means the path could not be matched in the previous snapshot, and that
		// status is returned directly.
		FileBackupStatus notPresentStatus = checkNotPresentPath(session, backupPartialPath);
		if (notPresentStatus != null)
			return notPresentStatus;

		ClientFile prevVersionFile = session.getRootVolume().getClientFile(lastBackupRoot, backupPartialPath);
		
		FileBackupStatus volumeSpecificCheckStatus = volumeUtils.checkVolumeSpecific(checkPath, sourceMD, prevVersionFile);
		if (volumeSpecificCheckStatus != null)
			return volumeSpecificCheckStatus;
		
		ClientFileMetaData destMD = prevVersionFile.getMetaData();
		// A file-type mismatch forces a backup even when the times match.
		if (sourceMD.getFileType() != destMD.getFileType())
			return FileBackupStatus.kBackupChangedFile;	// In Mac OS X, this should only occur if the source is a directory and the dest is a package or vice versa
		int timeGranularity = volumeUtils.getTimeGranularity(checkPath, prevVersionFile);
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kScanningPhase);

		// The times are in milliseconds. For example, a source time of 10,500 against 9,000 gives
		// a delta of 1,500. That is not a change if the granularity is 2,000, but it is a change
		// if the granularity is 1,000.
		long timeDelta = Math.abs(sourceMD.getModifyTime().getTime() - destMD.getModifyTime().getTime());
		if (timeDelta > timeGranularity)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(new DebugLogMessage("com.qualatia.indelible.client.macos.macosx.logMessages", 
						"MacOSXLocalFSBackupServer.6",
						checkPath.toString(), prevVersionFile.getAbsolutePath()));
			}
			return FileBackupStatus.kBackupChangedFile;
		}

		// A directory whose time is unchanged can still have different entries, so its names are
		// compared as well.
		if (sourceMD.isDirectory())	// Need to check if there are new directory entries 
		{
			if (sourceDirectoryList == null)
				throw new IOException("No file list provided for "+checkPath);
			// Indelible's own working directories are filtered out, so they don't count as
			// differences.
			String [] destFilesOrig = prevVersionFile.list(new ExcludeIndelibleDirs(destination));
			// If the counts differ, the directory is reported as changed without comparing names.
			if (destFilesOrig == null || sourceDirectoryList.length != destFilesOrig.length)
			{
				return FileBackupStatus.kBackupChangedFile;
			}
			// Make copy of dest files list since we're going to be changing it
			String [] destFiles = new String[destFilesOrig.length];
			// Bounded by the source length, which the check above has already made equal to the
			// destination length.
			for (int curFileNum = 0; curFileNum < sourceDirectoryList.length; curFileNum++)
			{
				destFiles[curFileNum] = volumeUtils.getCheckName(destination, destFilesOrig[curFileNum]);
			}
			// Sort both lists so they can be compared entry by entry
			Arrays.sort(sourceDirectoryList);
			Arrays.sort(destFiles);
			for (int curFileNum = 0; curFileNum < sourceDirectoryList.length; curFileNum++)
			{
				if (!sourceDirectoryList[curFileNum].equals(destFiles[curFileNum]))
				{
					return FileBackupStatus.kBackupChangedFile;
				}
			}
		}
		if (logger.isInfoEnabled())
			logger.info(new InfoLogMessage("Skipping {0}", checkPath.toString()));
		// The item matched on type, time within granularity, and for directories the entry names.
		return FileBackupStatus.kNoBackup;
	}

	/**
	 * This override and the ones through getFileListForDirectory only call the superclass
	 * implementation.
	 */
	@Override
	protected ClientFile checkAndHandleExistingFile(LocalBackupSession session,
			ClientFile destFile, FilePath destinationPath) throws IOException 
	{
		return super.checkAndHandleExistingFile(session, destFile, destinationPath);
	}

	@Override
	public void deleteDirectory(LocalBackupSession session,
			ClientFile directoryToDelete, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress)
			throws IOException, AbortedException 
	{
		super.deleteDirectory(session, directoryToDelete, pauser, progress);
	}

	@Override
	public void deleteFileOrDirectory(LocalBackupSession session,
			ClientFile deleteFile, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress)
			throws IOException, AbortedException {
		super.deleteFileOrDirectory(session, deleteFile, pauser, progress);
	}

	@Override
	public boolean deleteOldestVersion(LocalBackupSession session,
			PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress)
			throws AbortedException, IOException, UserNotFoundException 
	{
		return super.deleteOldestVersion(session, pauser, progress);
	}

	@Override
	public void disposeOfMissingItem(LocalBackupSession session,
			ClientFile deleteFile, ClientFile destDir, FilePath deletePath,
			PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress)
			throws IOException, AbortedException {
		super.disposeOfMissingItem(session, deleteFile, destDir, deletePath, pauser,
				progress);
	}

	@Override
	public String[] getDeletedFileNames(RestoreSession session,
			FilePath partialPath) throws IOException {
		return super.getDeletedFileNames(session, partialPath);
	}

	@Override
	protected com.qualatia.indelible.server.LocalFSBackupFormat.DirectoryPathAndFiles getFileListForDirectory(
			LocalBackupSession session, FilePath sourceDirPath,
			ClientFile destDir) throws IOException {
		return super.getFileListForDirectory(session, sourceDirPath, destDir);
	}
	
	@Override
	public void postProcessDirectory(LocalBackupSession session,
		FilePath directoryToPostProcess, ClientFileMetaData sourceMD, PauserControlleeIF pauser) throws AbortedException, IOException 
	{
		// This runs after a directory's contents are written, because adding entries would
		// otherwise change the modify time just set from sourceMD.
		pauser.checkPauseAndAbort();
		FilePath backupPartialPath = session.getBackupPartialPath(directoryToPostProcess);
		ClientFile destDir = curBackupRoot.getChild(backupPartialPath);
		volumeUtils.fixMetaDataAfterDirectoryCreate(destDir);
		destDir.setMetaData(sourceMD);
	}
	
	@Override
	public void prepareForBackup(LocalBackupSession backupSessionMgr,
			BackupSrc curSrc, int incrementalLevel, iGeekLogger logger)
			throws IOException 
	{
		// The superclass prepares first; lastBackupRoot is then looked up under rootForVolume, so
		// setRootFromDestination must already have run.
		super.prepareForBackup(backupSessionMgr, curSrc, incrementalLevel, logger);
		lastBackupRoot = (MacOSXHFSClientFile)getLastBackup(rootForVolume);
	}
	
	/**
	 * Returns the newest dated snapshot under baseDir other than curBackupRoot, or null if there
	 * is none.
	 */
	public ClientFile getLastBackup(ClientFile baseDir)
	{
		ClientFile[] backupDateDirs = baseDir.listClientFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name) 
			{
				// A quick shape check (length 17, dashes at indexes 4, 7 and 10) rejects most
				// names before the stricter parse.
				if (name.length() != 17)
					return false;
				if (name.charAt(4) != '-' || name.charAt(7) != '-' || name.charAt(10) != '-')
					return false;
				synchronized(backupTimeFormatter)
				{
					try {
						// A name that passes the shape check but fails to parse is logged and
						// rejected.
						backupTimeFormatter.parse(name);
						return true;
					} catch (ParseException e) {
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}
				}
				return false;
			}
		});
		ClientFile lastBackupDir = null;
		if (backupDateDirs.length > 0)
		{
			// Snapshots are ordered by directory modify time, newest first, not by name. An
			// unreadable time makes the two compare as equal.
			Arrays.sort(backupDateDirs, new Comparator<ClientFile>()
		{
			@Override
			public int compare(ClientFile o1,
					ClientFile o2) 
			{
				try {
					return o2.getMetaData().getModifyTime().compareTo(o1.getMetaData().getModifyTime());
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					return 0;
				}		
			}
		});
			lastBackupDir = backupDateDirs[0];
			// If setVersionTime has already created this run's snapshot, it is skipped and the
			// next newest one is used.
			if (curBackupRoot != null && lastBackupDir.equals(curBackupRoot))
			{
				if (backupDateDirs.length > 1)
					lastBackupDir = backupDateDirs[1];
				else
					lastBackupDir = null;
			}
		}
		return lastBackupDir;
	}

	@Override
	public void prepareToWriteFiles(LocalBackupSession session,
			PauserControlleeIF pauser) throws IOException, AbortedException 
	{
		super.prepareToWriteFiles(session, pauser);
	}

	@Override
	public void setRootFromDestination(LocalBackupSession backupSessionMgr)
			throws IOException 
	{
		super.setRootFromDestination(backupSessionMgr);
		
		// The bundle directory is created when missing, so a new destination works on its first
		// run.
		backupsDB = destination.getRoot().getChild(kBackupBundleDirName);
		if (!backupsDB.exists())
		{
			backupsDB.mkdir();
		}
		// The per-volume folder is named after the volume that contains "/".
		String rootVolumeName = SystemInfo.getSystemInfo().getClientFileForPath("/").getVolume().getVolumeName();
		rootForVolume = (MacOSXHFSClientFile)backupsDB.getChild(rootVolumeName);
		if (!rootForVolume.exists())
		{
			rootForVolume.mkdir();
		}

	}

	@Override
	public void setVersionTime(LocalBackupSession session, Date newVersionTime,
			int incrementalLevel) throws IOException 
	{
		String curBackupDirName;	// make a name for this backup and set it up as the current backup.
		synchronized(backupTimeFormatter)
		{
			// The name comes from the current clock, not from newVersionTime. A second call within
			// the same second produces the same name, mkdir fails, and the IOException below is
			// thrown.
			curBackupDirName = backupTimeFormatter.format(new Date());
		}
		curBackupRoot = (MacOSXHFSClientFile)rootForVolume.getChild(curBackupDirName);
		if (!curBackupRoot.mkdir())
		{
			throw new IOException("Could not create new directory root "+curBackupRoot.getAbsolutePath());
		}
	}


}
