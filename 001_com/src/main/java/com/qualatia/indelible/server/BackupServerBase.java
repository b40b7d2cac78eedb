/*
 * Shared base for backup servers that holds the destination, creates a LocalBackupSession for it,
 * gives empty finalize hooks and reports no segment-check support. shouldForceNewBaseline looks up
 * stored inventories in the object storage by an incremental inventory ID built from source,
 * destination, version time and level, keeps the newest one, and from its stored generation
 * property sets generationNum as a side effect before deciding. Subclasses supply
 * prepareForBackup, metadataDiffers and getSourceNames.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.objectstorage.IndelibleObject;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.FileInventory;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.User;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public abstract class BackupServerBase implements BackupServer, InternalBackupServer
{
	public static final String kIncrementalInventoryIDPropertyName = "incrementalInventoryID";
	public static final String kMetadataPropertyName = "metadata";
	public static final String kMetadataMPPropertyName = "metadataMP";
	public static final String kVersionedRemovableGenerationNum = "versionedRemovableGenerationNum";
	protected BackupDest destination;
	protected boolean readOnly;
	protected int generationNum = 0;

	protected boolean deleteLastInventory;
	private User trashCanOwner;
	protected BackupServerManagerImpl manager;
	
	/**
	 * If the body fails, close(null) runs in the finally block and any AbortedException from it is
	 * dropped so the first failure propagates.
	 */
	public BackupServerBase(BackupDest destination) throws IOException
	{
		boolean succeeded = false;
		try
		{
			this.destination = destination;
			succeeded = true;
		}
		finally
		{
			try
			{
				if (!succeeded)
					close(null);
			} catch (AbortedException e)
			{
				// Ignored while cleaning up a failed construction
			}
		}
	}

	@Override
	public BackupSession startBackupSession(
			LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner) 
					throws IOException, AbortedException
	{
		BackupSession returnSession = createBackupSession(loggerGroup, trashCanOwner);
		return returnSession;
	}
	
	/**
	 * startBackupSession only delegates here, so a subclass changes the session type by overriding
	 * this factory.
	 */
	protected BackupSession createBackupSession(LoggerGroup<BackupLoggerPhases> loggerGroup, User trashCanOwner) 
			throws IOException, AbortedException
	{
		return new LocalBackupSession(this, destination, loggerGroup, trashCanOwner);
	}
	
	@Override
	public abstract void prepareForBackup(LocalBackupSession sessionInfo, BackupSrc source,
			int incrementalLevel, iGeekLogger logger) throws IOException, AbortedException;

	@Override
	public EngineStatus getStatusForBackingUp()
	{
		return EngineStatus.kBackupCopying;
	}

	
	/**
	 * The session must be a LocalIncrementalBackupSession or the cast fails. Without any stored
	 * inventory the answer is false and generationNum is left as is; otherwise generationNum
	 * becomes the stored generation plus one (0 if absent) and the answer is true above 30.
	 * Example: stored 30 gives 31 and true; stored 29 gives 30 and false.
	 */
	@Override
	public boolean shouldForceNewBaseline(LocalBackupSession session, BackupSrc src, BackupDest dest, iGeekLogger logger) throws IOException
	{
		LocalIncrementalBackupSession incrementalSession = (LocalIncrementalBackupSession)session;
		int incrementalLevel = 1;
		FileInventory lastInventory = null;
		
		// Checks level 1 and then level 0, keeping whichever level's candidate has the later
		// timestamp.
		for (int checkLevel = incrementalLevel; checkLevel >= 0; checkLevel--)
		{
			IncrementalInventoryID findID = createInventoryID(src, dest, incrementalSession.getVersionTime(), checkLevel);
			// A destination type with no inventory ID forces a new baseline at once.
			if (findID == null)
				return true;
			if (checkLevel > 0)
				findID.setSummary(true);
			ArrayList<Inventory> foundObjectList;
			foundObjectList = ObjectStorage.getInventoryStorage().searchForPropertyMatches(kIncrementalInventoryIDPropertyName, new IncrementalInventoryMatcher(findID));
			Inventory [] foundObjects = new Inventory[foundObjectList.size()];
			foundObjects = foundObjectList.toArray(foundObjects);
			// A level with no stored inventory is skipped.
			if (foundObjects == null || foundObjects.length == 0)			
				continue;
			// After sorting with the comparator for this ID, the last entry is taken as this
			// level's candidate.
			Arrays.sort(foundObjects, new IncrementalInventoryComparator(findID));

			IndelibleObject lastForLevel = (IndelibleObject) foundObjects[foundObjects.length - 1];
			if (lastInventory == null)
				lastInventory = (FileInventory)lastForLevel;
			else
			{
				long lastInventoryTimestamp = getTimestamp(lastInventory, findID);
				long lastForLevelTimestamp = getTimestamp((FileInventory)lastForLevel, findID);
				if (lastForLevelTimestamp > lastInventoryTimestamp)
					lastInventory = (FileInventory) lastForLevel;
			}
		}

		if (lastInventory == null)
			return false;
		
		Integer generationNumInteger = (Integer) lastInventory.getProperty(kVersionedRemovableGenerationNum);
		if (generationNumInteger != null)
			generationNum = generationNumInteger.intValue() + 1;
		else
			generationNum = 0;

		if (generationNum > 30)
			return true;
		return false;
	}
	
	/**
	 * Finds, among the inventory's stored IDs, the one matching findID's source and destination
	 * and returns its timestamp.
	 */
	private long getTimestamp(FileInventory lastInventory, IncrementalInventoryID findID)
	{
		IncrementalInventoryID[] incInventoryIDProperties = (IncrementalInventoryID[])lastInventory.getProperty(kIncrementalInventoryIDPropertyName);
		IncrementalInventoryID matchingID = IncrementalInventoryID.getMatchingIDForSourceDestination(findID, incInventoryIDProperties);
		return matchingID.timestamp;
	}

	
	/**
	 * Local file system destinations are keyed by volume and path; CD/DVD destinations are kept
	 * out of that branch and keyed by media set instead. Any other destination type gets null.
	 */
	private static IncrementalInventoryID createInventoryID(BackupSrc source, BackupDest dest,
			Date versionTime, int incrementalLevel) throws RemoteException, IOException
	{
		IncrementalInventoryID newID = null;
		if (dest instanceof LocalFSBackupDest && !(dest instanceof LocalCDDVDBackupDest))
		{
			newID = new IncrementalInventoryID(source, ((LocalFSBackupDest)dest).getDestinationVolume(), incrementalLevel, 
					((LocalFSBackupDest)dest).getPath(), versionTime.getTime());
		}
		if (dest instanceof LocalCDDVDBackupDest)
		{
			MediaSet findSet = ((LocalCDDVDBackupDest)dest).getMediaSet();
			newID = new IncrementalInventoryID(source, incrementalLevel, findSet, versionTime.getTime());
		}
		return newID;
	}
	
	class InventoryToMerge
	{
		BackupSrc src;
		BackupDest dest;
		int incrementalLevel;
		InventoryManager oldInventory;
		InventoryManager newInventory;
	}
	
	@Override
	public void finalizeSource(LocalBackupSession localBackupSession) throws IOException,
			AbortedException
	{
		
	}

	@Override
	public void finalizeSession(LocalBackupSession session, boolean discardSession, iGeekLogger logger,
			PauserControlleeIF pauser) throws IOException, AbortedException, KeysDontMatchException
	{
		
	}

	@Override
	public boolean supportsSegmentCheck()
	{
		return false;
	}

	protected abstract boolean metadataDiffers(ClientFileMetaData oldMetadata,
			ClientFileMetaData newMetadata);

	public void setManager(BackupServerManagerImpl manager)
	{
		this.manager = manager;
	}

	/**
	 * Tests only the versioned bit, so a versioned-removable destination without that bit reports
	 * false.
	 */
	@Override
	public boolean isVersioned()
	{
		return destination.getOptions().isVersioned();
	}

	@Override
	public abstract String[] getSourceNames();

	/**
	 * The trash-can owner is kept on the session, and these helpers read and write it there.
	 */
	protected User getTrashCanOwner(BackupSession session)
	{
		return session.getTrashCanOwner();
	}

	protected void setTrashCanOwner(BackupSession session, User trashCanOwner)
	{
		session.setTrashCanOwner(trashCanOwner);
	}
}
