/*
 * Performs incremental backup to local file-system destinations by keeping an inventory of what
 * was backed up. prepareForBackup starts a new inventory and, for levels above zero, loads the
 * newest earlier inventory. backupRequired compares each item's metadata with that earlier
 * inventory to choose between skipping, copying a new file or copying a changed file. Every
 * backed-up item is recorded with its metadata in root 0 of the new inventory, and missing items
 * are recorded as deletes in root 1. finalize may write the new inventory as gzipped XML, then
 * merges each listed old/new pair into a fresh stored inventory. The inherited deleteLastInventory
 * flag carries the lookup's decision over to the merge.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.IndelibleLogger;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.objectstorage.IndelibleObject;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.FileInventory;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.InventorySerializeHandler;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLDocSerializer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class IncrementalLocalFSBackupFormat extends LocalFSBackupFormat
{
	public IncrementalLocalFSBackupFormat(LocalBackupDest backupDest, LocalFSVolumeUtils volumeUtils)
	{
		super(backupDest, volumeUtils);
	}

	/**
	 * The inventory file is written only for incremental or versioned-removable destinations, but
	 * the merge step runs in every case. The info directory is created first because the inventory
	 * file is placed inside it.
	 */
	@Override
    public void finalize(LocalBackupSession session, boolean discardSession, iGeekLogger logger, PauserControlleeIF pauser) throws IOException,
    		AbortedException, KeysDontMatchException
    {
        if (destination.getOptions().isIncremental() || destination.getOptions().isVersionedRemovableDest())
        {
            LocalFSBackupDest localDest = destination;
            ClientFile infoDirCF = localDest.getDestRoot().getChild(localDest.getInfoDirName());
            infoDirCF.mkdir();
            
            ClientFile inventoryFile = infoDirCF.getChild(localDest.getIncrementalInventoryFileName());
            writeIncrementalInventory(session, inventoryFile, logger, pauser);
        }
        mergeInventories(session, logger);
    }

	/**
	 * The session must be a LocalIncrementalBackupSession, which createSession guarantees. The
	 * merge reads the shared deleteLastInventory value, so it reflects whatever the most recent
	 * getLastInventoryManager call left there.
	 */
	protected void mergeInventories(LocalBackupSession session, iGeekLogger logger) throws IOException
	{
	    Iterator<InventoryToMerge> mergeInventoriesIterator = ((LocalIncrementalBackupSession)session).getMergeInventoriesIterator();
	    while (mergeInventoriesIterator.hasNext())
	    {
            InventoryToMerge curMergeInfo = mergeInventoriesIterator.next();
            mergeIncrementalInventories(curMergeInfo.oldInventory, curMergeInfo.newInventory, curMergeInfo.src, curMergeInfo.dest, 
                    ((LocalIncrementalBackupSession)session).getVersionTime(), curMergeInfo.incrementalLevel, deleteLastInventory, 
                    getTrashCanOwner(session), logger);   // This merges the new inventory from the current backup with the inventory from the last backup
	    }
	}

	/**
	 * Always returns an incremental session, which the casts elsewhere in this class rely on.
	 */
	@Override
	public LocalBackupSession createSession(LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner)
	{
		return new LocalIncrementalBackupSession((InternalBackupServer) server, destination, loggerGroup);
	}
    
	/**
	 * Walks levels from the requested one down to 0 and searches stored inventories for an ID that
	 * matches apart from its timestamp. At each level it takes the sorted list's last entry and
	 * keeps it only if its timestamp is strictly newer than the best found so far. For example,
	 * with level 2 requested, level 2 at t=100, level 1 at t=150 and level 0 at t=50, level 1 wins
	 * and the flag ends false. Returns null when dest is null, when nothing is found, or when the
	 * winner proves corrupted.
	 */
	protected InventoryManager getLastInventoryManager(LocalBackupSession session, BackupSrc source, int incrementalLevel, BackupDest dest) throws RemoteException, IOException
    {
        if (dest == null)
            return null;
        FileInventory lastInventory = null;
        InventoryManager returnInventoryManager = null;
        for (int checkLevel = incrementalLevel; checkLevel >= 0; checkLevel--)
        {
            IncrementalInventoryID findID = createInventoryID(source, dest, ((LocalIncrementalBackupSession)session).getVersionTime(), checkLevel);
            // Only level 0 IDs are non-summary, matching how mergeIncrementalInventories labels
            // the IDs it creates.
            if (checkLevel > 0)
                findID.setSummary(true);
            
            if (findID == null)
                return null;

            
            ArrayList<Inventory> foundObjectList = ObjectStorage.getInventoryStorage().searchForPropertyMatches("incrementalInventoryID", new IncrementalInventoryMatcher(findID));
            Inventory [] foundObjects = new Inventory[foundObjectList.size()];
            foundObjects = foundObjectList.toArray(foundObjects);
            if (foundObjects == null || foundObjects.length == 0)
                continue;
            // The comparator is built from findID, and the element it orders last becomes this
            // level's candidate.
            Arrays.sort(foundObjects, new IncrementalInventoryComparator(findID));

            IndelibleObject lastForLevel = foundObjects[foundObjects.length - 1];
            if (lastInventory != null)
            {
                // Both timestamps come from the entry in each inventory's ID array that matches
                // findID, not from the array's first entry.
                long lastInventoryTimestamp = getTimestamp(lastInventory, findID);
                long lastForLevelTimestamp = getTimestamp((FileInventory)lastForLevel, findID);
                if (lastForLevelTimestamp > lastInventoryTimestamp)
                {
                    lastInventory = (FileInventory)lastForLevel;
                    // A newer inventory from a lower level replaces the candidate. Clearing the
                    // flag stops the merge from deleting that lower-level baseline.
                    deleteLastInventory = false;
                }
            }
            else
            {
                lastInventory = (FileInventory)lastForLevel;
                // The flag is true only when the first hit is at the requested level. If nothing is
                // found, the field keeps its earlier value.
                deleteLastInventory = (checkLevel == incrementalLevel);
            }
        }
        if (lastInventory != null)
        {
            try {
                // If opening fails as corrupted, the stored inventory is deleted and null is
                // returned, so this backup runs as a fresh baseline.
                lastInventory.open();
                returnInventoryManager = new InventoryManager(lastInventory, Logger.getLogger(getClass()));
            } catch (CorruptedFileException e) {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Last inventory was corrupted, creating new base line"), e);
                ObjectStorage.getInventoryStorage().deleteObject(lastInventory.getOID());
            }
        }
        return returnInventoryManager;
    }
    
    /**
     * Picks, from the inventory's ID array, the ID that corresponds to findID's source and
     * destination, and returns its timestamp.
     */
    private long getTimestamp(FileInventory lastInventory, IncrementalInventoryID findID)
    {
        IncrementalInventoryID [] incInventoryIDProperties = (IncrementalInventoryID[])lastInventory.getProperty("incrementalInventoryID");
        IncrementalInventoryID matchingID = IncrementalInventoryID.getMatchingIDForSourceDestination(findID, incInventoryIDProperties);
        return matchingID.timestamp;
    }
    
	/**
	 * Plain local file-system destinations are keyed by volume and path. CD/DVD destinations are
	 * keyed by media set. Any other destination type yields null. The version time is stored as
	 * milliseconds.
	 */
	private static IncrementalInventoryID createInventoryID(BackupSrc source,
            BackupDest dest, Date versionTime, 
            int incrementalLevel) throws RemoteException,
            IOException
    {
        IncrementalInventoryID newID = null;
        if (dest instanceof LocalFSBackupDest && !(dest instanceof LocalCDDVDBackupDest))
        {
            newID = new IncrementalInventoryID(source, ((LocalFSBackupDest)dest).getDestinationVolume(), 
                    incrementalLevel, ((LocalFSBackupDest)dest).getPath(), versionTime.getTime());
        }
        if (dest instanceof LocalCDDVDBackupDest)
        {
            MediaSet findSet = ((LocalCDDVDBackupDest)dest).getMediaSet();
            newID = new IncrementalInventoryID(source, 
                    incrementalLevel, findSet, versionTime.getTime());
        }
        return newID;
    }
    
	/**
	 * Builds a new persistent inventory owned by inventoryOwner and copies the new inventory's
	 * property descriptions into it. Old items are added first, skipping those marked deleted in
	 * the new inventory's root 1, and then the new root 0 items are added. If the backing
	 * inventory cannot be opened, the method logs and returns, leaving both input inventories
	 * untouched.
	 */
	protected static void mergeIncrementalInventories(InventoryManager oldInventory, InventoryManager newInventory, BackupSrc src, BackupDest destination, Date versionTime, int incrementalLevel, boolean deleteLastInventory, User inventoryOwner, iGeekLogger logger)
			throws IOException
	{
		PropertyInfo[] propertyInfo = newInventory.getInventory().getPropertyInfo();
		Inventory backingInventory = ObjectStorage.getInventoryStorage().createPersistentInventory(inventoryOwner);
		try
		{
			backingInventory.open();
		} catch (CorruptedFileException e1)
		{
			Logger.getLogger(BackupServerBase.class).error(new ErrorLogMessage("Caught exception"), e1);
			return;
		}
		InventoryManager mergedInventory = new InventoryManager(backingInventory, logger);
		for (int curPropertyInfoNum = 0; curPropertyInfoNum < propertyInfo.length; curPropertyInfoNum++)
		{
			mergedInventory.getInventory().addPropertyInfo(propertyInfo[curPropertyInfoNum]);
		}
		BackupItemDirectory newRoot = newInventory.getRoot(0);
		IncrementalInventoryID[] inventoryIDs = null;
		if (oldInventory != null)
		{
			BackupItemDirectory oldRoot = oldInventory.getRoot(0);
			BackupItemDirectory deletedRoot = newInventory.getRoot(1);
			// Root 1 of the new inventory holds the delete marks written by disposeOfMissingItem.
			mergeDir(oldRoot, deletedRoot, mergedInventory);
			inventoryIDs = (IncrementalInventoryID[]) oldInventory.getInventory().getProperty("incrementalInventoryID");
			// The old inventory is closed before it may be deleted from storage.
			oldInventory.close();
			if (deleteLastInventory)
				ObjectStorage.getInventoryStorage().deleteObject(oldInventory.getInventory().getOID());
		}
		// The old inventory's ID array is reused unchanged. A new ID is created only when there
		// was no old inventory or it carried no IDs.
		if (inventoryIDs == null || inventoryIDs.length == 0)
		{
			IncrementalInventoryID newID = createInventoryID(src, destination, versionTime, incrementalLevel);
			if (incrementalLevel > 0)
				newID.setSummary(true);

			inventoryIDs = new IncrementalInventoryID[1];
			inventoryIDs[0] = newID;
		}
		// New items go in after the old ones, so every path seen in this backup ends up in the
		// merged tree.
		if (newRoot != null)
			mergeDir(newRoot, null, mergedInventory);
		mergedInventory.setProperty("incrementalInventoryID", inventoryIDs);
		// The versioned-removable generation number is carried over only when the new inventory
		// has one.
		Serializable generationNumProperty = newInventory.getInventory().getProperty("versionedRemovableGenerationNum");
		if (generationNumProperty != null)
			mergedInventory.setProperty("versionedRemovableGenerationNum", generationNumProperty);
		// Once merged, the temporary new inventory is closed and removed from storage.
		mergedInventory.close();
		newInventory.close();
		ObjectStorage.getInventoryStorage().deleteObject(newInventory.getInventory().getOID());
	}

    /**
     * Recursively copies sourceDir's children into root 0 of mergeIntoInventory as copy
     * operations. A child is skipped when deletedDir has a same-named child marked
     * kDeleteOperation. A directory is added before its children and gets its properties after
     * them. For example, if old has a/b/c and the deleted tree has a (not deleted) containing b
     * marked deleted, then a is copied while b and c are dropped.
     */
    static void mergeDir(BackupItemDirectory sourceDir, BackupItemDirectory deletedDir, InventoryManager mergeIntoInventory) throws IOException
    {
        String[] sourceChildNames = sourceDir.list();
        for (int curSourceChildNum = 0; curSourceChildNum < sourceChildNames.length; curSourceChildNum++)
        {
            String curSourceChildName = sourceChildNames[curSourceChildNum];
            BackupItem sourceItem = sourceDir.getChild(curSourceChildName);
            BackupItem deletedItem = null;
            
            // deletedItem is assigned only when deletedDir is non-null, thanks to short-circuit
            // evaluation. A same-named child that is not a delete still lets the item through and
            // passes its subtree down.
            if (deletedDir == null || (deletedItem = deletedDir.getChild(curSourceChildName)) == null || deletedItem.getOperation() != BackupItemOperation.kDeleteOperation)
            {
                if (sourceItem instanceof BackupItemDirectory)
                {
                    BackupItemDirectory deletedSubDir = null;
                    // A non-delete directory entry in the deleted tree is followed so that
                    // deletions deeper down still apply.
                    if (deletedItem instanceof BackupItemDirectory)
                        deletedSubDir = (BackupItemDirectory) deletedItem;
                    BackupItemDirectory mergeItem = mergeIntoInventory.addDirectory(0, sourceItem.getBackupPartialPath(),
                            BackupItemOperation.kCopyOperation, null);
                    mergeDir((BackupItemDirectory) sourceItem, deletedSubDir, mergeIntoInventory);
                    copyProperties(sourceItem, mergeItem);
                } else
                {
                    BackupItem mergeItem = mergeIntoInventory.addFile(0, sourceItem.getBackupPartialPath(),
                            BackupItemOperation.kCopyOperation, null);
                    copyProperties(sourceItem, mergeItem);
                }
            }
        }
    }

	/**
	 * The missing item is only recorded in the inventory's root 1 as a delete; nothing is removed
	 * from the destination here. A single-component path sits directly under the root, so no
	 * parent entry is needed.
	 */
	@Override
	public void disposeOfMissingItem(LocalBackupSession session, ClientFile deleteFile, ClientFile destDir,
			FilePath deletePath, PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress) throws IOException, AbortedException {
		// Make sure the parent directory exists in the deleted items root
		if (deletePath.getNumComponents() > 1)
			session.getNewInventory().getItemByPath(1, deletePath.getParent(), true, true, false, null);
		        
		// Mark it in the inventory as deleted
		if (deleteFile.isDirectory())
			session.getNewInventory().addDirectory(1, deletePath, BackupItemOperation.kDeleteOperation, null);
		else
			session.getNewInventory().addFile(1, deletePath, BackupItemOperation.kDeleteOperation, null);
		progress.fileRemoved(deleteFile);
		session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kCopyingPhase).info(new InfoLogMessage("Marking {0} as deleted in inventory",
		        new Serializable[]{deleteFile}));
	}

	/**
	 * The new inventory is set up before the lookup. Level 0 has no previous inventory, so every
	 * item is then judged a new file. The superclass preparation runs last.
	 */
	@Override
	public void prepareForBackup(LocalBackupSession session, BackupSrc curSrc, int incrementalLevel, iGeekLogger logger) throws IOException
	{
        setupNewInventory(session, logger);
		if (incrementalLevel > 0)
			session.setLastIncrementalInventory(getLastInventoryManager(session, curSrc, incrementalLevel, destination));
		else
			session.setLastIncrementalInventory(null);
		super.prepareForBackup(session, curSrc, incrementalLevel, logger);
	}

	@Override
	public void backupFile(LocalBackupSession session, FilePath sourcePath, FilePackage sourceFilePackage,
			PauserControlleeIF pauser, BackupServerProgressIndicatorIF progress, FileBackupStatus status) throws IOException, AbortedException, RemoteException
	{
		// The copy happens in the superclass, and the item is recorded in the new inventory only
		// after that.
		super.backupFile(session, sourcePath, sourceFilePackage, pauser, progress, status);
        handleIncremental((LocalIncrementalBackupSession) session,
                sourceFilePackage.getMetaData(), session.getBackupPartialPath(sourcePath));
	}

	@Override
	public void backupDirectory(LocalBackupSession session, ClientFile sourceDirCF, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status) throws IOException, AbortedException
	{
		super.backupDirectory(session, sourceDirCF, pauser, progress, status);
        // This overload takes metadata and path from the ClientFile itself.
        handleIncremental((LocalIncrementalBackupSession)session, destination, sourceDirCF);
	}

	@Override
	public void backupDirectory(LocalBackupSession session, FilePath sourcePath, String[] sourceList,
			ClientFileMetaData sourceMD, boolean isMountPoint, PauserControlleeIF pauser,
			BackupServerProgressIndicatorIF progress, FileBackupStatus status) throws IOException, AbortedException
	{
		super.backupDirectory(session, sourcePath, sourceList, sourceMD, isMountPoint, pauser, progress, status);
		handleIncremental((LocalIncrementalBackupSession) session,
                sourceMD, session.getBackupPartialPath(sourcePath));
	}

	public void handleIncremental(LocalIncrementalBackupSession session, BackupDest destination,
			ClientFile sourceFile) throws IOException
	{
		ClientFileMetaData sourceMD = sourceFile.getMetaData();
		FilePath backupPartialPath = sourceFile.getBackupPartialPath();

		handleIncremental(session, sourceMD, backupPartialPath);
	}

	/**
	 * Does nothing when the session has no new inventory. When an inventory root path is set, the
	 * partial path is placed under it with getChild, just as the lookups in
	 * getFileListForDirectory and shouldBackupForIncremental do. The metadata stored here is what
	 * the next backup compares against.
	 */
	protected void handleIncremental(LocalIncrementalBackupSession session, ClientFileMetaData sourceMD,
			FilePath backupPartialPath) throws IOException
	{
		if (session.getNewInventory() != null)
		{
			BackupItem newItem;
			FilePath addPath;
			if (session.getInventoryRootPath() != null)
			{
				addPath = session.getInventoryRootPath().getChild(backupPartialPath);
			} else
				addPath = backupPartialPath;
			if (sourceMD.isDirectory())
				newItem = session.getNewInventory().addDirectory(0, addPath, BackupItemOperation.kNoOperation, null);
			else
				newItem = session.getNewInventory().addFile(0, addPath, BackupItemOperation.kNoOperation, null);
			if (newItem != null)
				newItem.setProperty("metadata", sourceMD);
		} 
	}

	/**
	 * Returns the child names recorded for this directory in the last inventory, with a null list
	 * when there is no last inventory or the path is absent or is not a directory. The path
	 * returned is prefixed the same way as recorded paths.
	 */
	@Override
	protected DirectoryPathAndFiles getFileListForDirectory(LocalBackupSession session, FilePath sourceDirPath,
			ClientFile destDir) throws IOException
	{
		FilePath checkPath = null;
		String[] files = null;
		if (((LocalIncrementalBackupSession)session).getInventoryRootPath() != null)
		    checkPath = ((LocalIncrementalBackupSession)session).getInventoryRootPath().getChild(sourceDirPath);
		else
			checkPath = sourceDirPath;
		if (session.getLastIncrementalInventory() != null)
		{
			BackupItem inventoryDir = session.getLastIncrementalInventory().getItemByPath(0, checkPath, false, false,
					false, null);
			if (inventoryDir != null && inventoryDir.isDirectory())
				files = ((BackupItemDirectory) inventoryDir).list();
		}
		return new DirectoryPathAndFiles(checkPath, files);
	}

	public FileBackupStatus shouldBackupForIncremental(LocalIncrementalBackupSession session, FilePath checkPath,
			ClientFileMetaData sourceMD, Logger logger) throws IOException
	{
		// Without a last inventory, or when the path was not recorded, the item counts as a new
		// file.
		FileBackupStatus retVal = FileBackupStatus.kBackupNewFile;
		// Find this file in the last inventory
		if (session.getLastIncrementalInventory() != null)
		{
			FilePath relCheckPath = session.getBackupPartialPath(checkPath);
			if (session.getInventoryRootPath() != null)
				relCheckPath = session.getInventoryRootPath().getChild(relCheckPath);
			BackupItem checkItem = session.getLastIncrementalInventory().getItemByPath(0, relCheckPath, false, false, false, null); // Just look up the path in the old inventory

			if (checkItem != null)
			{
				// This is the metadata stored by handleIncremental during the earlier backup.
				ClientFileMetaData md = (ClientFileMetaData)checkItem.getProperty("metadata");					
				if (!metadataDiffers(md, sourceMD))
				{
					retVal = FileBackupStatus.kNoBackup;  // Unchanged since the last inventory, no need to copy it				
				}
				else
				{
					retVal = FileBackupStatus.kBackupChangedFile; // File changed, make a note
				}
			}
		}
		return retVal;
	}

	@Override
	public FileBackupStatus backupRequired(LocalBackupSession session, FilePath checkPath, ClientFileMetaData sourceMD,
			boolean isDirectory, String[] sourceDirectoryListing) throws IOException
	{
		// Directories are never treated as compressed or encrypted when working out their
		// destination path. That path feeds only the debug message.
		boolean compress = isDirectory ? false : destination.getOptions().isCompressed(); // Don't compress directories
		boolean encrypt = isDirectory ? false : destination.getOptions().isPasswordProtected();
		FilePath path = getDestinationPath(session, checkPath, compress, encrypt);
		IndelibleLogger logger = session.getLoggerGroup().getLoggerForPhase(BackupLoggerPhases.kPreflightPhase);
        if (logger.isDebugEnabled())
        {
            logger.debug(new DebugLogMessage("Checking backup required for file {0}, destination = {1}",
                    checkPath.toString(), session.getWorkingRoot().getFilePath().getChild(path).toString()));
        }
		
		// A non-null result from checkNotPresentPath takes precedence over the metadata
		// comparison.
		FileBackupStatus notPresentStatus = checkNotPresentPath(session, checkPath);
		if (notPresentStatus != null)
		{
			return notPresentStatus;
		}
		return shouldBackupForIncremental((LocalIncrementalBackupSession) session, checkPath, sourceMD, logger);
	}

	/**
	 * The new inventory is flushed before serializing so that pending changes reach the written
	 * file. A SAXException is logged and the stream is still closed, which can leave a partial
	 * file.
	 */
	protected void writeIncrementalInventory(LocalBackupSession session, ClientFile inventoryFile, iGeekLogger logger, PauserControlleeIF pauser)
			throws FileNotFoundException, IOException, AbortedException
	{
		GZIPOutputStream outStream = new GZIPOutputStream(new FileOutputStream(inventoryFile));
		XMLDocSerializer<Inventory> serializer = new XMLDocSerializer<Inventory>("inventory", //$NON-NLS-1$
				new InventorySerializeHandler());
		session.getNewInventory().flush();
		try
		{
			serializer.serialize(outStream, session.getNewInventory().getInventory(), pauser);
		} catch (SAXException e)
		{
			logger.error(new ErrorLogMessage("Got a SAXException outputing inventory file"), e);
		}
		outStream.close();
	}

}
