/*
 * Keeps a backup as a plain file tree on a local filesystem destination and serves it back for
 * restore. On the backup side, a session is rooted by setRootFromDestination, and prepareForBackup
 * chooses the working root. backupRequired compares each source item with its copy to decide
 * whether to copy it, and backupFile, backupEncryptedFile and backupDirectory write the copies.
 * Destination entries whose source is gone are deleted or moved to a dated trash folder. The
 * fields rootPath and trashPath, set while rooting, are shared with disposeOfMissingItem, so
 * rooting must come first. On the restore side, loadInventory reads a saved inventory, and getRoot
 * exposes the destination tree. Several lifecycle hooks here do nothing or return fixed values.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.LocalFSRestoreFileDescriptor;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.ControlImplBase;
import com.qualatia.indelible.client.executor.InventoryParseProgressIndicator;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.MediaSetExhaustedException;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.InventoryParseHandler;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.ProgressIndicatingInputStream;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.exceptions.DestinationFullException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLDocParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.security.Key;
import java.security.PublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class LocalFSBackupFormat {
	public final static String kMetadataPropertyName = "metadata";
	public final static String kIncrementalInventoryIDPropertyName = "incrementalInventoryID";
	public final static String kVersionedRemovableGenerationNum = "versionedRemovableGenerationNum";
	
	/**
	 * Cast from the LocalBackupDest given to the constructor; its options decide compression,
	 * encryption, missing-item handling and cloning throughout.
	 */
	protected LocalFSBackupDest destination;
	/**
	 * Set by open; when true, setRootFromDestination leaves the owner of the destination root
	 * unchanged.
	 */
	protected boolean readOnly;
	/**
	 * Volume-specific helper that the copy and comparison steps delegate to: the compression
	 * decision, time granularity, name mapping, directory creation and metadata fixes.
	 */
	protected LocalFSVolumeUtils volumeUtils;
	protected boolean open = false;
	/**
	 * Injected through setServer; createSession and createRestoreSession cast it to
	 * LocalFSBackupServer and RestoreServer, so it must be set before either is called.
	 */
	protected BackupServer server;
	/**
	 * The dated trash folder chosen by setRootFromDestination; it is not created there, and moves
	 * create the folders they need with mkdirs.
	 */
	protected ClientFile trashDir;
	private FilePath notPresentPath;
	protected boolean deleteLastInventory;
	/**
	 * Both are set by setRootFromDestination. disposeOfMissingItem takes each missing item's path
	 * relative to rootPath and rebuilds it under trashPath, so the trash mirrors the destination
	 * layout.
	 */
	protected FilePath rootPath, trashPath;
	/**
	 * Obtained once from the SystemInfo singleton when the format is constructed.
	 */
	protected FileCopy fileCopier = SystemInfo.getSystemInfo().getFileCopy();
		
	public LocalFSBackupFormat(LocalBackupDest backupDest,
								LocalFSVolumeUtils utils)
	{
		// Throws ClassCastException if the destination is not a LocalFSBackupDest.
		this.destination = ((LocalFSBackupDest)backupDest);
		this.volumeUtils = utils;
	}
	
	public void open(boolean readOnly) throws IOException
	{
		// Only records the mode; nothing on disk is touched here.
		this.readOnly = readOnly;
		this.readOnly = readOnly;
		open = true;
	}
	
	public LocalBackupSession createSession(LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner)
	{
		// The new session is bound to this format's destination; the trash-can owner given here is
		// what getTrashCanOwner later returns.
		return new LocalBackupSession((LocalFSBackupServer)server, destination, loggerGroup, trashCanOwner);
	}
	
	public void initBackupSession(LocalBackupSession sessionToInit)
	throws IOException, AbortedException
	{
		// Rooting is the only setup a local backup session needs; it also sets rootPath and
		// trashPath, which later moves to the trash depend on.
		setRootFromDestination(sessionToInit);	
	}
	
	public RestoreSession createRestoreSession(LoggerGroup<RestoreLoggerPhases> loggerGroup)
	{
		return new LocalRestoreSession((RestoreServer)server, destination, loggerGroup);
		
	}
	
	/**
	 * Restore sessions need no extra setup for this format.
	 */
	public void initRestoreSession(LocalRestoreSession returnSession) throws AbortedException
	{
		
	}
		
	/**
	 * Does nothing for this format, so incremental level and version time have no effect on the
	 * file layout.
	 */
	public void setVersionTime(LocalBackupSession session, Date newVersionTime, int incrementalLevel) throws IOException
	{
		
	}

	
	/**
	 * Points the session at the destination root, creating the root if needed, and fixes its
	 * owner. It pins the root's volume and, when missing items go to the trash, picks the trash
	 * folder for this run. advanceToNextVolume calls it again for each new volume.
	 */
	public void setRootFromDestination(LocalBackupSession session) throws IOException
	{
		ClientFile baseRoot = destination.getDestRoot();
		session.setDestinationRoot(baseRoot);
		if (!baseRoot.exists())
		{
			// Only one directory level is created below, so the destination's own root must
			// already exist.
			if (!destination.getRoot().exists())
				throw new IOException("Destination root "+destination.getRoot()+" does not exist");
			// A session may have no logger group; this method checks before logging.
			if (session.getLoggerGroup() != null)
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kPreflightPhase).warn(new WarnLogMessage("Creating destination {0}", 
						new Serializable[]{baseRoot.getAbsolutePath()}));
			baseRoot.mkdir();
		}
		// A missing owner aborts rooting with an IOException, while a failure to write the
		// metadata is only logged and rooting continues.
		if (!readOnly && getTrashCanOwner(session) != null)
		{
			ClientFileMetaData md = baseRoot.getMetaData();
			try {
				md.setOwner(getTrashCanOwner(session));
				baseRoot.setMetaData(md);
			} catch (UserNotFoundException e) {
				throw new IOException("Could not find user "+getTrashCanOwner(session)+" when trying to set owner on destination root");
			}catch (IOException e)
			{
				// We couldn't set the metadata, but we're going to try to continue.  Log it
				if (session.getLoggerGroup() != null)
					session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kPreflightPhase).info(
						new InfoLogMessage("Could not set ownership on {0} - continuing", new Serializable[]{baseRoot.getAbsolutePath()}));
			}
			
		}
		// Captured after the root exists, because the relative paths computed for trash moves are
		// taken against it.
		rootPath = FilePath.getFilePath((File)baseRoot);
		session.setRootVolume(baseRoot.getVolume());
	    // Keeps the volume mounted while the session writes; allowDismount, reached from finalize
	    // or advanceToNextVolume, releases it.
	    session.getRootVolume().inhibitDismount();
	    if (destination.getOptions().getMissingItemAction() == 1024)	// Missing items are moved to the trash
	    {	
	    	// A null return means the trash directory could not be found or created for the owner,
	    	// which ends rooting.
	    	ClientFile trashDirRoot = session.getRootVolume().getTrashDirectory(getTrashCanOwner(session), true);
	    	if (trashDirRoot == null)
	    		throw new IOException("Could not find/create trash directory for "+getTrashCanOwner(session));
	    	// The name carries the day, abbreviated month, year and time to the second, so each
	    	// run gets its own folder; two runs started in the same second would share one.
	    	MessageFormat trashNameFormatter = new MessageFormat(Internationalization.__("Missing Items {0, date,d MMM yyyy HH:mm:ss}"));
	    	trashDir = trashDirRoot.getChild(trashNameFormatter.format(new Object[]{new Date()}));
	    	trashPath = FilePath.getFilePath((File)trashDir);
	    }
	}
	
	public void disposeOfMissingItem(LocalBackupSession session, ClientFile deleteFile, ClientFile destDir, FilePath deletePath, 
				PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress) throws IOException, AbortedException
	{
	    // Option values other than the two handled cases leave the missing item where it is.
	    switch (destination.getOptions().getMissingItemAction())
	    {
	    case 512:	// Delete the missing item
	    	deleteFileOrDirectory(session, deleteFile, pauser, progress);
	    	break;
	    case 1024:	// Move the missing item to the trash
	    	// Worked example: with rootPath /Dest and deleteFile /Dest/docs/a.txt, relPath is
	    	// docs/a.txt and the item goes to trashPath/docs/a.txt, after mkdirs creates
	    	// trashPath/docs. This relies on rootPath and trashPath having been set by
	    	// setRootFromDestination in trash mode.
	    	FilePath deleteFilePath = FilePath.getFilePath((File)deleteFile);

	    	
	    	FilePath relPath = deleteFilePath.getPathRelativeTo(rootPath);
	    	FilePath destinationPath = trashPath.getChild(relPath);
	
	    	File destinationDir = new File(destinationPath.getParent().getPath());
	    	try {
	    		destinationDir.mkdirs();
				ClientFile destinationDirCF = SystemInfo.getSystemInfo().getClientFileForPath(destinationDir.getAbsolutePath());
		    	ClientFile destinationFile = destinationDirCF.getChild(destinationPath.getName());
	    		//TODO - should handle existing destination
				progress.fileRemoved(deleteFile);
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).info(new InfoLogMessage("Moving file {0} to trash", new Serializable[]{deleteFile}));
	    		deleteFile.renameTo(destinationFile);
	    		ClientFileMetaData md = destinationFile.getMetaData();
	    		// The moved item is handed to the trash-can owner so that user can recover it.
	    		md.setOwner(getTrashCanOwner(session));
	    		destinationFile.setMetaData(md);
	    		
			} catch (IOException e) {
				// When the move or the ownership change fails, the item is deleted instead, so a
				// missing item never stays at the destination.
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(
						new ErrorLogMessage("Caught I/OException moving {0} to trash dir {1} - deleting file", deleteFile, destinationPath), e);
				deleteFileOrDirectory(session, deleteFile, pauser, progress);
			} catch (UserNotFoundException e) {
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(
						new ErrorLogMessage("Caught UserNotFoundException moving {0} to trash dir {1} user = {2} - deleting file", deleteFile, destinationPath, getTrashCanOwner(session)), e);
				deleteFileOrDirectory(session, deleteFile, pauser, progress);
			} 
	    	
	    	break;
	    default:
	    	break;
	    }
	}
	
	/**
	 * Directories are removed recursively through deleteDirectory; a plain file is removed only if
	 * it still exists.
	 */
	public void deleteFileOrDirectory(LocalBackupSession session, ClientFile deleteFile,
			PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress) throws IOException, AbortedException {
		if (deleteFile.isDirectory())
  		{
			deleteDirectory(session, deleteFile, pauser, progress);
   			
  		}
  		else
  		{
  			if (deleteFile.exists())	// The file may already have been deleted
  			{
				session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).info(
						new InfoLogMessage("Deleting file {0} from destination", new Serializable[]{deleteFile.getAbsolutePath()}));
  				deleteFile.delete();
  			}
  		}
	}
	
	/**
	 * Removes a destination directory and everything under it, logging each removal and reporting
	 * each file to progress.
	 */
	public void deleteDirectory(LocalBackupSession session,
			ClientFile directoryToDelete, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress) throws IOException,
			AbortedException {
		session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).info(
				new InfoLogMessage("Deleting directory {0} from destination", new Serializable[]{directoryToDelete.getAbsolutePath()}));
		// A single delete succeeds only on an empty directory; that saves listing it at all.
		if (directoryToDelete.delete())
			return;
		// Pause/abort is checked before listing and before each entry. An abort partway through
		// leaves part of the tree on disk.
		pauser.checkPauseAndAbort();
		// list returns null when the path is not a readable directory; the loop is then skipped
		// and only the final delete is tried.
		String [] filesToDelete = directoryToDelete.list();
		if (filesToDelete != null)
		{
			for (int curFileNum = 0; curFileNum < filesToDelete.length; curFileNum++)
			{
				pauser.checkPauseAndAbort();
	    		
				ClientFile curFileToDelete;
				curFileToDelete = directoryToDelete.getChild(filesToDelete[curFileNum]);
				if (curFileToDelete.isDirectory())
					deleteDirectory(session, curFileToDelete, pauser, progress);
				else
				{
					progress.fileRemoved(curFileToDelete);
					session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).info(
							new InfoLogMessage("Deleting file {0} from destination", new Serializable[]{curFileToDelete.getAbsolutePath()}));
					curFileToDelete.delete();
				}
	    	}
	    }
	    // By now the children are gone, so this delete removes the emptied directory.
	    directoryToDelete.delete();
	}
	
	/**
	 * Releases the hold taken by inhibitDismount in setRootFromDestination.
	 */
	public void allowDismount(LocalBackupSession session) throws IOException
	{
		session.getRootVolume().allowDismount();
	}
	
	/**
	 * Always reports that nothing was removed, so callers cannot free space by dropping old
	 * versions of this format.
	 */
	public boolean deleteOldestVersion(LocalBackupSession session, PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress) throws
		AbortedException, IOException, UserNotFoundException
	{
		return false;	// No one informed us we could delete the oldest version
	}
	
	protected void checkSpace(ClientFile fileToCopy) throws IOException
	{
		checkSpace(fileToCopy.getFilePath(), fileToCopy.getMetaData());
	}

	/**
	 * Compares the source file's full length with the destination volume's free space. For
	 * example, a 500 MB file with 300 MB free throws DestinationFullException. Compression is not
	 * taken into account.
	 */
	protected void checkSpace(FilePath copyPath, ClientFileMetaData fileToCopyMD)
			throws DestinationFullException {
		long fileCopyLength = fileToCopyMD.getFileLength();
		long freeSpace = destination.getDestinationVolume().freeSpace();
		if (freeSpace < fileCopyLength)
			throw new DestinationFullException("Out of space copying file "+copyPath.toString()+" length = "+fileCopyLength+" available = "+freeSpace);
	}
	
	/**
	 * Fills the session's temporary inventory for a restore. It first uses a cached inventory by
	 * ID. Otherwise, for incremental or versioned removable destinations only, it parses the
	 * inventory file stored in the source root.
	 */
	public void loadInventory(RestoreSession session)
	throws IOException, AbortedException {
		LoggerGroup<RestoreLoggerPhases> loggerGroup = session.getLoggerGroup();
		loggerGroup.getLoggerForPhase(RestoreLoggerPhases.kPreflightPhase).warn(new WarnLogMessage("In loadInventory"));
		session.getPauser().checkPauseAndAbort();
		// Cleared first, so an inventory left from an earlier call is never reused.
		session.setTempInventory(null);

		if (session.getTempInventoryID() != null)
		{
			loggerGroup.getLoggerForPhase(RestoreLoggerPhases.kPreflightPhase).warn(new WarnLogMessage("Retrieving inventory"));
			session.setTempInventory(new InventoryManager((Inventory) ObjectStorage.getInventoryStorage().retrieveObject(session.getTempInventoryID()), loggerGroup.getDefaultLogger()));
		}
		// The file below is consulted only when no ID was given; a session whose ID retrieves
		// nothing ends with no inventory.
		if (session.getTempInventory() == null)
		{
			loggerGroup.getLoggerForPhase(RestoreLoggerPhases.kPreflightPhase).warn(new WarnLogMessage("Inventory cached file not found"));
			if (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest())
			{
				// Check in the to-be backup-created directory for the inventory
				if (session.getTempInventoryID() == null)
				{
					ClientFile inventoryFile = getSourceRoot(session).getChild(destination.getIncrementalInventoryFileName());
					if (inventoryFile.exists())
					{
						// The inventory is this file successfully parsed into java objects
						// First create a temp inventory file to store the inventory in
						Inventory temporaryInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory();
						try {
							// An inventory that cannot be opened is treated as an internal failure
							// and not as an I/O error.
							temporaryInventory.open();
						} catch (CorruptedFileException e) {
							Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
							throw new InternalError("Could not create new temporary inventory");
						}
						session.setTempInventory(new InventoryManager(temporaryInventory, loggerGroup.getDefaultLogger()));
						InventoryParseHandler inventoryHandler = new InventoryParseHandler(session.getTempInventory().getInventory());
						XMLDocParser<Inventory> parser = new XMLDocParser<Inventory>("inventory", inventoryHandler);
						// The progress goes to this process's control: the executor's, or a subprocess engine's.
						InventoryParseProgressIndicator ippi = new InventoryParseProgressIndicator(ControlImplBase.controlImpl);
						// The progress stream sits beneath the GZIP decoder, so progress counts
						// compressed bytes read and the total is the file's on-disk length.
						ippi.setTotalBytes(inventoryFile.length());
						GZIPInputStream inventoryStream = new GZIPInputStream(new ProgressIndicatingInputStream(new FileInputStream(inventoryFile), ippi));
						// The handler writes each parsed item into the temporary inventory; the
						// pauser lets a long parse be paused or aborted.
						parser.parse(new InputSource(inventoryStream), session.getPauser());
						inventoryStream.close();
					}
					else
					{
						// No inventory file exists, so both the inventory and its ID are left
						// empty.
						session.setTempInventory(null);
						session.setTempInventoryID(null);
					}
				}
			}
		}
	}
	
	public String [] getDeletedFileNames(RestoreSession session, FilePath partialPath) throws IOException
	{
		// Names come from the inventory's record of the directory at partialPath. An empty array
		// is returned when there is no inventory, the destination is neither incremental nor
		// versioned removable, or the path is not found.
		if (session.getTempInventory() != null && (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest()))
		{
			BackupItem dir = session.getTempInventory().getItemByPath(1, partialPath, false, false, false, null);
			if (dir != null)
				return dir.list();
		}
		return new String[0];
	}
	
	/**
	 * Order matters here. The destination moves to its next volume first, then the old volume's
	 * dismount hold is released, and only then is the session re-rooted, which pins the new
	 * volume.
	 */
	public void advanceToNextVolume(LocalBackupSession session) throws IOException, MediaSetExhaustedException
	{
		destination.advanceToNextVolume();
		session.getRootVolume().allowDismount();
		setRootFromDestination(session);
	}
	
	/**
	 * Copies one item, compressing it when volumeUtils decides to. The destination name is
	 * computed with that decision, anything already at that name is removed, and the copy is then
	 * written under the working root.
	 */
	public void backupFile(LocalBackupSession session, FilePath sourcePath, FilePackage sourceFilePackage, PauserControlleeIF pauser, 
				BackupServerProgressIndicatorIF progress, FileBackupStatus status) 
	throws IOException, AbortedException, RemoteException
	{
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		ClientFileMetaData sourceMD = sourceFilePackage.getMetaData();
		
		boolean compress = volumeUtils.shouldCompressDestination(sourcePath, sourceMD, destination, logger);

		FilePath destinationPath = getDestinationPath(session, sourcePath, compress, false);
		// Resolved against the working root chosen by prepareForBackup, so that must have run
		// first.
		ClientFile destFile = session.getRootVolume().getClientFile(session.getWorkingRoot(), destinationPath.getPath());
		
		// Passing true means an existing directory at the target name is deleted as a whole tree,
		// not just a file.
		destFile = handleExistingDestinationFile(session, destFile, destinationPath, logger, session.getRootVolume(), session.getWorkingRoot(), true, progress);
		fileCopier.copyFile(session.getTrashCanOwner(), sourceFilePackage, false, destFile, compress, true, pauser, progress);
		volumeUtils.logCopy(logger, sourcePath, destFile, sourceMD);
		
	}

	/**
	 * The compression suffix wins over the encryption suffix. For a partial path docs/a.txt:
	 * compress alone or compress with encrypt gives docs/a.txt plus the compressed extension;
	 * encrypt alone gives docs/a.txt plus the encrypted extension; neither leaves docs/a.txt.
	 */
	protected FilePath getDestinationPath(LocalBackupSession session, FilePath sourcePath, boolean compress, boolean encrypt) {
		FilePath backupPartialPath = session.getBackupPartialPath(sourcePath);
		FilePath destinationPath;
		if (compress)
		{
			destinationPath = backupPartialPath.addSuffix(destination.getCompressedFileExtension());
		}
		else
		{
			if (encrypt)
				destinationPath = backupPartialPath.addSuffix(destination.getEncryptedFileExtension());
			else
				destinationPath = backupPartialPath;
		}
		return destinationPath;
	}

	public RestoreFileDescriptor getRoot(RestoreSession session) throws IOException {
		RestoreFileDescriptor returnVal = getRootForSource(session, session.getRestoreSource());
		return returnVal;
	}
	
	/**
	 * Builds a restore descriptor for the source's tree, rooted at "/", whose single version date
	 * is the root's modify time.
	 */
	public RestoreFileDescriptor getRootForSource(RestoreSession session, BackupSrc source) throws IOException
	{
		RestoreFileDescriptor fileDisc = null;
		ClientFile sourceRoot = getSourceRoot(session, source);
		// On Windows with a remote root, the descriptor is built while running as the trash-can
		// owner. The finally block reverts the identity even if building fails.
		if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && sourceRoot.getVolume().isRemote())
		{	
			// We need to set the current user so that when we go to enumerate the share on the other volume
			// we get the same results as the person logged in to the UI
			SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
			try {
				SystemInfo.getSystemInfo().getSecurityManager().runAsUser(session.getTrashCanOwner());
				fileDisc = new LocalFSRestoreFileDescriptor(source.getBackupSetUser(), 
						sourceRoot, "/", new Date[]{sourceRoot.getMetaData().getModifyTime()});
			} finally {
				SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
			}
			return fileDisc;
		}
		return new LocalFSRestoreFileDescriptor(source.getBackupSetUser(), 
				sourceRoot, "/", new Date[]{sourceRoot.getMetaData().getModifyTime()});
	}

	private ClientFile getSourceRoot(RestoreSession session) throws IOException {
		return getSourceRoot(session, session.getRestoreSource());
	}
	
	/**
	 * Reads the session's restore-from destination, not this format's own destination. It uses the
	 * per-source root when a source is given and the overall root otherwise.
	 */
	private ClientFile getSourceRoot(RestoreSession session, BackupSrc source) throws IOException {
		LocalFSBackupDest backupDest = (LocalFSBackupDest) session.getRestoreFromDest();
		ClientFile sourceRoot;
		if (source != null)
		{
			sourceRoot = backupDest.getDestRootForSource(source);
		}
		else
			sourceRoot = backupDest.getDestRoot();
		// The root is made its own base, so paths below it are taken relative to it.
		sourceRoot.setBase(sourceRoot);
		return sourceRoot;
	}
	
	/**
	 * Decides whether one source item needs copying. The checks run in order: a missing ancestor,
	 * a volume-specific check, a type change, the modify time, and for directories the entry
	 * names. If none of them finds a difference, the item is skipped.
	 */
	public FileBackupStatus backupRequired(LocalBackupSession session, FilePath checkPath, ClientFileMetaData sourceMD, boolean isDirectory, String [] sourceDirectoryList)
	throws IOException
	{
		// Directories get no suffix, so their destination name matches the source name.
		boolean compress = isDirectory?false:destination.getOptions().isCompressed();
		boolean encrypt = isDirectory?false:destination.getOptions().isPasswordProtected();
		FilePath path = getDestinationPath(session, checkPath, compress, encrypt);
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kScanningPhase);
		if (logger.isDebugEnabled())
			logger.debug(new DebugLogMessage(Internationalization.__("Checking backup required for file {0}, destination = {1}"), 
				checkPath.toString(), session.getWorkingRoot().getFilePath().getChild(path).toString()));
		// Once a directory was found missing, its descendants are reported new without touching
		// the disk.
		FileBackupStatus notPresentStatus = checkNotPresentPath(session, checkPath);
		if (notPresentStatus != null)
			return notPresentStatus;
		
		ClientFile destFile = session.getRootVolume().getClientFile(session.getWorkingRoot(), path.getPath());
		// A non-null status from the volume helper settles the case; otherwise the item is a
		// simple file or directory.
		FileBackupStatus volumeSpecificCheckStatus = volumeUtils.checkVolumeSpecific(checkPath, sourceMD, destFile);
		if (volumeSpecificCheckStatus != null)
			return volumeSpecificCheckStatus;
		// Now, we know we're working with a simple file or directory
		if (destFile != null && destFile.exists())
		{
			ClientFileMetaData destMD = destFile.getMetaData();
			
			/*
			 * No matter what the time granularity - we know we have a file that's not the same type so we want to go ahead and
			 * do the backup
			 */
			if (sourceMD.getFileType() != destMD.getFileType())	
				return FileBackupStatus.kBackupChangedFile;
			
			/*
			 * Now just check the modification time to make sure it hasn't been modified
			 */
			int timeGranularity = volumeUtils.getTimeGranularity(checkPath, destFile);
			
			// The granularity is compared with a millisecond difference. With granularity 2000 and
			// source time 10000, a destination time of 11500 (difference 1500) passes, but 13000
			// (difference 3000) forces a copy.
			if (Math.abs(sourceMD.getModifyTime().getTime() - destMD.getModifyTime().getTime()) > timeGranularity)
			{
				if (logger.isDebugEnabled())
					logger.debug(new DebugLogMessage("Backup required for file {0} ({2}), destination {1} ({3}) modification time does not match, granularity = {4}", 
						checkPath.toString(), destFile.getAbsolutePath(), sourceMD.getModifyTime().getTime(), 
						destMD.getModifyTime().getTime(), timeGranularity));
				return FileBackupStatus.kBackupChangedFile;
			}
			
			/*
			 * Check to make sure the files in the directory have not been modified either
			 */
			
			if (sourceMD.isDirectory())
			{
				// Directories need the caller's listing of the source; without it the comparison
				// cannot be made.
				if (sourceDirectoryList == null)
					throw new IOException("No file list provided for "+checkPath);
				// Entries rejected by the ExcludeIndelibleDirs filter are not counted. A count
				// mismatch alone forces a copy, for example three destination entries against two
				// source names.
				String [] destFilesOrig = destFile.list(new ExcludeIndelibleDirs(destination));
				if (destFilesOrig == null || sourceDirectoryList.length != destFilesOrig.length)
					return FileBackupStatus.kBackupChangedFile;
				String [] destFiles = new String[destFilesOrig.length];
				for (int curFileNum = 0; curFileNum < sourceDirectoryList.length; curFileNum++)
				{
					// Each destination name is mapped by getCheckName to the name its source entry
					// would have, so suffixed copies compare equal to their sources.
					destFiles[curFileNum] = volumeUtils.getCheckName(destination, destFilesOrig[curFileNum]);
				}
				// Both lists are sorted so a pairwise walk finds any differing name; note that
				// this reorders the caller's array in place.
				Arrays.sort(sourceDirectoryList);
				Arrays.sort(destFiles);

				for (int curFileNum = 0; curFileNum < sourceDirectoryList.length; curFileNum++)
				{
					if (!sourceDirectoryList[curFileNum].equals(destFiles[curFileNum]))
						return FileBackupStatus.kBackupChangedFile;
				}
			}
			if (logger.isInfoEnabled())
				logger.info(new InfoLogMessage("Skipping {0}", new Serializable[]{checkPath.toString()}));
			return FileBackupStatus.kNoBackup;
		}
		if (logger.isDebugEnabled())
			logger.debug(new DebugLogMessage("Backup required for file {0} destination {1} does not exist", 
					checkPath.toString(), destFile.getAbsolutePath()));
		if (sourceMD.isDirectory())
			session.setNotPresentPath(checkPath);
		return FileBackupStatus.kBackupNewFile;
	}

	protected FileBackupStatus checkNotPresentPath(LocalBackupSession session,
			FilePath checkPath) {
		// Matching uses FilePath.startsWith against the last directory recorded as missing; only
		// one such path is held per session.
		if (session.getNotPresentPath() != null && checkPath.startsWith(session.getNotPresentPath()))
		{
			IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kScanningPhase);
			if (logger.isDebugEnabled())
				logger.debug(new DebugLogMessage("File {0} is child of non-existant dest directory {1} backup required", 
						checkPath.toString(), session.getNotPresentPath()));
			return FileBackupStatus.kBackupNewFile;
		}
		return null;
	}

	/**
	 * Copies each named property from one item to the other as returned; a null name array copies
	 * nothing.
	 */
	protected static void copyProperties(BackupItem sourceItem, BackupItem destItem) throws IOException
	{
		String [] propertyNames = sourceItem.getPropertyNames();
		if (propertyNames != null)
		{
			for (int curPropertyNum = 0; curPropertyNum < propertyNames.length; curPropertyNum++)
			{
				String curPropertyName = propertyNames[curPropertyNum];
				Serializable property = sourceItem.getProperty(curPropertyName);
				destItem.setProperty(curPropertyName, property);
			}
		}

	}
	
	/**
	 * Creates a fresh temporary inventory owned by the trash-can owner, wraps it in an
	 * InventoryManager on the session, and then adds the OS-specific properties to it. A failure
	 * to open it is raised as an InternalError.
	 */
	public void setupNewInventory(LocalBackupSession session, iGeekLogger logger) throws IOException
	{
		// First create a temp inventory file to store the inventory in
		
		Inventory temporaryInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory(getTrashCanOwner(session));
		try {
			temporaryInventory.open();
		} catch (CorruptedFileException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InternalError("Could not create new inventory");
		}
		session.setNewInventory(new InventoryManager(temporaryInventory, logger));

		// Add the OS specific property info to the inventory
		volumeUtils.addOSSpecificPropertyInfoToInventory(session.getNewInventory());
	}
	
	public boolean metadataDiffers(ClientFileMetaData metaDataA,
			ClientFileMetaData metaDataB) {
		return volumeUtils.metadataDiffers(metaDataA, metaDataB);
	}

	public void finalizeSource(LocalBackupSession localBackupSession) throws IOException, AbortedException
	{
		// None for local backup	
	}
	
	/**
	 * Only releases the volume's dismount hold; discardSession does not change what happens here.
	 */
	public void finalize(LocalBackupSession session, boolean discardSession, iGeekLogger logger, PauserControlleeIF pauser) throws IOException, AbortedException, KeysDontMatchException
	{
		allowDismount(session);
	}

	/**
	 * Makes sure the base root exists as a directory, then an optional named subfolder under it,
	 * and makes the innermost one the session's working root.
	 */
	public void prepareForBackup(LocalBackupSession session, BackupSrc curSrc, int incrementalLevel, iGeekLogger logger) throws IOException
	{
		ClientFile baseRoot = session.getBaseRoot();
		
		if (!baseRoot.exists())
		{
			// mkdir creates a single level, so the base root's parent must already exist.
			if (!baseRoot.mkdir())
				throw new IOException("Could not create backup destination directory "+baseRoot.getAbsolutePath());
		}
		else
		{
			if (!baseRoot.isDirectory())
				throw new IOException (baseRoot.getAbsolutePath()+" is not a directory");
		}
		
		String destinationFolderName = session.getDestinationFolderName();
		ClientFile workingRoot = baseRoot;
		// For example, base root /Dest with folder name Volume1 gives the working root
		// /Dest/Volume1; a null name uses the base root itself.
		if (destinationFolderName != null)
			workingRoot = workingRoot.getChild(destinationFolderName);
		
		if (!workingRoot.exists())
		{
			if (!workingRoot.mkdir())
				throw new IOException("Could not create backup destination directory "+workingRoot.getAbsolutePath());
		}
		else
		{
			if (!workingRoot.isDirectory())
				throw new IOException (workingRoot.getAbsolutePath()+" is not a directory");
		}
		// All later copies and comparisons resolve their paths against this working root.
		session.setWorkingRoot(workingRoot);
	}
	
	public void close(PauserControlleeIF pauser) throws IOException
	{
	}


	public void prepareToWriteFiles(LocalBackupSession session, PauserControlleeIF pauser) throws IOException, AbortedException {
		// None needed for local backup
	}

	/**
	 * Creates the destination copy of a source directory and then removes destination entries that
	 * no longer exist in the live source directory.
	 */
	public void backupDirectory(LocalBackupSession session,
			ClientFile sourceDirCF, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status) 
	throws IOException, AbortedException 
	{
		pauser.checkPauseAndAbort();
		ClientFile sourceDir = sourceDirCF;
		ClientFile destDir = session.getWorkingRoot().getChild(sourceDir.getBackupPartialPath());
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);

		if (destDir == null)
		{
			logger.error(new ErrorLogMessage("Got null back trying to retrieve child {0} of root {1}", 
					sourceDir.getBackupPartialPath(), session.getWorkingRoot().getAbsolutePath()));
		}

		// A plain file sitting where the directory belongs is removed first; false keeps an
		// existing directory in place.
		if (destDir.exists() && !destDir.isDirectory())
		{
			logger.info(new InfoLogMessage("Removing existing non-directory file {0} to replace with directory", new Serializable[]{destDir.getAbsolutePath()}));
			handleExistingDestinationFile(session, destDir, destDir.getFilePath(), logger, session.getRootVolume(), session.getWorkingRoot(), false, progress);
		}

			
		// This call formatting/normalizes the name as well as creates
		volumeUtils.createDir(destDir);
		if (!destDir.exists())
			destDir.mkdirs();
		volumeUtils.fixMetaDataAfterDirectoryCreate(destDir, sourceDir.getFilePath());
		// A mount point gets its directory created but its contents are not examined.
		if (sourceDirCF.isMountPoint())
			// Don't back up the directory contents of mount points
			return;

		
		
		String [] files;
		// Go through the files we already have and sort out which ones were deleted
		DirectoryPathAndFiles dirInfo = getFileListForDirectory(session, session.getBackupPartialPath(sourceDirCF.getFilePath()), destDir);
		// The listing is of the destination directory, so each name is checked against the source
		// and not the other way round.
		files = dirInfo.getFiles();
		FilePath checkPath = dirInfo.getCheckPath();
		
		if (files != null)
		{
			for (int curFileNum = 0; curFileNum < files.length; curFileNum++)
			{
				pauser.checkPauseAndAbort();
				String curFileName = files[curFileNum];
				// getCheckName maps the stored name back to the source name. For example, if the
				// destination holds a.txt and old.txt and the source holds only a.txt, old.txt is
				// handed to disposeOfMissingItem.
				String checkFileName = volumeUtils.getCheckName(destination, curFileName);
				ClientFile checkFile;
				// If we're not cloning, don't delete files that are normally generated as a result of backing up
				// a volume

				checkFile = sourceDir.getChild(checkFileName);
	    		// When not cloning, an entry named like the destination's info directory is kept
	    		// even though the source lacks it.
	    		if (!checkFile.exists() && 
	    				(destination.getOptions().isClone() || !checkFile.getName().equals(destination.getInfoDirName()) 
	    					))
	    		{
	    			// It's not there, get rid of it
	    			ClientFile deleteFile = destDir.getChild(curFileName);
	    			FilePath deletePath = null;
	    			if (checkPath != null)
	    				deletePath = checkPath.getChild(curFileName);
	    			disposeOfMissingItem(session, deleteFile, destDir, deletePath, pauser, progress);
	    		}
				progress.directoryFileChecked(sourceDir.getFilePath(), checkFile.getName(), curFileNum, files.length);
			}
		}
	}
	
	/**
	 * Same as the ClientFile overload, but the source contents come from the supplied sourceList
	 * instead of the live disk, so sourceList must not be null.
	 */
	public void backupDirectory(LocalBackupSession session,
			FilePath sourcePath, String [] sourceList, ClientFileMetaData sourceMD, boolean isMountPoint, 
			PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status) 
	throws IOException, AbortedException 
	{
		pauser.checkPauseAndAbort();
		FilePath backupPartialPath = session.getBackupPartialPath(sourcePath);
		ClientFile destDir = session.getWorkingRoot().getChild(backupPartialPath);
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);

		if (destDir == null)
		{
			logger.error(new ErrorLogMessage("Got null back trying to retrieve child {0} of root {1}", 
					backupPartialPath, session.getWorkingRoot().getAbsolutePath()));
		}

		if (destDir.exists() && !destDir.isDirectory())
		{
			logger.info(new InfoLogMessage("Removing existing non-directory file {0} to replace with directory", new Serializable[]{destDir.getAbsolutePath()}));
			handleExistingDestinationFile(session, destDir, destDir.getFilePath(), logger, session.getRootVolume(), session.getWorkingRoot(), false, progress);
		}

			
		// This call formatting/normalizes the name as well as creates
		volumeUtils.createDir(destDir);
		if (!destDir.exists())
			destDir.mkdirs();
		volumeUtils.fixMetaDataAfterDirectoryCreate(destDir, sourcePath);
		if (isMountPoint)
			// Don't back up the directory contents of mount points
			return;
		
		
		String [] files;
		// Go through the files we already have and sort out which ones were deleted
		DirectoryPathAndFiles dirInfo = getFileListForDirectory(session, backupPartialPath, destDir);
		files = dirInfo.getFiles();
		FilePath checkPath = dirInfo.getCheckPath();
		
		
		// A set gives constant-time membership checks while walking the destination listing.
		HashSet <String>fileMap = new HashSet<String>(sourceList.length);
		for (String curSourceFileName : sourceList)
		{
			fileMap.add(curSourceFileName);
		}
		if (files != null)
		{
			for (int curFileNum = 0; curFileNum < files.length; curFileNum++)
			{
				pauser.checkPauseAndAbort();
				String curFileName = files[curFileNum];
				String checkFileName = volumeUtils.getCheckName(destination, curFileName);
				// If we're not cloning, don't delete files that are normally generated as a result of backing up
				// a volume
				// We don't have files here so we have to assume that if it's got the same name as the info dir name
				// we need to skip it
				if (!fileMap.contains(checkFileName) &&
	    				(destination.getOptions().isClone() || !checkFileName.equals(destination.getInfoDirName()) 
	    					))
	    		{
	    			// It's not there, get rid of it
	    			ClientFile deleteFile = destDir.getChild(curFileName);
	    			FilePath deletePath = null;
	    			if (checkPath != null)
	    				deletePath = checkPath.getChild(curFileName);
	    			disposeOfMissingItem(session, deleteFile, destDir, deletePath, pauser, progress);
	    		}
				progress.directoryFileChecked(sourcePath, checkFileName, curFileNum, files.length);
			}
		}
	}


	/**
	 * Applies the volume-specific fixes and then copies the full source metadata onto the
	 * destination directory. Running it after the entries are written keeps their later writes
	 * from changing the directory's restored times.
	 */
	public void postProcessDirectory(LocalBackupSession session, FilePath directoryToPostProcess,
			ClientFileMetaData sourceMD, PauserControlleeIF pauser) 
	throws AbortedException,
			IOException 
	{
		pauser.checkPauseAndAbort();
		FilePath backupPartialPath = session.getBackupPartialPath(directoryToPostProcess);
		ClientFile destDir = session.getWorkingRoot().getChild(backupPartialPath);
		volumeUtils.fixMetaDataAfterDirectoryCreate(destDir, sourceMD);
		//fix the metadata after postprocessing directory
		destDir.setMetaData(sourceMD);
	}
	/**
	 * Backs up a file encrypted (and compressed if requested).  Only regular files are encrypted; other
	 * types are handed to backupFile.  Directories are not encrypted - they contain the encrypted files
	 * so they themselves don't need encryption.
	 * 
	 * 
	 * @param sourcePath
	 * @param pauser
	 * @throws IOException 
	 * @throws AbortedException 
	 */
	public void backupEncryptedFile(LocalBackupSession session, FilePath sourcePath, FilePackage sourceFilePackage, 
			PublicKey publicKey, Key fileKey,
				PauserControlleeIF pauser,
				BackupServerProgressIndicatorIF progress, FileBackupStatus status) throws IOException, AbortedException 
	{
		
		// Compression is used only when the file is under the helper's size limit and the options
		// ask for it. Above the limit, the file is neither compressed nor encrypted and is copied
		// as it is.
		boolean compress = false;
		boolean encrypt = true;
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		ClientFileMetaData sourceMD = sourceFilePackage.getMetaData();
		if (volumeUtils.isFileSmallerThanCompressionMax(sourceMD))
		{
			if (destination.getOptions().isCompressed())
			{
				compress = true;
			}
		}
		else
		{
			logger.warn(new WarnLogMessage("Cannot compress or encrypt files larger than 4GB (file = {0})", sourcePath));
			encrypt = false;
		}
		// When compress and encrypt are both true, the path carries only the compressed extension
		// (see getDestinationPath).
		FilePath destinationPath = getDestinationPath(session, sourcePath, compress, encrypt);
		ClientFile destFile = session.getRootVolume().getClientFile(session.getWorkingRoot(), destinationPath);
		// Only regular files are encrypted; other types go through backupFile, which makes its own
		// compression choice.
		if (volumeUtils.isRegularFile(sourceMD))
		{
			// Any existing entry at the target name is removed with a single delete call before
			// the new copy is written.
			destFile = checkAndHandleExistingFile(session, destFile, destinationPath);
			if (encrypt)
				fileCopier.encryptFile(session.getTrashCanOwner(), sourcePath.getName(), sourceFilePackage, destFile, publicKey, fileKey, compress, 
						true, pauser, progress);
			else
				fileCopier.copyFile(session.getTrashCanOwner(), sourceFilePackage, false, destFile, compress, true, pauser, progress);
			logger.info(new InfoLogMessage("{0} backed up to {1}", new Serializable[]{sourcePath, destFile.getAbsolutePath()}));
		} else
		{
			backupFile(session, sourcePath, sourceFilePackage, pauser, progress, status); // Don't encrypt other types of files
		}
	}

	/**
	 * Returns the same object, so callers keep using it as the write target.
	 */
	protected ClientFile checkAndHandleExistingFile(LocalBackupSession session, ClientFile destFile, FilePath destinationPath) throws IOException {
		if (destFile.exists())
		{
			ClientFile deleteFile = destFile;
			deleteFile.delete();
		}
		return destFile;
	}

	protected DirectoryPathAndFiles getFileListForDirectory(LocalBackupSession session, FilePath sourceDirPath, ClientFile destDir) throws IOException 
	{
		// No check path is supplied here, so backupDirectory passes a null deletePath. A failed
		// listing yields null files, and the deletion pass is then skipped.
		return new DirectoryPathAndFiles(destDir.list());
	}
	/*
	 * Handles an existing destination file for writing.  For LocalBackupFormat, this means we need to delete the file
	 */
	public ClientFile handleExistingDestinationFile(LocalBackupSession session, ClientFile destFile, FilePath destinationPath, Logger logger, Volume rootVolume, ClientFile root, boolean deleteExistingDirectory, BackupServerProgressIndicatorIF progress) throws IOException {
		
		// Files are always deleted; an existing directory is deleted as a whole tree only when
		// deleteExistingDirectory is true.
		if (destFile.exists())
		{
			ClientFile deleteFile = destFile;
			if (deleteFile.isDirectory())
			{
				if (deleteExistingDirectory)
				{
					logger.info(new InfoLogMessage("Deleting directory {0} before replacing", new Serializable[]{deleteFile.getAbsolutePath()}));
					deleteTree(deleteFile);
				}
			}
			else
			{
				logger.info(new InfoLogMessage("Deleting file {0} before replacing", new Serializable[]{deleteFile.getAbsolutePath()}));
				deleteFile.delete();
			}
		}
		return destFile;
	}

	/**
	 * Same strategy as deleteDirectory on plain java.io.File objects: try a single delete, else
	 * empty the tree recursively and delete again. It does no pause checks, progress reports or
	 * logging.
	 */
	public void deleteTree(File directoryToDelete) throws IOException {
		if (directoryToDelete.delete())
			return;
		File [] filesToDelete = directoryToDelete.listFiles();
		if (filesToDelete != null)
		{
			for (int curFileNum = 0; curFileNum < filesToDelete.length; curFileNum++)
			{
				File curFileToDelete = filesToDelete[curFileNum];
				if (curFileToDelete.isDirectory())
				{
					deleteTree(curFileToDelete);
				}
				else
					curFileToDelete.delete();
			}
		}
		directoryToDelete.delete();
	}

	public BackupServer getServer() {
		return server;
	}

	public void setServer(BackupServer server) {
		this.server = server;
	}

	/**
	 * Pairs a destination listing with an optional path used to name deleted items; either part
	 * may be null, and backupDirectory checks both.
	 */
	public class DirectoryPathAndFiles {
		FilePath CheckPath;
		String [] Files;
		public DirectoryPathAndFiles()
		{
			CheckPath = null;
			Files = null;
		}
		
		public DirectoryPathAndFiles(FilePath path)
		{
			CheckPath = path;
			Files = null;
		}
		
		public DirectoryPathAndFiles(String[] files) {
			Files = files;
			CheckPath = null;
		}

		public DirectoryPathAndFiles(FilePath path, String[] files) {
			CheckPath = path;
			Files = files;
		}
		
		public FilePath getCheckPath()
		{
			return CheckPath;
		}
		
		public String[] getFiles()
		{
			return Files;
		}
	}

	public void setDestinationFolderName(LocalBackupSession session, String destinationFolderName) throws IOException
	{
		// Nothing for a server backup to do
	}

	/**
	 * When the destination makes a folder per source, the source names are the destination root's
	 * entries accepted by the filter, which rejects dot-prefixed names. Otherwise the result is
	 * empty.
	 */
	public String[] getSourceNames(User backupSetUser) {
		String [] retValue = null;
		if (destination.getOptions().createNewFolders())
		{
			retValue = destination.getRoot().list(destination.getBackupSetUser(), new FilenameFilter()
			{

				public boolean accept(File file, String fileName) {
					if (!fileName.startsWith(".") && file.isDirectory())
						return true;
					return false;
				}
			});
		}
		else
			retValue = new String[0];
		return retValue;
	}

	protected User getTrashCanOwner(LocalBackupSession session)
	{
		return session.getTrashCanOwner();
	}
	
	protected void setTrashCanOwner(LocalBackupSession session, User trashCanOwner)
	{
		session.setTrashCanOwner(trashCanOwner);
	}

	/**
	 * Turns each source name into a BackupSrc. A name matching a mounted volume's name gives a
	 * volume-based source; any other name becomes the path "/" plus the name, so "Data" with no
	 * such volume becomes /Data. A volume named "dev" is never matched.
	 */
	public BackupSrc[] listSources() {
		BackupSrc [] returnSources;
		String [] sourceNames = getSourceNames(destination.getBackupSetUser());
		Volume [] volumeList = SystemInfo.getSystemInfo().getVolumeManager().getVolumes();
		if (sourceNames == null || sourceNames.length == 0)
			returnSources = new BackupSrc[0];
		else
		{
			ArrayList<BackupSrc> returnList = new ArrayList<BackupSrc>();
			for (String curSourceName:sourceNames)
			{
				BackupSrc curSrc = null;
				for (Volume curVolume:volumeList)
				{
					if (curVolume.getVolumeName().equals(curSourceName))
					{
						if (!curVolume.getVolumeName().equals("dev") && !curVolume.getVolumeName().equals("dev"))
						{
							curSrc = new BackupSrc(curVolume, destination.getBackupSetUser());
							break;
						}
					}
				}
				if (curSrc == null)
				{
					curSrc = new BackupSrc(FilePath.getFilePath("/"+curSourceName), destination.getBackupSetUser());
				}
				
				returnList.add(curSrc);
			}
			returnSources = returnList.toArray(new BackupSrc[0]);
		}
		return returnSources;
	}

	/**
	 * This format offers no version list, so an empty array is returned.
	 */
	public VersionInfo[] getAvailableVersions(BackupSrc source) throws IOException
	{
		return new VersionInfo[0];
	}
	
	/**
	 * Any path is reported present for any requested version date.
	 */
	public VersionInfo.VersionStatus getVersionStatus(LocalRestoreSession session, BackupSrc source, FilePath path, Date checkVersion) throws IOException
	{
		return VersionInfo.VersionStatus.kPresentInVersion;
	}
}
