/*
 * Restores from a backup that spans several removable volumes (discs) written to a local
 * filesystem destination. loadInventory must run first: it requires the mounted disc to be the
 * final one, then loads or parses the inventory, whose roots each carry the media ID of one disc.
 * restoreFiles creates the multi-volume queue reader, and preflightScanForRestoreFiles then fills
 * it with one queue per inventory root, in root order. While that reader runs, getNextQueueToRead
 * and getSegmentFile find the disc a root needs, first among mounted volumes and then by prompting
 * the user, and repoint the destination and the session's volume-root slots at it. close puts the
 * destination root back and can delete the temporary inventory.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.MultiVolumeRestoreDescriptor;
import com.qualatia.indelible.client.RestoreFileDescriptor;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.executor.Executor;
import com.qualatia.indelible.client.executor.InventoryParseProgressIndicator;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.executor.RestoreScanner;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.InventoryParseHandler;
import com.qualatia.indelible.client.operationqueue.LocalBackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.MultiVolumeQueueReader;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.ProgressIndicatingInputStream;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLDocParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class LocalMultiVolumeRestoreServer implements RestoreServer
{
	/**
	 * Repointed at each disc as it is located; its options (createNewFolders, incremental,
	 * versioned) steer path and listing logic throughout.
	 */
	private LocalFSBackupDest destToRestoreFrom;
	/**
	 * Null until restoreFiles runs; preflightScanForRestoreFiles adds one queue per inventory root
	 * to it.
	 */
	private MultiVolumeQueueReader multiQueue;
	private RestoreDescription filesToRestore;
	/**
	 * Media IDs of discs whose queues have been drained; only the presence of a key is tested, and
	 * every stored value is true.
	 */
	private Hashtable<MediaID, Boolean>volumesRead;
	/**
	 * Media ID of each inventory root, at the same index, decoded once by loadInventory and read
	 * by getRootNum and getSegmentFile.
	 */
	private MediaID mediaIDsForRoots[];
	/**
	 * Disc info of the disc mounted at loadInventory, which must be the final disc; its
	 * other-volume list plus its own info name every disc in the set.
	 */
	private DiscInfo lastDiscInfo;
	private Logger logger;
	/**
	 * When non-null and loadable, an inventory built earlier that loadInventory reuses instead of
	 * parsing the inventory file again.
	 */
	private InventoryID tempInventoryID;
	private InventoryManager tempInventory;
	private boolean deleteInventoryOnClose;
	private ClientFile volumeRoots[];
	/**
	 * Root the destination had at construction; close restores it after the search has moved the
	 * destination onto other discs.
	 */
	private ClientFile lastDiscRoot;
	
	/**
	 * Only stores settings; tempInventory stays null until loadInventory, so most other methods
	 * need that call first.
	 */
	public LocalMultiVolumeRestoreServer(LocalFSBackupDest destToRestoreFrom, LoggerGroup logger, InventoryID tempInventoryID, boolean deleteInventoryOnClose) throws IOException
	{
		this.destToRestoreFrom = destToRestoreFrom;
		lastDiscRoot = destToRestoreFrom.getRoot();
		volumesRead = new Hashtable<MediaID, Boolean>();
		this.tempInventoryID = tempInventoryID;
		this.deleteInventoryOnClose = deleteInventoryOnClose;
		this.logger = logger.getDefaultLogger();
	}
	@Override
	public void close(PauserControlleeIF pause) throws IOException,
			AbortedException
	{
		// The destination, moved to the discs read, goes back to the last disc, where the restore of the plan's next source starts
		destToRestoreFrom.setRoot(lastDiscRoot);
		// Dereferences tempInventory, so with deleteInventoryOnClose set this needs loadInventory
		// to have succeeded.
		if (deleteInventoryOnClose)
			ObjectStorage.getQueueStorage().deleteObject(tempInventory.getInventory().getOID());
	}

	/**
	 * No byte total is computed by this server; it reports zero.
	 */
	@Override
	public long getBytesToRestore()
	{
		return 0;
	}

	@Override
	public int getObjectsToRestore()
	{
		return 0;
	}

	/**
	 * Builds a descriptor over all inventory roots at "/", then, when sources were written into
	 * per-source folders, descends to the folder for this source. For example an offset of Users
	 * becomes /Users, and the returned descriptor is the child at /Users. An IOException is logged
	 * and yields null.
	 */
	@Override
	public RestoreFileDescriptor getRootForSource(LocalRestoreSession session,
			BackupSrc source)
	{
		LocalBackupItemDirectory[] roots = tempInventory.getRoots();
		try
		{
			FilePath subdirOffset = getSelectedSubDirOffsetPath(source);
			if (subdirOffset != null)
				subdirOffset = FilePath.getFilePath("/").getChild(subdirOffset);	// This is where the code expects it to be
			MultiVolumeRestoreDescriptor returnRoot = new MultiVolumeRestoreDescriptor((LocalMultiVolumeRestoreSession)session, roots, "/", subdirOffset);
			if (subdirOffset != null)
				returnRoot = (MultiVolumeRestoreDescriptor) returnRoot.getChild(subdirOffset);	// This is where the actual file is
			return returnRoot;
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return null;
	}

	/**
	 * With createNewFolders on, each source sits in a folder named after its root folder under the
	 * destination root; this returns that folder's path relative to the destination path on its
	 * volume. Example: if the destination root and base path are both /Backups and the source root
	 * is /Users, the offset is Users. Returns null when the option is off, so callers use the
	 * inventory roots directly.
	 */
	private FilePath getSelectedSubDirOffsetPath(BackupSrc source)
			throws IOException
	{
		if (!destToRestoreFrom.getOptions().createNewFolders())
			return null;
		//*** a little brain dead, but it should work
		ClientFile destRoot = destToRestoreFrom.getDestRoot();
		FilePath backupSrcRootPath = source.getBackupSrcRootPath();
		ClientFile selectedSubDir = destRoot.getChild(backupSrcRootPath.getName());
		FilePath basePath = destToRestoreFrom.getDestinationVolume().getRelativeClientFile(destToRestoreFrom.getPath()).getFilePath();
		FilePath subdirOffset = selectedSubDir.getFilePath().getPathRelativeTo(basePath);
		return subdirOffset;
	}

	public Date[] getRootDates()
	{
		return null;
	}

	@Override
	public Date[] getRootDates(BackupSrc src) throws IOException
	{
		return null;
	}

	/**
	 * Runs one RestoreScanner per inventory root, in root order, so queue index, root index and
	 * the index getNextQueueToRead returns all agree. Counts carry over between scanners: if root
	 * 0 scans 100 files, root 1's scanner starts counting at 100. Needs restoreFiles (for
	 * multiQueue and filesToRestore) and loadInventory (for tempInventory) first. Always returns
	 * null.
	 */
	@Override
	public ScannerRestartInfo preflightScanForRestoreFiles(
			RestoreSession session, PauseAbort pauser)
			throws AbortedException, IOException, UserNotFoundException
	{
		long totalFilesScanned = 0, totalFilesSelected = 0;
		for (int curVolumeNum = 0; curVolumeNum < tempInventory.getNumRoots(); curVolumeNum++)
		{
			RestoreScanner curScanner = new RestoreScanner(logger, session.getProgress());
			curScanner.setRestoreDescription(filesToRestore);
			FilePath subdirOffsetPath = getSelectedSubDirOffsetPath(filesToRestore.getSelectedSource());
			FilePath basePath = null;
			LocalBackupItemDirectory root;
			// A relative offset is made absolute so it can serve as the descriptor's base path.
			if (subdirOffsetPath != null)
			{
				// getChild yields null when this disc holds no part of the selected folder, which
				// the null branch below handles.
				root = (LocalBackupItemDirectory)tempInventory.getRoot(curVolumeNum).getChild(subdirOffsetPath);
				if (subdirOffsetPath.isAbsolute())
					basePath = subdirOffsetPath;
				else
					basePath = FilePath.getFilePath("/").getChild(subdirOffsetPath);
			}
			else
			{
				root = tempInventory.getRoot(curVolumeNum);
			}
			// A disc that holds nothing of the selected folder (a source on later discs only) gets an empty queue, so
			// the queues stay in disc order
			if (root == null)
			{
				curScanner.getRestoreItems().setFinished();
				multiQueue.addQueue(curScanner.getRestoreItems());
				continue;
			}
			LocalBackupItemDirectory[] localBackupItemDirectories = {root};
			curScanner.setSourceRoot(new MultiVolumeRestoreDescriptor((LocalMultiVolumeRestoreSession)session, localBackupItemDirectories, basePath));
			curScanner.setUpdatePreflightScanning(true);
			curScanner.setScanOnly(false);
			FileOperationQueueReader curQueue = curScanner.getRestoreItems();
			// Seeding the running totals keeps progress cumulative across discs instead of
			// restarting at zero per disc.
			curScanner.setFilesScanned(totalFilesScanned);
			curScanner.setStartingFilesSelected(totalFilesSelected);
			curScanner.scan(false, pauser);
			// Marking each queue finished lets the reader tell a drained queue from one still
			// being filled.
			curQueue.setFinished();
			multiQueue.addQueue(curQueue);
			//*** We may need to do something else here about ending the backup session
			
			totalFilesScanned = curScanner.getFilesScanned();
			totalFilesSelected = curScanner.getItemsToProcess();
		}
		// Only after every root has a queue is the combined reader told no more queues are coming.
		multiQueue.setFinished();
		return null;
	}

	/**
	 * Only creates the reader and keeps the description; no items appear until
	 * preflightScanForRestoreFiles runs. The session must be a LocalMultiVolumeRestoreSession or
	 * the cast throws.
	 */
	@Override
	public FileOperationQueueReader restoreFiles(
			RestoreDescription filesToRestore, RestoreSession session, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		multiQueue = new MultiVolumeQueueReader((LocalMultiVolumeRestoreSession)session);
		this.filesToRestore = filesToRestore;
		return multiQueue;
	}

	/**
	 * This server scans only in preflightScanForRestoreFiles, so this entry point always throws.
	 */
	@Override
	public void scanForRestoreFiles(ScannerRestartInfo path,
			BackupSession session, PauseAbort pauser) throws AbortedException, IOException
	{
		throw new IllegalArgumentException("Shouldn't be calling scanForRestoreFiles");
	}

	/**
	 * Must be the first call after construction: it sets tempInventory, mediaIDsForRoots,
	 * lastDiscInfo and the session's volume-root array, all of which later methods read.
	 * System-admin rights are held only for the duration of the try block.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void loadInventory(RestoreSession session) throws IOException, AbortedException
	{
		session.getPauser().checkPauseAndAbort();
		// Temporarily enable system permissions
		SystemInfo.getSystemInfo().getSecurityManager().runAsSystemAdmin();
		try
		{
			ClientFile masterInfoDir = destToRestoreFrom.getMasterInfoDir();
			DiscInfo checkInfo = destToRestoreFrom.loadDiscInfo(session.getPauser());
			// The inventory file is read from this disc's master info directory, and its disc info
			// lists the other volumes, so any other disc is rejected.
			if (!checkInfo.isLastVolume())
				throw new NotFinalDiscException(checkInfo.getInfo().getVolume().getVolumeName());
			setLastDiscInfo(checkInfo);
	
			tempInventory = null;
			// A stored inventory that turns out corrupted is logged and left null, so the file is
			// parsed again below.
			if (tempInventoryID != null)
			{
				Inventory backingInventory = (Inventory) ObjectStorage.getInventoryStorage().retrieveObject(tempInventoryID);
				try
				{
					backingInventory.open();
					tempInventory = new InventoryManager(backingInventory, logger);
				} catch (CorruptedFileException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
			// Fallback path: parse the gzip-compressed XML inventory into a fresh temporary
			// inventory.
			if (tempInventory == null)
			{	
				ClientFile inventoryFile = masterInfoDir.getChild(destToRestoreFrom.getInventoryFileName());
				Inventory backingInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory();
				try
				{
					backingInventory.open();
				} catch (CorruptedFileException e)
				{
					// A just-created inventory failing to open is treated as an internal failure,
					// not as bad media.
					throw new InternalError("New inventory file was corrupted already");
				}
				tempInventory = new InventoryManager(backingInventory, logger);
				InventoryParseHandler inventoryHandler = new InventoryParseHandler(tempInventory.getInventory());
				XMLDocParser parser = new XMLDocParser("inventory", inventoryHandler);
				InventoryParseProgressIndicator ippi = new InventoryParseProgressIndicator(Executor.runningExecutor.getExecutorControlImpl());
				// Progress counts compressed bytes: the progress stream sits beneath the GZIP
				// stream and the total is the file's on-disc length.
				ippi.setTotalBytes(inventoryFile.length());
				
				
				BufferedInputStream inventoryStream = new BufferedInputStream(new GZIPInputStream(new ProgressIndicatingInputStream(new FileInputStream(inventoryFile), ippi), 64*1024));
				try
				{
					parser.parse(new InputSource(inventoryStream), session.getPauser());
				}
				finally
				{
					inventoryStream.close();
				}
			}
			// Root info strings are decoded once here so getRootNum can compare media IDs without
			// reparsing.
			mediaIDsForRoots = new MediaID[tempInventory.getNumRoots()];
			for (int curRootNum = 0; curRootNum < tempInventory.getNumRoots(); curRootNum++)
			{
				String rootInfo = tempInventory.getRootInfo(curRootNum);
				mediaIDsForRoots[curRootNum] = (MediaID) ObjectIDFactory.reconstituteFromString(rootInfo);
			}
			// One empty slot per root; each slot is filled when that root's disc is found.
			setVolumeRoots((LocalMultiVolumeRestoreSession) session, new ClientFile[tempInventory.getNumRoots()]);
			
		}
		finally
		{
			// Set the permissions back to ensure correctness
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser();
		}
	}

	/**
	 * Called when queue emptyQueueNum has drained, or with a negative number when none has yet.
	 * The drained root's disc is marked read so it is never offered again; e.g. after queue 0
	 * drains, the disc for root 0 is skipped. Returns the next root index or -1.
	 */
	public int getNextQueueToRead(LocalMultiVolumeRestoreSession session, MultiVolumeQueueReader emptyReader, int emptyQueueNum, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		if (emptyQueueNum >= 0)
		{
			MediaID finishedID = (MediaID) ObjectIDFactory.reconstituteFromString(tempInventory.getRootInfo(emptyQueueNum));
			volumesRead.put(finishedID, true);
		}

		int nextVolumeNum = getNextVolumeToRead(session, pauser);
		return (nextVolumeNum);
	}

	/**
	 * Mounted volumes are checked first; a match from shouldDirectoryBeUsed has already repointed
	 * the destination and session. Otherwise the unread discs from the final disc's info, other
	 * volumes then the final disc itself, are offered to the user. Returns -1 when every disc is
	 * read or the chosen volume does not match an unread root.
	 */
	private int getNextVolumeToRead(LocalMultiVolumeRestoreSession session, PauserControlleeIF pauser) throws AbortedException, IOException
	{
		logger.debug(new DebugLogMessage("Getting next volume to read from"));
		Volume [] volumes = SystemInfo.getSystemInfo().getVolumeManager().getVolumes();		
		logger.debug("Checking online volumes for backup set members");
		for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
		{
			ClientFile curVolumeRoot = volumes[curVolumeNum].getRoot();
			int rootNum = shouldDirectoryBeUsed(session, curVolumeRoot, pauser);
			if (rootNum >= 0)
			{
				curVolumeRoot.getVolume().enablePermissions();
				return rootNum;
			}
		}
		// If we got here, there were no online volumes that we need.  Ask the user for a volume
		ArrayList<String>unreadVolumeNames = new ArrayList<String>();
		ArrayList<MediaID>unreadMediaIDs = new ArrayList<MediaID>();
		VolumeInfo[] otherVolumes = getLastDiscInfo().getOtherVolumes();
		for (int curOtherVolumeNum = 0; curOtherVolumeNum < otherVolumes.length; curOtherVolumeNum++)
		{
			VolumeInfo curVolumeInfo = otherVolumes[curOtherVolumeNum];
			if (volumesRead.get(curVolumeInfo.getMediaID()) == null)
			{
				unreadVolumeNames.add(curVolumeInfo.getMediaName());
				unreadMediaIDs.add(curVolumeInfo.getMediaID());
			}
		}
		if (volumesRead.get(getLastDiscInfo().getInfo().getMediaID()) == null)
		{
			unreadVolumeNames.add(getLastDiscInfo().getInfo().getMediaName());
			unreadMediaIDs.add(getLastDiscInfo().getInfo().getMediaID());
		}
		if (unreadVolumeNames.size() == 0)
			return -1;
		String [] volumeNames = new String[unreadVolumeNames.size()];
		MediaID [] validMediaIDs = new MediaID[unreadMediaIDs.size()];
		volumeNames = (String [])unreadVolumeNames.toArray(volumeNames);
		validMediaIDs = (MediaID[]) unreadMediaIDs.toArray(validMediaIDs);
		ClientFile selectedFile = Executor.runningExecutor.getExecutorControlImpl().selectNextVolumeForRestore(volumeNames, validMediaIDs);
		int returnRootNum = -1;
		if (selectedFile != null)
		{
			returnRootNum = shouldDirectoryBeUsed(session, selectedFile, pauser);
			selectedFile.getVolume().enablePermissions();
		}
		return returnRootNum;
	}

	
	/**
	 * A volume qualifies only if it has a master info directory with a discinfo file that loads,
	 * its media ID is not already read, and that ID matches some root's info. On a match it sets
	 * the destination root, the session's slot for that root and the active root, then returns the
	 * root index; any failure returns -1.
	 */
	int shouldDirectoryBeUsed(LocalMultiVolumeRestoreSession session, ClientFile curVolumeRoot, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		LocalFSBackupDest curDest = LocalFSBackupDest.getLocalFSBackupDest(curVolumeRoot);
		ClientFile masterInfoDir = curDest.getMasterInfoDir();
		if (masterInfoDir != null && masterInfoDir.exists() && masterInfoDir.isDirectory())
		{
			ClientFile discInfoFile = masterInfoDir.getChild("discinfo");
			if (discInfoFile != null && discInfoFile.exists())
			{
				// There's media in this volume with a disc info file - check to see if it's what we're looking for
				logger.debug(curVolumeRoot+" has disc info - checking to see if it is in our backup set");
				DiscInfo curInfo;
				try
				{
					curInfo = curDest.loadDiscInfo(pauser);
				} catch (IOException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					return -1;
				}

				MediaID curMediaID = curInfo.getInfo().getMediaID();
				logger.debug(curVolumeRoot+" has media ID "+curMediaID);
				if (volumesRead.get(curMediaID) != null)
				{
					logger.debug(curMediaID+" has already been processed");
					return -1;
				}

				// Match the media ID against the media IDs of the inventory roots
				for (int curRootNum = 0; curRootNum < tempInventory.getNumRoots(); curRootNum++)
				{
					String rootInfo = tempInventory.getRootInfo(curRootNum);
					MediaID checkMediaID = (MediaID) ObjectIDFactory.reconstituteFromString(rootInfo);
					if (curMediaID.equals(checkMediaID))
					{
						logger.debug(curVolumeRoot+" is the next directory to restore from");
						destToRestoreFrom.setRoot(curVolumeRoot);
						session.getVolumeRoots()[curRootNum] = curVolumeRoot;
						session.setActiveRootNum(curRootNum);
						return curRootNum;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Like shouldDirectoryBeUsed but does not skip discs already read and compares against the
	 * cached mediaIDsForRoots, so getSegmentFile can locate a disc again after its queue has
	 * drained. It has the same side effects on a match.
	 */
	int getRootNum(LocalMultiVolumeRestoreSession session, ClientFile curVolumeRoot, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		LocalFSBackupDest curDest = LocalFSBackupDest.getLocalFSBackupDest(curVolumeRoot);
		ClientFile masterInfoDir = curDest.getMasterInfoDir();
		if (masterInfoDir != null && masterInfoDir.exists() && masterInfoDir.isDirectory())
		{
			ClientFile discInfoFile = masterInfoDir.getChild("discinfo");
			if (discInfoFile != null && discInfoFile.exists())
			{
				// There's media in this volume with a disc info file - check to see if it's what we're looking for
				logger.debug(curVolumeRoot+" has disc info - checking to see if it is in our backup set");
				DiscInfo curInfo;
				try
				{
					curInfo = curDest.loadDiscInfo(pauser);
				} catch (IOException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					return -1;
				}

				MediaID curMediaID = curInfo.getInfo().getMediaID();
				logger.debug(curVolumeRoot+" has media ID "+curMediaID);

				// Match the media ID against the media IDs of the inventory roots
				for (int curRootNum = 0; curRootNum < tempInventory.getNumRoots(); curRootNum++)
				{
					MediaID checkMediaID = mediaIDsForRoots[curRootNum];
					if (curMediaID.equals(checkMediaID))
					{
						logger.debug(curVolumeRoot+" is the next directory to restore from");
						destToRestoreFrom.setRoot(curVolumeRoot);
						getVolumeRoots(session)[curRootNum] = curVolumeRoot;
						session.setActiveRootNum(curRootNum);
						return curRootNum;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Finds the disc for root volumeNum and resolves path on it. Mounted volumes are tried first,
	 * and a volume whose info cannot be read is logged and skipped.
	 */
	public ClientFile getSegmentFile(LocalMultiVolumeRestoreSession session, int volumeNum, FilePath path, PauserControlleeIF pauser) throws IOException, AbortedException
	{
		// Locate the volume among the online volumes
		logger.debug(new DebugLogMessage("Getting next volume to read from"));
		Volume [] volumes = SystemInfo.getSystemInfo().getVolumeManager().getVolumes();		
		logger.debug("Checking online volumes for backup set members");
		ClientFile rootDir = null;
		for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
		{
			try
			{
				ClientFile curVolumeRoot = volumes[curVolumeNum].getRoot();
				int rootNum = getRootNum(session, curVolumeRoot, pauser);
				if (rootNum == volumeNum)
				{
					rootDir = volumes[curVolumeNum].getRoot();
					destToRestoreFrom.setRoot(rootDir);
					getVolumeRoots(session)[rootNum] = rootDir;
					session.setActiveRootNum(rootNum);
					break;
				}
			}
			catch (IOException e)
			{
				logger.error(new ErrorLogMessage("Caught exception reading volume info for ")+volumes[curVolumeNum].getVolumeName()+Internationalization.__(" - continuing"));
			}
		}
		// If we got here without a root, there were no online volumes that we need.  Ask the user for a volume
		while (rootDir == null)
		{
			MediaID desiredMediaID = mediaIDsForRoots[volumeNum];
			VolumeInfo desiredVolume = null;
			if (!getLastDiscInfo().getInfo().getMediaID().equals(desiredMediaID))
			{
				VolumeInfo[] otherVolumeInfo = getLastDiscInfo().getOtherVolumes();
				for (int curVolumeNum = 0; curVolumeNum < otherVolumeInfo.length; curVolumeNum++)
				{
					VolumeInfo curVolumeInfo = otherVolumeInfo[curVolumeNum];
					if (curVolumeInfo.getMediaID().equals(desiredMediaID))
					{
						desiredVolume = curVolumeInfo;
						break;
					}
				}
			}
			else
			{
				desiredVolume = getLastDiscInfo().getInfo();
			}
			if (desiredVolume == null)
				throw new IOException("Could not find volume info for volume number "+volumeNum);
			
			ClientFile selectedFile = Executor.runningExecutor.getExecutorControlImpl().loadSpecificVolume(desiredVolume);
			int selectedRootNum = -1;
			if (selectedFile != null)
			{
				selectedRootNum = getRootNum(session, selectedFile, pauser);
				if (selectedRootNum == volumeNum)
				{
					// The user found the correct volume for us!				
					rootDir = selectedFile;
					break;
				}
			}
		}

		// Example: a session root path of /Backups and a path of a/b resolve to a/b under /Backups
		// on the located disc.
		ClientFile curRoot = rootDir.getChild(session.getRoot().getFilePath());
		ClientFile returnFile = curRoot.getChild(path);
		return returnFile;
	}

	

	/**
	 * Needs loadInventory to have run.
	 */
	public InventoryID getTempInventoryID()
	{
		return (InventoryID) tempInventory.getInventory().getOID();
	}
	
	/**
	 * Only incremental or versioned removable destinations keep entries worth listing here. The
	 * directory at partialPath is looked up in the temporary inventory, and its entry names are
	 * returned. When no inventory is loaded or the path is not found, the result is an empty
	 * array.
	 */
	public String[] getDeletedFileNames(LocalRestoreSession session, FilePath partialPath) throws IOException
	{
		if (tempInventory != null && (destToRestoreFrom.getOptions().isIncremental() || destToRestoreFrom.getOptions().isVersionedRemovableDest()))
		{
			BackupItem dir = tempInventory.getItemByPath(1, partialPath, false, false, false, null);
			if (dir != null)
				return dir.list();
		}
		return new String[0];
	}
	/**
	 * The session holds a reference back to this server, which is how the queue reader reaches
	 * getNextQueueToRead and getSegmentFile.
	 */
	@Override
	public RestoreSession createRestoreSession(
			LoggerGroup<RestoreLoggerPhases> loggerGroup)
	{
		RestoreSession returnSession = new LocalMultiVolumeRestoreSession(this, destToRestoreFrom, loggerGroup);
		return returnSession;
	}
	/**
	 * With createNewFolders on, the top-level names under the first inventory root are the source
	 * folder names. Each name that matches a mounted volume's name becomes a volume source,
	 * otherwise a path source /name. A volume named dev is never used, so that name falls back to
	 * the path /dev. Without a loaded inventory or the option, the result is empty.
	 */
	@Override
	public BackupSrc[] listSources(LocalRestoreSession localRestoreSession) throws IOException
	{
		BackupSrc[] returnSources;
		if (tempInventory != null && destToRestoreFrom.getOptions().createNewFolders())
		{
			String [] sourceNames = tempInventory.getRoot(0).list();
			Volume[] volumeList = SystemInfo.getSystemInfo().getVolumeManager().getVolumes();
			ArrayList<BackupSrc> returnList = new ArrayList<BackupSrc>();
			for (String curSourceName:sourceNames)
			{
				BackupSrc curSrc = null;
				for (Volume curVolume:volumeList)
				{
					if (curVolume.getVolumeName().equals(curSourceName))
					{
						if (curVolume.getVolumeName().equals("dev") ||
								curVolume.getVolumeName().equals("dev"))
							continue;
						curSrc = new BackupSrc(curVolume, localRestoreSession.getTrashCanOwner());
						break;
					}
				}
				if (curSrc == null)
					curSrc = new BackupSrc(FilePath.getFilePath("/"+curSourceName), localRestoreSession.getTrashCanOwner());
				returnList.add(curSrc);
			}
			returnSources = returnList.toArray(new BackupSrc[0]);
		}
		else
			returnSources = new BackupSrc[0];
		return returnSources;
	}
	/**
	 * This server keeps no per-file versions, so the list is always empty.
	 */
	@Override
	public VersionInfo[] listVersionsForSource(
			LocalRestoreSession localRestoreSession, BackupSrc source,
			FilePath filePath) throws IOException
	{
		return new VersionInfo[0];
	}
	private DiscInfo getLastDiscInfo()
	{
		return lastDiscInfo;
	}
	private void setLastDiscInfo(DiscInfo lastDiscInfo)
	{
		this.lastDiscInfo = lastDiscInfo;
	}
	/**
	 * Volume roots live on the session, so each session keeps its own disc locations.
	 */
	private ClientFile[] getVolumeRoots(LocalMultiVolumeRestoreSession session)
	{
		return session.getVolumeRoots();
	}
	private void setVolumeRoots(LocalMultiVolumeRestoreSession session, ClientFile[] volumeRoots)
	{
		session.setVolumeRoots(volumeRoots);
	
	}
}
