package com.qualatia.indelible.server;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.VersionInfo.VersionStatus;
import com.qualatia.indelible.client.VersionedFileInfo;
import com.qualatia.indelible.client.VersionedLocalFSRestoreFileDescriptor;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.ControlImplBase;
import com.qualatia.indelible.client.executor.InventoryParseProgressIndicator;
import com.qualatia.indelible.client.executor.OldVersionCleanupScanner;
import com.qualatia.indelible.client.executor.OldVersionInventoryCleanupScanner;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.logging.exceptionmsgs.IOExceptionLogMessage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.InventoryParseHandler;
import com.qualatia.indelible.client.operationqueue.InventorySerializeHandler;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.ProgressIndicatingInputStream;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLDocParser;
import com.qualatia.util.xmlserial.XMLDocSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VersionedLocalFSBackupFormat extends LocalFSBackupFormat
{
	/**
	 * Shared by every method that names or parses version folders and created only through
	 * initDateFormatter. getVersionDirName locks on it while formatting, because a
	 * SimpleDateFormat holds state between calls. getFileForVersion formats with it directly, so
	 * it expects an earlier call to have created it.
	 */
	protected SimpleDateFormat dateFormatter;
	public VersionedLocalFSBackupFormat(LocalBackupDest backupDest, LocalFSVolumeUtils volumeUtils) {
		super(backupDest, volumeUtils);
	}

	/**
	 * Every session-taking method here casts the session to LocalVersionedBackupSession, so
	 * sessions used with this format have to come from this factory.
	 */
	@Override
	public LocalBackupSession createSession(LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner)
	{
		return new LocalVersionedBackupSession((LocalFSBackupServer)server, destination, loggerGroup, trashCanOwner);
	}

	@Override
	public RestoreSession createRestoreSession(LoggerGroup<RestoreLoggerPhases> loggerGroup) {
		return new LocalVersionedRestoreSession((RestoreServer)server, destination, loggerGroup);
	}

	/**
	 * Opens a temporary inventory owned by the trash can owner and makes it the session's current
	 * version inventory. disposeOfMissingItem and addFileToVersionedInventory record into it, so
	 * this must run before either is used. A corrupted temporary inventory is logged and turned
	 * into an InternalError.
	 */
	@Override
	public void initBackupSession(LocalBackupSession sessionToInit)
			throws IOException, AbortedException {
		Inventory temporaryInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory(getTrashCanOwner(sessionToInit));
		try {
			temporaryInventory.open();
		} catch (CorruptedFileException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InternalError("Could not create new temporary inventory");
		}
		((LocalVersionedBackupSession)sessionToInit).setCurrentVersionInventory(new InventoryManager(temporaryInventory, sessionToInit.getLoggerGroup().getDefaultLogger()));
		
		setRootFromDestination(sessionToInit);
	}

	/**
	 * Only stores the time on the session; incrementalLevel plays no part here. That time names
	 * the current version folders and the version inventory file.
	 */
	@Override
	public void setVersionTime(LocalBackupSession session, Date newVersionTime, 
			int incrementalLevel) throws IOException 
	{
		LocalVersionedBackupSession versionedSession = (LocalVersionedBackupSession)session;
		versionedSession.setVersionTime(newVersionTime);
		if (newVersionTime == null)
			return;
	}

	/**
	 * Checks once without the lock and again inside it, so that concurrent first callers create
	 * only one formatter. The formatter is fully built in a local before it is assigned to the
	 * field.
	 */
	protected void initDateFormatter()
	{
		if (dateFormatter == null)
		{
			synchronized(this)
			{
				if (dateFormatter == null)
				{
					SimpleDateFormat newDateFormatter = createDateFormatter();
					dateFormatter = newDateFormatter;
				}
			}
		}
	}

	/**
	 * Fourteen digits from year down to seconds in fixed width, so sorting folder names as strings
	 * also sorts them by time. GMT keeps the names independent of the host's time zone and
	 * daylight saving.
	 */
	public static SimpleDateFormat createDateFormatter() {
		SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		newDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return newDateFormatter;
	}

	/**
	 * Keeps an item that is missing from the source by moving it into the current version's
	 * "deleted" folder instead of deleting it. The item is then recorded in the version inventory
	 * as a delete operation.
	 */
	@Override
	public void disposeOfMissingItem(LocalBackupSession session, ClientFile deleteFile, ClientFile destDir, FilePath deletePath,
			PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress) throws IOException, AbortedException
	{
		ClientFile modifiedDestDir = getDeletedDirForDirectory((LocalVersionedBackupSession)session, destDir);
		ClientFile deletedDestFile = modifiedDestDir.getChild(deleteFile.getName());
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		logger.info(new InfoLogMessage("Moving deleted file {0} to {1} to save as old version", deleteFile, deletedDestFile));
		// A failed rename is only logged; the item stays where it was and nothing is recorded for
		// it.
		if (!deleteFile.renameTo(deletedDestFile))
		{
			logger.error(new ErrorLogMessage("Could not rename {0} to {1}", deleteFile, deletedDestFile));
		}
		else
		{
			// Inventory paths are relative to the destination root, the same base that
			// addFileToVersionedInventory uses.
			FilePath markPath = deletedDestFile.getFilePath().getPathRelativeTo(destination.getRoot().getFilePath());
			((LocalVersionedBackupSession)session).getCurrentVersionInventory().addFile(0, markPath, BackupItemOperation.kDeleteOperation, BackupItemOperation.kNoOperation, null);
		}
	}

	/**
	 * Moves an existing destination item into the current version's "modified" folder, then
	 * resolves a new handle at the original path, which is now free for the new copy. The rename
	 * result is not checked here, and unlike handleExistingDestinationFile this does not record
	 * the moved file in the version inventory.
	 */
	@Override
	protected ClientFile checkAndHandleExistingFile(LocalBackupSession session,
			ClientFile destFile, FilePath destinationPath) throws IOException
	{
		if (destFile.exists())
		{
			ClientFile modifiedDir = getModifiedDirForDirectory((LocalVersionedBackupSession)session, destFile.getParentClientFile());
			File modifiedDestFile = new File(modifiedDir, destFile.getName());
			destFile.renameTo(modifiedDestFile);
			destFile = session.getRootVolume().getClientFile(session.getWorkingRoot(), destinationPath);
		}
		return destFile;
	}

	public String getVersionInventoryFileName(LocalBackupSession session) {
		return getVersionInventoryFileName(((LocalVersionedBackupSession)session).getVersionTime());
	}

	/**
	 * Pairs the inventory file with its version folder by name: the version name followed by
	 * "-versionfiles.xml.gz". The suffix ends in a letter, so versionDirFilter keeps these files
	 * out of the version folder lists even though they sit in the same directory.
	 */
	public String getVersionInventoryFileName(Date versionTime) 
	{
		String versionInventoryFileName = null;
		versionInventoryFileName = getVersionDirName(versionTime)+"-versionfiles.xml.gz";
		return versionInventoryFileName;
	}

	/**
	 * Makes sure the formatter exists, then formats under its lock.
	 */
	public String getVersionDirName(Date versionTime)
	{
		initDateFormatter();
		String versionDirName;
		synchronized(dateFormatter)
		{
			versionDirName = dateFormatter.format(versionTime);
		}
		return versionDirName;
	}
	
	public String getVersionDirName(LocalBackupSession session)
	{
		return getVersionDirName(((LocalVersionedBackupSession)session).getVersionTime());
	}
	
	public String getVersionDirName(LocalRestoreSession session)
	{
		return getVersionDirName(((LocalVersionedRestoreSession)session).getVersionTime());
	}
	
	/**
	 * Writes the version inventory before calling the superclass, so every item moved during this
	 * session is already recorded when the file is serialized.
	 */
	@Override
	public void finalizeSource(LocalBackupSession localBackupSession)
			throws IOException, AbortedException {
		LocalFSBackupDest localDest = (LocalFSBackupDest)destination;
		ClientFile destDir = localDest.getDestRoot();
		// With a folder per source, the inventory goes into that source's folder rather than the
		// destination root.
		if (localBackupSession.getDestinationFolderName() != null)
			destDir = destDir.getChild(localBackupSession.getDestinationFolderName());
		// Read before anything is written under destDir, so that it can be put back afterwards.
		ClientFileMetaData origMD = destDir.getMetaData();
		// makeDirs is true because the first backup may not have created the versions folder yet;
		// creating it also records it in the inventory that is about to be written.
		ClientFile versionsDir = getVersionsDirForDirectory((LocalVersionedBackupSession) localBackupSession, destDir, true);
		ClientFile versionInventoryFile = versionsDir.getChild(getVersionInventoryFileName(localBackupSession));
		writeVersionInventory(localBackupSession, versionInventoryFile);
		super.finalizeSource(localBackupSession);

		// Puts back the metadata read at the start, so the writes made under destDir during
		// finalization do not leave its metadata altered.
		destDir.setMetaData(origMD);
	}
	
	/**
	 * Returns a descriptor for the root ("/") of the source's folder with no versions attached. An
	 * IOException is logged and null is returned, so callers must handle a null root.
	 */
	@Override
	public RestoreFileDescriptor getRootForSource(RestoreSession session,
			BackupSrc source) throws IOException
	{
		try
		{
			return new VersionedLocalFSRestoreFileDescriptor((VersionedBackupRestoreSessionIF) session, 
					destination.getDestRootForSource(source), destination.getDestRootForSource(source).getFilePath(), FilePath.getFilePath("/"), new Date[0]);
		} catch (IOException e)
		{
			session.getLoggerGroup().getLoggerForPhase(RestoreLoggerPhases.kCopyingPhase).error(new IOExceptionLogMessage(), e);
			return null;
		}
	}

	/**
	 * Returns false only when the destination is not versioned. With no versions present it still
	 * returns true. The removal uses the oldest version's inventory when that can be read, and
	 * falls back to scanning the file system when the inventory file is missing, fails to parse,
	 * or has no root. With no source or folder named, a destination with a folder per source
	 * loses the oldest version of all its sources' folders.
	 */
	@Override
	public boolean deleteOldestVersion(LocalBackupSession session, PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress) throws AbortedException, IOException, UserNotFoundException
	{
		LocalFSBackupDest localBackupDest = (LocalFSBackupDest)destination;
		if (!localBackupDest.getOptions().isVersioned())
			return false;
		// The cleanup scanners work from the working root, so it is reset to the base root before
		// any folder name narrows the destination.
		session.setWorkingRoot(session.getBaseRoot());
		LocalVersionedBackupSession versionedSession = (LocalVersionedBackupSession)session;
		if (versionedSession.getCurrentSource() == null && versionedSession.getDestinationFolderName() == null && destination.getOptions().createNewFolders())
		{
			// No source named (Manage Versions): the oldest version of all the sources' folders goes from each folder holding it
			Date oldest = null;
			// First pass: finds the earliest first-version date across all sources, relying on
			// each source's list having its oldest entry at index 0. For example, if source A's
			// oldest version is earlier than source B's, only A's oldest version is removed; if
			// both have the same oldest time, both are.
			for (String sourceName:getSourceNames(destination.getBackupSetUser()))
			{
				VersionInfo [] sourceVersions = getAvailableVersions(sourceName);
				if (sourceVersions.length > 0 && (oldest == null || sourceVersions[0].getVersionDate().before(oldest)))
					oldest = sourceVersions[0].getVersionDate();
			}
			// Second pass: setting the folder name makes the recursive call skip this branch and
			// remove the oldest version from that one folder only.
			for (String sourceName:getSourceNames(destination.getBackupSetUser()))
			{
				VersionInfo [] sourceVersions = getAvailableVersions(sourceName);
				if (sourceVersions.length > 0 && sourceVersions[0].getVersionDate().equals(oldest))
				{
					versionedSession.setDestinationFolderName(sourceName);
					deleteOldestVersion(session, pauser, progress);
				}
			}
			// Clears the folder name again so the session is left unnamed, as it was on entry.
			versionedSession.setDestinationFolderName(null);
			return true;
		}

		// Resolved from the current source if one is set, otherwise from the destination folder
		// name.
		VersionInfo [] versions = getAvailableVersions((LocalVersionedBackupSession)session);
		if (versions != null && versions.length > 0)
		{
			VersionInfo oldestVersion = versions[0];
			String versionName = getVersionDirName(oldestVersion.getVersionDate());
		
			ClientFile root = localBackupDest.getDestRoot();
			if (((LocalVersionedBackupSession)session).getDestinationFolderName() != null)
				root = root.getChild(((LocalVersionedBackupSession)session).getDestinationFolderName());
		
			// Created if absent so that the path to the version inventory can be resolved.
			ClientFile infoDirCF = root.getChild(localBackupDest.getInfoDirName());
			infoDirCF.mkdir();
			// The inventory file written by finalizeSource for the oldest version is looked up
			// here.
			ClientFile versionInventoryFile = infoDirCF.getChild("versions").getChild(getVersionInventoryFileName(oldestVersion.getVersionDate()));
			InventoryManager cleanInventory = null;
			IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kPreflightPhase);
			if (versionInventoryFile.exists())
			{
				Inventory temporaryInventory = null;
				temporaryInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory();
				try
				{
					// The parsed file is loaded into a new temporary inventory; a
					// CorruptedFileException clears cleanInventory, which sends the removal down
					// the file-system scan below.
					temporaryInventory.open();
					cleanInventory = new InventoryManager(temporaryInventory, logger);
					InventoryParseHandler inventoryHandler = new InventoryParseHandler(temporaryInventory);
					XMLDocParser parser = new XMLDocParser("inventory", inventoryHandler);
					InventoryParseProgressIndicator ippi = new InventoryParseProgressIndicator(ControlImplBase.controlImpl);
					// The compressed file length is the progress total, because the progress
					// stream counts bytes before gzip decompression.
					ippi.setTotalBytes(versionInventoryFile.length());
					GZIPInputStream inventoryStream = new GZIPInputStream(new ProgressIndicatingInputStream(new FileInputStream(versionInventoryFile), ippi));
					parser.parse(new InputSource(inventoryStream), pauser);
					inventoryStream.close();
				} catch (CorruptedFileException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					cleanInventory = null;
				}
			}
			else
			{
				logger.error(new ErrorLogMessage("Version inventory file {0} not found, will scan for old files", versionInventoryFile.getAbsolutePath()));
			}
			logger.warn(new WarnLogMessage("Removing version {0, date} {0, time} (directory name {1})", oldestVersion.getVersionDate(), versionName));
			// The file-system scan is the fallback: it runs unless an inventory with a root was
			// read and used.
			boolean scanFS = true;
			if (cleanInventory != null)
			{
				// Root 0 is the same index under which addFileToVersionedInventory records every
				// entry.
				BackupItemDirectory inventoryRoot = cleanInventory.getRoot(0);
				if (inventoryRoot != null)
				{
					OldVersionInventoryCleanupScanner scanner = new OldVersionInventoryCleanupScanner(logger, progress);
					scanner.setDirAndVersionToCleanUp(session.getWorkingRoot(), inventoryRoot, versionName);
					scanner.scan(pauser);
					scanFS = false;
				}
				else
					logger.error(new ErrorLogMessage("No root found in inventory file {0} not found, will scan for old files", versionInventoryFile.getAbsolutePath()));
			}
			if (scanFS)
			{
				OldVersionCleanupScanner scanner = new OldVersionCleanupScanner(logger, progress);
				scanner.setDirAndVersionToCleanUp(session.getWorkingRoot(), versionName);
				scanner.scan(pauser);
			}
			logger.warn(new WarnLogMessage("Finished removing version {0, date} {0, time} (directory name {1})", oldestVersion.getVersionDate(), versionName));
			// The version inventory file and its stored object are removed only when the inventory
			// was used. The object ID is read before close so the stored object can still be
			// deleted once the manager has released it.
			if (cleanInventory != null)
			{
				versionInventoryFile.delete();
				ObjectID inventoryID = cleanInventory.getInventory().getOID();
				cleanInventory.close();

				ObjectStorage.getInventoryStorage().deleteObject(inventoryID);
			}
		}
		return true;
	}
	
	/**
	 * Returns versions/<current version>/deleted under the info directory of destDir. It is
	 * created on first use and recorded in the version inventory as a directory.
	 */
	public ClientFile getDeletedDirForDirectory(LocalVersionedBackupSession session, ClientFile destDir) throws IOException
	{
		ClientFile currentVersionDir = getCurrentVersionDirForDirectory(session, destDir);
		ClientFile currentDeletedDir = currentVersionDir.getChild("deleted");
		if (!currentDeletedDir.exists())
		{
			currentDeletedDir.mkdir();
			addFileToVersionedInventory(session, currentDeletedDir);
		}
		return currentDeletedDir;
	}
	
	/**
	 * Accepts only names made entirely of digits that parse as a long. Requiring a digit at both
	 * ends rejects a leading sign and names such as "...-versionfiles.xml.gz" before parsing; a
	 * name like "12ab3" fails the parse.
	 */
	static FilenameFilter versionDirFilter = new FilenameFilter()
	{
		public boolean accept(File parent, String curFileName)
		{
			if (Character.isDigit(curFileName.charAt(0)) && Character.isDigit(curFileName.charAt(curFileName.length() - 1)))
			{
				try
				{
					Long.parseLong(curFileName);
				}
				catch (NumberFormatException e)
				{
					return false;
				}
				return true;
			}
			return false;
		}
	};
	/**
	 * A current source takes precedence over the destination folder name; with neither set, the
	 * destination root is used.
	 */
	public VersionInfo [] getAvailableVersions(LocalVersionedBackupSession session)
			throws IOException {

		if (session.getCurrentSource() != null)
			return getAvailableVersions(session.getCurrentSource());
		else
			return getAvailableVersions(session.getDestinationFolderName());

	}
	/**
	 * The last component of the source's root path is the name of that source's folder in the
	 * destination.
	 */
	@Override
	public VersionInfo [] getAvailableVersions(BackupSrc source)
	throws IOException {
        String sourceDirName = source.getBackupSrcRootPath().getName();
        VersionInfo [] returnDates = getAvailableVersions(sourceDirName);
        return returnDates;
    }
    
    
	/**
	 * Returns an empty array when versioning is on but no versions folder exists or it cannot be
	 * listed. When versioning is off, it returns a single entry dated from the root's
	 * last-modified time. Throws if the root is missing or is not a directory.
	 */
	private VersionInfo[] getAvailableVersions(String sourceDirName)
			throws IOException, FileNotFoundException {
		ClientFile root = destination.getRoot();
        // A per-source folder is used only when the destination creates folders per source and the
        // name is non-empty.
        if (sourceDirName != null && sourceDirName.length() > 0 && destination.getOptions().createNewFolders()) 
            root = root.getChild(sourceDirName);

        if (!root.exists())
			throw new FileNotFoundException(root.getAbsolutePath()
					+ " does not exist");
		if (!root.isDirectory())
        	throw new IOException(root.getAbsolutePath()
                    + " is not a directory");
        VersionInfo [] returnDates;
		if (destination.getOptions().isVersioned())
		{
			initDateFormatter();
			
			 String [] versionDirNames = null;
			 try
			 {
				 // With makeDirs false and a null session, nothing is created, so nothing is added
				 // to any inventory.
				 ClientFile versionsDir = getVersionsDirForDirectory(null, root, false);
				 if (versionsDir != null)
					 versionDirNames = versionsDir.list(versionDirFilter);
				 if (versionDirNames == null)
					 versionDirNames = new String[0];
			 } catch (IOException e)
			 {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				versionDirNames = new String[0];
			 }
			// Statuses are assigned in the order the directory listing returns names, before
			// sorting.
			returnDates = new VersionInfo [versionDirNames.length];
			for (int curVersionDirNum = 0; curVersionDirNum < returnDates.length; curVersionDirNum++)
			{
				try
				{
					VersionInfo.VersionStatus status;
					if (curVersionDirNum == 0)
						status = VersionStatus.kCreatedInVersion;
					else
						status = VersionStatus.kPresentInVersion;
					returnDates[curVersionDirNum] = new VersionInfo(dateFormatter.parse(versionDirNames[curVersionDirNum]), status);
				} catch (ParseException e)
				{
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception ParseException"), e);
					break;
				}
			}
			// Callers such as deleteOldestVersion and getVersionStatus read element 0 as the
			// oldest version, so they rely on this sort following VersionInfo's natural ordering.
			Arrays.sort(returnDates);
		}
		else
		{
			returnDates = new VersionInfo[1];
			returnDates[0] = new VersionInfo(new Date(root.lastModified()), VersionInfo.VersionStatus.kCreatedInVersion);
		}
        return returnDates;
	}
	
	/**
	 * Returns the "versions" folder under destDir's info directory. When it is absent it returns
	 * null if makeDirs is false; otherwise it creates the folder and records it in the session's
	 * inventory. A session is therefore required whenever creation can happen.
	 */
	public ClientFile getVersionsDirForDirectory(LocalVersionedBackupSession session, ClientFile destDir, boolean makeDirs) throws IOException
	{
		
		ClientFile infoDir = ((LocalFSBackupDest)destination).getInfoDirForDirectory(destDir, true);
		ClientFile versionsDir = infoDir.getChild("versions");
		if (!versionsDir.exists())
		{
			if (!makeDirs)
				return null;;
			versionsDir.mkdir();
			addFileToVersionedInventory(session, versionsDir);
		}
		return versionsDir;
	}
	
	/**
	 * Never creates the folder and returns a handle whether or not it exists, so callers check
	 * exists(). An IOException is logged and null is returned.
	 */
	public ClientFile getVersionsDirForDirectory(ClientFile destDir) throws IOException
	{
		ClientFile versionsDir = null;
		try
		{
		ClientFile infoDir = ((LocalFSBackupDest)destination).getInfoDirForDirectory(destDir, true);
		versionsDir = infoDir.getChild("versions");
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return versionsDir;
	}
	
	public ClientFile getCurrentVersionDirForDirectory(LocalVersionedBackupSession session, ClientFile destDir) throws IOException
	{
		return getCurrentVersionDirForDirectory(session, destDir, true);
	}
	/**
	 * Returns null when the versions folder is absent and may not be created, when no version name
	 * is available, or when the current version folder is absent and makeDirs is false. Any folder
	 * this creates is recorded in the inventory.
	 */
	public ClientFile getCurrentVersionDirForDirectory(LocalVersionedBackupSession session, ClientFile destDir, boolean makeDirs) throws IOException
	{
		ClientFile versionsDir = getVersionsDirForDirectory(session, destDir, makeDirs);
		if (versionsDir != null  && getVersionDirName(session) != null)
		{
			ClientFile currentVersionDir = versionsDir.getChild(getVersionDirName(session));
			if (!currentVersionDir.exists())
			{
				if (!makeDirs)
					return null;
				
				currentVersionDir.mkdir();
				addFileToVersionedInventory(session, currentVersionDir);
			}
			return currentVersionDir;
		}
		return null;
	}
	
	/**
	 * Restore-side lookup that never creates anything; returns null unless the folder for the
	 * session's version time already exists.
	 */
	public ClientFile getCurrentVersionDirForDirectory(LocalVersionedRestoreSession session, ClientFile destDir) throws IOException
	{
		ClientFile versionsDir = getVersionsDirForDirectory(destDir);
		if (versionsDir != null && versionsDir.exists() && getVersionDirName(session) != null)
		{
			ClientFile currentVersionDir = versionsDir.getChild(getVersionDirName(session));
			if (!currentVersionDir.exists())
				return null;
			return currentVersionDir;
		}
		return null;
	}

	/**
	 * Same lookup as the restore-session overload, but for an explicit version time.
	 */
	public ClientFile getVersionDirForDirectory(ClientFile destDir, Date version) throws IOException
	{
		ClientFile versionsDir = getVersionsDirForDirectory(destDir);
		if (versionsDir != null && versionsDir.exists() && getVersionDirName(version) != null)
		{
			ClientFile currentVersionDir = versionsDir.getChild(getVersionDirName(version));
			if (!currentVersionDir.exists())
				return null;
			return currentVersionDir;
		}
		return null;
	}

	/**
	 * Returns the folder for exactly the session's version time if it exists. Otherwise it returns
	 * the newest version folder strictly earlier than that time. For example, with folders for
	 * times t1 < t2 < t3 and a desired time between t2 and t3, it returns t2. A desired time
	 * before every folder, or no versions folder at all, gives null.
	 */
	public ClientFile getClosestVersionDirForDirectory(LocalVersionedRestoreSession session, ClientFile destDir) throws IOException 
	{
		ClientFile returnVersionDir = getCurrentVersionDirForDirectory((LocalVersionedRestoreSession)session, destDir);
		if (returnVersionDir == null)
		{
			ClientFile infoDir = ((LocalFSBackupDest)destination).getInfoDirForDirectory(destDir, false);
			ClientFile versionsDir = infoDir.getChild("versions");
			long desiredVersion = ((LocalVersionedRestoreSession)session).getVersionTime().getTime();
			if (versionsDir.exists())
			{
				String [] versionDirNames = versionsDir.list(versionDirFilter);
				if (versionDirNames != null && versionDirNames.length > 0)
				{
					// Fixed-width digit names sort as strings in time order, so walking from the
					// end visits the newest first and the first match is the closest earlier one.
					Arrays.sort(versionDirNames);
					for (int curVersionDirNum = versionDirNames.length - 1; curVersionDirNum >= 0; curVersionDirNum--)
					{
						String curVersionDirName = versionDirNames[curVersionDirNum];
						long curVersionTime;
						try
						{
							// A name that fails to parse is logged and skipped rather than ending
							// the search.
							curVersionTime = dateFormatter.parse(curVersionDirName).getTime();
						} catch (ParseException e)
						{
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception ParseException"), e);
							continue;
						}
						if (curVersionTime < desiredVersion)
						{
							returnVersionDir = versionsDir.getChild(curVersionDirName);
							break;
						}
					}

				}
			}
		}
		return returnVersionDir;
	}

	/**
	 * Same search as the restore-session overload: an exact match first, then the newest folder
	 * strictly earlier than desiredVersion, or null.
	 */
	public ClientFile getClosestVersionDirForDirectory(ClientFile destDir, Date desiredVersion) throws IOException 
	{
		ClientFile returnVersionDir = getVersionDirForDirectory(destDir, desiredVersion);
		if (returnVersionDir == null)
		{
			ClientFile infoDir = ((LocalFSBackupDest)destination).getInfoDirForDirectory(destDir, false);
			ClientFile versionsDir = infoDir.getChild("versions");
			if (versionsDir.exists())
			{
				String [] versionDirNames = versionsDir.list(versionDirFilter);
				if (versionDirNames != null && versionDirNames.length > 0)
				{
					Arrays.sort(versionDirNames);
					for (int curVersionDirNum = versionDirNames.length - 1; curVersionDirNum >= 0; curVersionDirNum--)
					{
						String curVersionDirName = versionDirNames[curVersionDirNum];
						long curVersionTime;
						try
						{
							curVersionTime = dateFormatter.parse(curVersionDirName).getTime();
						} catch (ParseException e)
						{
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception ParseException"), e);
							continue;
						}
						if (curVersionTime < desiredVersion.getTime())
						{
							returnVersionDir = versionsDir.getChild(curVersionDirName);
							break;
						}
					}

				}
			}
		}
		return returnVersionDir;
	}

	/**
	 * Returns versions/<current version>/modified under destDir's info directory. It is created on
	 * first use and recorded in the version inventory as a directory.
	 */
	public ClientFile getModifiedDirForDirectory(LocalVersionedBackupSession session, ClientFile destDir) throws IOException
	{
		ClientFile currentVersionDir = getCurrentVersionDirForDirectory(session, destDir);
		ClientFile currentModifiedDir = currentVersionDir.getChild("modified");
		if (!currentModifiedDir.exists())
		{
			currentModifiedDir.mkdir();
			addFileToVersionedInventory(session, currentModifiedDir);
		}
		return currentModifiedDir;
	}
	
	/**
	 * Checks for pause or abort before any I/O, then writes this directory's file list into the
	 * current version folder before the superclass post-processing runs.
	 */
	@Override
	public void postProcessDirectory(LocalBackupSession session, FilePath directoryToPostProcess, ClientFileMetaData sourceMD, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		pauser.checkPauseAndAbort();

		ClientFile destDir = session.getWorkingRoot().getChild(session.getBackupPartialPath(directoryToPostProcess));

		writeDirectoryInfo((LocalVersionedBackupSession)session, destDir);

		super.postProcessDirectory(session, directoryToPostProcess, sourceMD, pauser);
	}
	
	/**
	 * Lists destDir without its info directory, so the record holds only backed-up items, not
	 * version bookkeeping. If the listing fails it logs and returns without writing anything.
	 */
	void writeDirectoryInfo(LocalVersionedBackupSession session, ClientFile destDir)
	throws IOException
	{
		ClientFile versionDir = getCurrentVersionDirForDirectory(session, destDir);
		String [] fileNames = destDir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.equals(destination.getInfoDirName()))
					return false;
				else
					return true;
			}
		});
		if (fileNames == null)
		{
			session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).error(new ErrorLogMessage("Could not list files for directory {0} when writing directory info", destDir.getAbsolutePath()));
			return;
		}
		Document filesListDoc = volumeUtils.createXMLInfo(destDir, fileNames, false);
		// The list is written inside the current version folder, which
		// getCurrentVersionDirForDirectory creates if needed. readFilesInfo later reads a listing
		// named "files" from a version folder.
		ClientFile fileListFile = versionDir.getChild(destination.getFileListFileName());

		XMLUtils.serializeToFile(filesListDoc, fileListFile);
		volumeUtils.writeDirectoryInfoPostProcess(fileListFile);
	}

	/**
	 * Moves an existing destination item into the current version's "modified" folder, logs the
	 * move, and records it in the version inventory only when the rename succeeds. A new handle at
	 * the original path is returned either way. After a failed rename, that handle still points at
	 * the item that was not moved.
	 */
	@Override
	public ClientFile handleExistingDestinationFile(
			LocalBackupSession session, ClientFile destFile,
			FilePath destinationPath, Logger logger, Volume rootVolume,
			ClientFile root, boolean deleteExistingDirectory, BackupServerProgressIndicatorIF progress) throws IOException {
		LocalVersionedBackupSession versionedSession = (LocalVersionedBackupSession)session;
		if (destFile.exists())
		{
			ClientFile modifiedDir = getModifiedDirForDirectory(versionedSession, destFile.getParentClientFile());
			ClientFile modifiedDestFile = modifiedDir.getChild(destFile.getName());
			logger.info(new InfoLogMessage("Moving {0} to {1} to save as old version", destFile.getAbsolutePath(), modifiedDestFile.getAbsolutePath()));
			if (!destFile.renameTo(modifiedDestFile))
			{
				logger.error(new ErrorLogMessage("Could not rename {0} to {1}", destFile, modifiedDestFile));
			}
			else
			{
				addFileToVersionedInventory(versionedSession, modifiedDestFile);
			}
			destFile = rootVolume.getClientFile(root, destinationPath.getPath());
		}
		return destFile;
	}


	/**
	 * Directories are recorded with no operation and everything else as a delete operation, all
	 * under root 0, which deleteOldestVersion reads back. A path that no longer exists is not a
	 * directory here, so it is recorded as a file.
	 */
	public void addFileToVersionedInventory(LocalVersionedBackupSession session, ClientFile modifiedDestFile) throws IOException 
	{
		FilePath markPath = modifiedDestFile.getFilePath().getPathRelativeTo(destination.getRoot().getFilePath());
		if (modifiedDestFile.isDirectory())
			session.getCurrentVersionInventory().addDirectory(0, markPath, BackupItemOperation.kNoOperation, 
					BackupItemOperation.kNoOperation, null);
		else
			session.getCurrentVersionInventory().addFile(0, markPath, 
					BackupItemOperation.kDeleteOperation, BackupItemOperation.kNoOperation, null);
	}

	/**
	 * Flushes the inventory before serializing, so entries still pending in the manager are
	 * included in the file. A SAXException is logged rather than thrown, and the stream is still
	 * closed, so the file may be incomplete.
	 */
	protected void writeVersionInventory(LocalBackupSession session, ClientFile inventoryFile)
	throws FileNotFoundException, IOException, AbortedException {
		GZIPOutputStream outStream = new GZIPOutputStream(new FileOutputStream(inventoryFile));
		XMLDocSerializer serializer = new XMLDocSerializer("inventory", new InventorySerializeHandler());
		((LocalVersionedBackupSession)session).getCurrentVersionInventory().flush();
		try {
			serializer.serialize(outStream, ((LocalVersionedBackupSession)session).getCurrentVersionInventory().getInventory(), session.getPauser());
		} catch (SAXException e) {
			session.getLoggerGroup().getDefaultLogger().error(new ErrorLogMessage("Got a SAXException outputing inventory file"), e);
		}
		outStream.close();
	}

	/**
	 * Walks the path from component 1, resolving each step for checkVersion with
	 * getFileForVersion; a missing step, or a non-directory before the last component, means not
	 * present. A file found in a "modified" folder means changed. Otherwise the item was created
	 * in checkVersion when that is the oldest version, or when it is absent from the version just
	 * before it. Failing both, it is present.
	 */
	@Override
	public VersionStatus getVersionStatus(LocalRestoreSession session, BackupSrc source,
			FilePath path, Date checkVersion) throws IOException
	{
		ClientFile root = destination.getDestRootForSource(source);
		ClientFile curCheckFile = root;
		int curComponentNum = 1;
		while (curComponentNum < path.getNumComponents())
		{
			if (curCheckFile.isDirectory())
			{
				String curComponent = path.getComponent(curComponentNum);
				ClientFile nextFile = getFileForVersion(curCheckFile, curComponent, checkVersion);
				if (nextFile == null)
					return VersionStatus.kNotPresentInVersion;
				curCheckFile = nextFile;
			}
			else
			{
				if (curComponentNum < path.getNumComponents() - 1)
					return VersionStatus.kNotPresentInVersion;
			}
			curComponentNum ++;
		}
		if (curCheckFile.isFile() && curCheckFile.getFilePath().getParent().getName().equals("modified"))	// If the file is in a modified folder it must have been modified in this version
		{
			return VersionStatus.kChangedInVersion;
		}
		VersionInfo allVersions[] = getAvailableVersions(source);
		if (allVersions[0].getVersionDate().equals(checkVersion))	// We always had a folder for the first version so if it matches the one we're checking it must be
			return VersionStatus.kCreatedInVersion;
		int allVersionsNum = 1;
		while (allVersionsNum < allVersions.length)
		{
			if (allVersions[allVersionsNum].getVersionDate().equals(checkVersion))
			{
				// The recursion looks one version further back on each call, so its depth is
				// bounded by the number of versions.
				VersionStatus previousVersionStatus = getVersionStatus(session, source, path, allVersions[allVersionsNum - 1].getVersionDate());
				if (previousVersionStatus == VersionStatus.kNotPresentInVersion)
					return VersionStatus.kCreatedInVersion;
			}
			allVersionsNum++;
		}
		return VersionStatus.kPresentInVersion;
	}
	
	/**
	 * Finds which copy of an item belongs to a version. The version's own "files" listing decides
	 * presence. Then the earliest later version that holds the item in its "deleted" or "modified"
	 * folder supplies the copy, since those folders keep the content from before that later backup
	 * replaced or removed it. Otherwise the live item is used.
	 */
	public ClientFile getFileForVersion(ClientFile parent, String file, Date version) throws IOException
	{
		ClientFile infoDir = ((LocalFSBackupDest)destination).getInfoDirForDirectory(parent, false);
		ClientFile versionsDir = infoDir.getChild("versions");
		VersionedFileInfo [] versionedFileInfo;
		String desiredVersionDirName;
		if (versionsDir.exists())
		{
			// Without a folder for exactly this version, the search skips straight to the live
			// item.
			desiredVersionDirName = dateFormatter.format(version);
			ClientFile desiredVersionDir = versionsDir.getChild(desiredVersionDirName);
			if (desiredVersionDir.exists())
			{
				versionedFileInfo = readFilesInfo(desiredVersionDir);
				boolean present = false;
				for (VersionedFileInfo checkFileInfo:versionedFileInfo){
					if (checkFileInfo.name.equals(file))
					{
						present = true;
						break;
					}
				}
				if (!present)
					return null;	// If it's not in the most recent version (older than un-versioned files) then it's definitely not there
					
				String [] versionDirNames = versionsDir.list(versionDirFilter);
				if (versionDirNames != null && versionDirNames.length > 0)
				{
					Arrays.sort(versionDirNames);
					// Ascending order makes the first later version holding a copy the earliest
					// one. For example, with versions t1 < t2 < t3 and the file modified only at
					// t3, a request for t1 finds nothing in t2 and returns t3's modified copy.
					for (int curVersionDirNum = 0; curVersionDirNum < versionDirNames.length; curVersionDirNum++)
					{
						String curVersionDirName = versionDirNames[curVersionDirNum];
						long curVersionTime;
						try
						{
							curVersionTime = dateFormatter.parse(curVersionDirName).getTime();
						} catch (ParseException e)
						{
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception ParseException"), e);
							continue;
						}
						if (curVersionTime > version.getTime())
						{
							ClientFile curVersionDir = versionsDir.getChild(curVersionDirName);
							if (curVersionDir != null && curVersionDir.exists())
							{
								// Within one version, "deleted" is checked before "modified".
								ClientFile deletedDir = curVersionDir.getChild("deleted");
								if (deletedDir != null && deletedDir.exists())
								{
									ClientFile checkFile = deletedDir.getChild(file);
									if (checkFile != null && checkFile.exists())
									{
										return checkFile;	// We found the file in the earliest version later than the one we want
									}
								}
								ClientFile modifiedDir = curVersionDir.getChild("modified");
								if (modifiedDir != null && modifiedDir.exists())
								{
									ClientFile checkFile = modifiedDir.getChild(file);
									if (checkFile != null && checkFile.exists())
									{
										return checkFile;	// We found the file in the earliest version later than the one we want
									}
								}
							}
						}
					}

				}
			}
		}
		// No later version holds a copy, so the item has not changed since and the live copy is
		// returned, or null when it does not exist.
		ClientFile checkFile = parent.getChild(file);
		if (checkFile != null && checkFile.exists())
		{
			return checkFile;	// The file hasn't changed since the last version so this is the one we want
		}
		return null;	// We didn't find the file
	}

	/**
	 * Reads the "files" listing of a version folder into one entry per element child. Element
	 * names give the type: "file" 0, "directory" 1, "symlink" 2, while any other name leaves the
	 * type unset. A missing listing or any read or parse failure gives an empty array.
	 */
	public VersionedFileInfo[] readFilesInfo(ClientFile versionDir) throws IOException
	{
		ClientFile fileListFile = versionDir.getChild("files");
		if (fileListFile != null && fileListFile.exists())
		{
			Document filesDocument;
			FileInputStream filesInputStream = null;
			try
			{
				filesInputStream  = new FileInputStream(fileListFile);


				filesDocument = XMLUtils.getDocument(filesInputStream);
			} catch (FileNotFoundException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception FileNotFoundException"), e);
				return new VersionedFileInfo[0];
			} catch (SAXException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception SAXException"), e);
				return new VersionedFileInfo[0];
			} catch (IOException e)
			{
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				return new VersionedFileInfo[0];
			}
			finally
			{
				// The stream is closed on success and on each handled failure.
				if (filesInputStream != null)
					filesInputStream.close();
			}
			NodeList children = filesDocument.getDocumentElement().getChildNodes();
			ArrayList<VersionedFileInfo> newInfo = new ArrayList<VersionedFileInfo>();
			for (int curChildNum = 0; curChildNum < children.getLength(); curChildNum++)
			{
				Node curChildNode = children.item(curChildNum);
				if (curChildNode instanceof Element)
				{
					VersionedFileInfo curNewInfo = new VersionedFileInfo();
					newInfo.add(curNewInfo);

					Element curChildElem = (Element)curChildNode;

					String nodeTypeStr = curChildElem.getNodeName();
					if (nodeTypeStr.equals("file"))
					{
						curNewInfo.setType(0);
					}
					if (nodeTypeStr.equals("directory"))
					{
						curNewInfo.setType(1);
					}
					if (nodeTypeStr.equals("symlink"))
					{
						curNewInfo.setType(2);
					}
					curNewInfo.name = XMLUtils.getNodeValue(curChildElem, "name");
					String modifiedStr = XMLUtils.getNodeValue(curChildElem, "modified");
					// A modified value that is not a decimal long makes Long.parseLong throw
					// NumberFormatException, which is not caught here.
					curNewInfo.modifiedTime = Long.parseLong(modifiedStr);
					curNewInfo.actualFile = null;
				}
			}
			return (VersionedFileInfo[])newInfo.toArray(new VersionedFileInfo[newInfo.size()]);
		}
		return new VersionedFileInfo[0];
	}
	
}
