/*
 * Maintains persistent file-copy queues, one per local backup source, that filesystem event
 * listeners fill with changed files, and hands them to the backup code. enableFastStart creates
 * the queues and registers a listener for each. getFastStartQueueForSetAndSrc returns a queue, can
 * roll later events into a new generation, and adds matching forced-scan files. disableFastStart
 * removes listeners and deletes queues. All live state is held in fastStartQueues. Queues are
 * marked dirty while in use and marked clean only by shutdown, so on the next start reloadInfo
 * reuses only queues that were closed cleanly.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.BackupSet;
import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.executor.BackupSetFSEventListener;
import com.qualatia.indelible.client.executor.EventExecutionInitiator;
import com.qualatia.indelible.client.operationqueue.FileCopyQueue;
import com.qualatia.indelible.client.operationqueue.FileOperationQueue;
import com.qualatia.indelible.client.operationqueue.LocalFileOperationQueue;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.FileBackupStatusMsgPack;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.fsevents.FSEvent;
import com.qualatia.util.fsevents.FSEventsProcessor;
import com.qualatia.util.fsevents.FSStreamOffset;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.msgpack.LongMsgPackSerializer;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.RuleMatch;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the platform listener through getListenerForBackupSet and handle dropped
 * events. Constructing any subclass installs it as the process-wide instance returned by
 * getFastStartManager.
 */
public abstract class FastStartManager
{
    /**
     * Property keys written onto each persistent queue, so that the owning set, the source, the
     * generation and the clean/dirty state survive a restart and can be read back by reloadInfo.
     */
    private static final String kFastStartSourcePropertyName = "faststart.source";
    private static final String kFastStartOperationSetIDPropertyName = "faststart.operationSetID";
    private static final String kFastStartGenerationNumPropertyName = "faststart.generationNum";
    private static final String kFastStartQueueStatePropertyName = "faststart.queueState";
    /**
     * clean is written only by shutdown after a queue has closed, and every queue in use is marked
     * dirty. A dirty queue found on startup was therefore not shut down properly, and it is
     * deleted.
     */
    private static final String kCleanQueueState = "clean";
    private static final String kDirtyQueueState = "dirty";
    /**
     * Shared event source. Listeners are added to it per source, and it is started only after the
     * constructor has registered the restored listeners.
     */
    protected FSEventsProcessor eventsProcessor;
    /**
     * Maps an operation set OID to a map keyed by getKeyForSource. Each entry pairs the queue ID
     * with the listener feeding that queue.
     */
    protected HashMap<ObjectID, HashMap<String, QueueListenerInfo>>fastStartQueues;
    protected FileOperationQueueStorage<FileOperationQueue> queueStorage;
    protected Logger logger;
    /**
     * Absolute path patterns whose matching files are added to every queue handed out, whether or
     * not events reported them. A component of '*' matches every entry of a directory.
     */
    protected ArrayList<FilePath> forcedScanFiles;
	protected EventExecutionInitiator eventExecutionInitiator;
	
	/**
	 * Set by the constructor. getFastStartManager fails until a subclass instance has been built.
	 */
	private static FastStartManager manager;
	/**
	 * Queue property holding the FSStreamOffset from which the event stream is resumed when a
	 * listener is set up again for that queue.
	 */
	public static String kLastEventOffsetPropertyName = "faststart.lasteventoffset";
	/**
	 * Values for the queueDisposition argument of getFastStartQueueForSetAndSrc.
	 */
	public static final int kNoQueueChange = 0;
	public static final int kStopQueuingEvents = 1;
	public static final int kQueueEventsToNewQueue = 2;
	
    /**
     * Used by reloadInfo to check whether the set that owns a restored queue still exists.
     */
    private OperationSetStorage operationSetStorage;
	
	/**
	 * Throws FeatureNotSupportedException, rather than returning null, while no subclass has been
	 * constructed.
	 */
	public static FastStartManager getFastStartManager() throws FeatureNotSupportedException
	{
		if (manager == null)
			throw new FeatureNotSupportedException();
		return manager;
	}
	
	public FastStartManager(EventExecutionInitiator eventExecutionInitiator)
	throws FeatureNotSupportedException
	{
    	this.eventExecutionInitiator = eventExecutionInitiator;
    	
        logger = Logger.getLogger(getClass());
        eventsProcessor = SystemInfo.getSystemInfo().getFSEventsProcessor();
        queueStorage = ObjectStorage.getFileOperationQueueStorage();
        // One-time cleanup. Until the preference reads Y (in any case), every stored queue is
        // deleted and the flag is then stored. If the removal throws, the flag stays unset and the
        // cleanup runs again on the next start.
        if (!IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.rescanToFixResourceForksDone", "N").toUpperCase().equals("Y"))
        {
        	try
        	{
	        	removeAllQueues();
	        	IndelibleClientPreferences.getProperties().setProperty("com.qualatia.indelible.client.rescanToFixResourceForksDone", "Y");
	        	IndelibleClientPreferences.storeProperties();
        	}
        	catch (IOException e)
        	{
        		logger.error(new ErrorLogMessage("Could not remove all fast start queues"), e);
        	}
        }
        // The map must exist before reloadInfo fills it. manager is set before the forced-scan
        // list and the queues are loaded.
        fastStartQueues = new HashMap<ObjectID, HashMap<String, QueueListenerInfo>>();
        operationSetStorage = LocalObjectStorage.getOperationSetStorage();
    	manager = this;
    	loadForcedScanFiles();
        reloadInfo();
        
        // Started only after reloadInfo has added every restored listener.
        eventsProcessor.start();
	}
	
	private void removeAllQueues() throws IOException 
	{
		// Deletes every stored queue, whatever its properties. An IOException ends the loop and
		// leaves the remaining queues in place.
		ArrayList<FileOperationQueue> removeList = queueStorage.getObjects();
        for (FileOperationQueue removeQueue:removeList)
        {
            queueStorage.deleteObject(removeQueue.getOID());
        }
	}

	private void loadForcedScanFiles()
    {
		// Rebuilt from scratch on each call: the built-in wildcard pattern comes first, then one
		// path for each line of the optional list file.
		forcedScanFiles = new ArrayList<FilePath>();
        // The Office 2004 database location is always scanned; more paths can be listed in the forcedScanFiles file
        forcedScanFiles.add(FilePath.getFilePath("/Users/*/Documents/Microsoft User Data/Office 2004 Identities/*/database"));
    	File preferencesDir = SystemInfo.getSystemInfo().getGlobalPreferencesDirectory();
    	File indeliblePreferencesDir = new File(preferencesDir, IndelibleClientPreferences.kPreferencesDirName);
    	File forcedScanFilesListFile = new File(indeliblePreferencesDir, "forcedScanFiles");
    	
    	if (forcedScanFilesListFile.exists())
    	{
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(forcedScanFilesListFile)));
				String curLine = null;
				while ((curLine = reader.readLine())!= null)
				{
					// Blank lines and lines starting with '#' are skipped. Relative paths are
					// rejected because matching walks components down from the filesystem root.
					if (curLine.isEmpty() || curLine.charAt(0) == '#')
						continue;
					try
					{
						FilePath curForcedPath = FilePath.getFilePath(curLine);
						if (!curForcedPath.isAbsolute())
						{
							Logger.getLogger(getClass()).error(new ErrorLogMessage("Forced scan path '"+curLine+"' is not absolute, skipping"));
							continue;
						}
						forcedScanFiles.add(curForcedPath);
					}
					catch (InternalError e)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Forced scan path '"+curLine+"' is bad, skipping"));
					}
				}
				reader.close();
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
    		
    	}
    }

	/**
     * Retrieve all the queues, reopen them (if possible)
     * Try to remove queues that can't be opened
     * Register the filesystem event listeners
     */
    private void reloadInfo() 
    {
        if (queueStorage != null)
        {
            try
            {
            	// First - search for existing fast start queues 
            	/*
            	 * We require:
            	 *  1.  Successful open
            	 *  2.  Queue state marked "clean" (not "dirty")
            	 */
            	ArrayList<FileOperationQueue> oldFastStartQueues = queueStorage.searchForPropertyMatches(kFastStartOperationSetIDPropertyName, new MatchEverythingMatcher());
            	// Only queues that carry an operation set ID property belong to fast start.
            	// MatchEverythingMatcher accepts any value of that property.
            	if (oldFastStartQueues != null && oldFastStartQueues.size() > 0)
            	{
            		// First pass: groups the usable queues by owning set, so that each set's
            		// listeners are registered together and the queues of a vanished set can be
            		// deleted together.
            		Hashtable<OperationSetID, ArrayList<FileCopyQueue>>suitableQueuesForOperationSets = new Hashtable<OperationSetID, ArrayList<FileCopyQueue>>();
            		for (int curQueueNum = 0; curQueueNum < oldFastStartQueues.size(); curQueueNum ++)
            		{
            			FileOperationQueue curQueue = oldFastStartQueues.get(curQueueNum);
        				OperationSetID curOperationSetID = (OperationSetID)curQueue.getProperty(kFastStartOperationSetIDPropertyName);
        				ArrayList<FileCopyQueue> queuesForSetList = suitableQueuesForOperationSets.get(curOperationSetID);
        				if (queuesForSetList == null)
        					queuesForSetList = new ArrayList<FileCopyQueue>();
        				FileCopyQueue curFileCopyQueue = new FileCopyQueue(curQueue);
            			// A queue with no state property, or one still marked dirty, was not
            			// closed by shutdown, so it goes to the else branch and is deleted. For
            			// example, if the process dies while a queue is dirty, that queue is
            			// discarded on restart.
            			String curQueueState = (String)curFileCopyQueue.getProperty(kFastStartQueueStatePropertyName);
            			if (curQueueState != null && curQueueState.equals(kCleanQueueState))
            			{
                			// See if it opens
                			try
                			{
                				curFileCopyQueue.open();
                			}
                			catch (IOException e)
                			{
                				logger.error(new ErrorLogMessage("Deleting queue {0} that could not be opened", curQueue.getOID()), e);
                				queueStorage.deleteQueue((FileOperationQueueID) curQueue.getOID());
                				continue;
                			}
                    		// If we get here without an exception, then the queue opened OK

            				queuesForSetList.add(curFileCopyQueue);
            				suitableQueuesForOperationSets.put(curOperationSetID, queuesForSetList);
            				curFileCopyQueue.setProperty(kFastStartQueueStatePropertyName, kDirtyQueueState);
            				queueStorage.updateQueue(curFileCopyQueue);

        				}
            			else
            			{
            				queueStorage.deleteQueue((FileOperationQueueID) curQueue.getOID());
            				logger.error(new ErrorLogMessage("Deleting possibly corrupted queue {0}", curQueue.getOID()));
            			}
            		}
            		// Second pass. If the owning set no longer exists, its queues are deleted.
            		// Otherwise a listener is registered again for each queue, resuming from the
            		// queue's saved event offset.
            		Iterator<OperationSetID> keyIterator = suitableQueuesForOperationSets.keySet().iterator();
            		while(keyIterator.hasNext())
            		{
            			OperationSetID curOpSetID = keyIterator.next(); 
                		OperationSet checkSet = operationSetStorage.retrieveOperationSet(curOpSetID);
                		if (checkSet != null)
                		{
                			ArrayList<FileCopyQueue> queues = suitableQueuesForOperationSets.get(curOpSetID);
                			Iterator<FileCopyQueue> useIterator = queues.iterator();
            				HashMap<String, QueueListenerInfo>queuesForSources = new HashMap<String, QueueListenerInfo>();
                			while(useIterator.hasNext())
                			{
                				FileCopyQueue curQueueToUse = useIterator.next();
                				BackupSrc curSource = (BackupSrc)curQueueToUse.getProperty(kFastStartSourcePropertyName);
                	    		// Listeners are built only for backup sets. Queues of any other
                	    		// set type stay open, but their set is stored with an empty source
                	    		// map.
                	    		if (checkSet instanceof BackupSet)
                	    		{
                	    			BackupSetFSEventListener listener = setupFSEventsListenerForSet((BackupSet)checkSet, curSource, curQueueToUse);
                	    			QueueListenerInfo info = new QueueListenerInfo((FileOperationQueueID) curQueueToUse.getOID(), listener);
                	    			String sourceKey = getKeyForSource(curSource);
                	    			// A failed setup returns null and that source gets no entry,
                	    			// so getFastStartQueueForSetAndSrc returns null for it.
                	    			if (listener != null)
                	    				queuesForSources.put(sourceKey, info);
                	    		}
                			}
            				fastStartQueues.put(curOpSetID, queuesForSources);
                		}
                		else
                		{
                			// Operation set is gone, queues are useless
                			ArrayList<FileCopyQueue> queues = suitableQueuesForOperationSets.get(curOpSetID);
                			Iterator<FileCopyQueue>whackIterator = queues.iterator();
                			while (whackIterator.hasNext())
                			{
                				IndelibleObject curQueueToWhack = whackIterator.next();
                				queueStorage.deleteObject(curQueueToWhack.getOID());
                			}
                		}
            		}
            	}
            } catch (RemoteException e)
            {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            } catch (IOException e)
            {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            }

        }   
        else
        	logger.warn(new WarnLogMessage("No queue storage - this instance should only be used in tests!"));
    }

    /**
     * Enables Fast Start for the operationSet if possible.  If it's already enabled, it won't try to re-enable it.
     * @param setToEnable - The operation set to enable fast start for
     * @return - true if Fast Start was already enabled, false if it has just been enabled
     * @throws IOException 
     */
    public synchronized boolean enableFastStart(OperationSet setToEnable) throws IOException
    {
    	if (!(setToEnable instanceof BackupSet))
    		throw new IllegalArgumentException("Fast start can only be used on Backup sets");
    	BackupSet backupSet = (BackupSet)setToEnable;
    	ObjectID enableSetOID = setToEnable.getOID();
    	if (enableSetOID == null)
    		throw new IllegalArgumentException("OperationSet OID must not be null");
    	/*
    	 * Fast start enabling protocol:
    	 * 	1.  If it's already enabled and a recent generation, just return
    	 *  2.  If it's already enabled, then disable 
    	 *  3.  Get all sources for the backup set
    	 *  4.  Create a persistent queue for each source
    	 *  5.  Iterate over the sources and register an FSEvents listener for each
    	 *  6.  Add the listener and queue to fastStartQueues
    	 */

    	// 1.  If it's already enabled and a recent generation, just return
    	HashMap<String, QueueListenerInfo> oldFastStartQueues = fastStartQueues.get(setToEnable.getOID());
    	// Reuse is all or nothing. If any source's queue has reached the generation limit, every
    	// queue for the set is dropped and rebuilt from generation 0. Example: with
    	// MaxFastStartGenerations at 3, a queue at generation 2 forces a rebuild.
    	if (oldFastStartQueues != null)
    	{
    		boolean dontUseOldQueues = false;
    		Iterator<QueueListenerInfo> oldQueuesIterator = oldFastStartQueues.values().iterator();
    		while (oldQueuesIterator.hasNext())
    		{
    			QueueListenerInfo curInfo = oldQueuesIterator.next();
    			FileOperationQueueID queueOID = curInfo.getQueueID();
    			FileCopyQueue checkQueue = new FileCopyQueue(queueStorage.retrieveObject(queueOID));
    			int generationNum = getGenerationNumber(checkQueue);
    			
    			if (stopQueuingAtThisGeneration(generationNum))
    				dontUseOldQueues = true;
    			
    		}
    		if (!dontUseOldQueues)
    		{
	    		logger.debug(new DebugLogMessage("Fast Start already enabled for operation set {0}", new Serializable[]{setToEnable.getName()}));
	    		// Returning true means the existing queues are kept and no listener was added.
	    		return true;
    		}
    		// 2.  If it's already enabled, then disable
    		logger.warn(new WarnLogMessage("Skipping old fast start info"));
    		disableFastStart(enableSetOID);
    	}

    	// 3.  Get all sources for the backup set
    	BackupSrc[] sources = backupSet.getBackupSrcs();
    	HashMap<String, QueueListenerInfo>queuesForSources = new HashMap<String, QueueListenerInfo>();
    	
    	// 4.  Create a persistent queue for each source
    	for (int curSrcNum = 0; curSrcNum < sources.length; curSrcNum++)
    	{
    		BackupSrc curSrc = sources[curSrcNum];
    		// Only sources without an explicit file list and on a local volume get a queue. Any
    		// other source gets no map entry.
    		if (curSrc.getFileList() == null && !curSrc.getBackupSrcRoot().getVolume().isRemote())
    		{
    			
    			String sourceKey = getKeyForSource(curSrc);
    			FileCopyQueue curSourceQueue = null;
    			try
    			{
    				// If creation fails, the IOException is logged and the null queue becomes an
    				// InternalError. That error ends enabling, so no later source is processed and
    				// fastStartQueues is not updated for the set.
    				curSourceQueue = queueStorage.createPersistentFileCopyQueue();
    				curSourceQueue.open();
    			} catch (IOException e)
    			{
    				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
    			}
    			if (curSourceQueue == null)
    				throw new InternalError("Could not create persistent queue");
    			// These properties let reloadInfo find, group and resume the queue after a
    			// restart. A new queue starts at generation 0 and marked dirty.
    			curSourceQueue.setProperty(kFastStartOperationSetIDPropertyName, enableSetOID);
    			curSourceQueue.setProperty(kFastStartSourcePropertyName, curSrc);
    			curSourceQueue.setProperty(kFastStartGenerationNumPropertyName, new Integer(0));
    			curSourceQueue.setProperty(kFastStartQueueStatePropertyName, kDirtyQueueState);
    			// Make sure the queue will have the right properties
    			((LocalFileOperationQueue)curSourceQueue.getBaseQueue()).getInventory().getInventory().addPropertyInfo(new PropertyInfo("status", FileBackupStatus.class, IntegerSerializeHandler.class, IntegerParseHandler.class, FileBackupStatusMsgPack.class));
    			((LocalFileOperationQueue)curSourceQueue.getBaseQueue()).getInventory().getInventory().addPropertyInfo(new PropertyInfo("totalLength", Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
    			// The properties are persisted before the listener is registered.
    			queueStorage.updateQueue(curSourceQueue);
    			// 5.  Iterate over the sources and register an FSEvents listener for each
    			BackupSetFSEventListener listener = setupFSEventsListenerForSet(backupSet, curSrc, curSourceQueue);
    			QueueListenerInfo info = new QueueListenerInfo((FileOperationQueueID) curSourceQueue.getOID(), listener);
    			if (listener != null)
    				queuesForSources.put(sourceKey, info);
    		}
    	}
    	// 6.  Add the listener and queue to fastStartQueues
    	fastStartQueues.put(enableSetOID, queuesForSources);
    	logger.warn(new WarnLogMessage("Enabling Fast Start for operation set {0}", new Serializable[]{setToEnable.getName()}));

    	// Returning false means the queues were just created.
    	return false;
    }
    
    /**
     * Identifies a source within a set by volume name and volume-relative path joined with '='.
     * For example, volume Data with path /docs gives Data=/docs. Two sources with the same key
     * share one map slot, and the later put replaces the earlier one.
     */
    private String getKeyForSource(BackupSrc curSrc) {
		String sourceKey = curSrc.getBackupSrcRoot().getVolume().getVolumeName()+"="+curSrc.getBackupSrcRoot().getVolumeRelativePath();
		return sourceKey;
	}

	/**
	 * Registers a listener that resumes from the offset saved on the queue (absent on a new
	 * queue). Returns null after logging if any Throwable occurs, and callers then leave that
	 * source without an entry.
	 */
	private BackupSetFSEventListener setupFSEventsListenerForSet(BackupSet backupSet, BackupSrc curBackupSrc,
			FileCopyQueue fileOpQueue)
	{
		try
		{
		Rule[] includeRules = backupSet.getIncludeRules();
		Rule[] excludeRules = backupSet.getExcludeRules();
		Volume sourceVolume = curBackupSrc.getVolume();
		String sourcePathStr = curBackupSrc.getPath();
		FilePath sourcePath;
		if (sourcePathStr != null)
			sourcePath = FilePath.getFilePath(sourcePathStr);
		else
			sourcePath = null;
		
		// The subclass builds a listener that writes into fileOpQueue. It is then registered with
		// the shared processor together with the set's include and exclude rules, and a null
		// source path is passed through unchanged.
		BackupSetFSEventListener returnListener = getListenerForBackupSet(backupSet, fileOpQueue, sourceVolume, sourcePath);
		FSStreamOffset lastEventForQueue = (FSStreamOffset)fileOpQueue.getProperty(kLastEventOffsetPropertyName);
		eventsProcessor.addFSEventListener(sourceVolume, sourcePath, lastEventForQueue, includeRules, excludeRules, returnListener);
		return returnListener;
		}
		catch (Throwable t)
		{
			logger.error(new ErrorLogMessage("Caught exception setting up events listeners"), t);
		}
		return null;
	}

	/**
     * Disables fast start for the operationSet and for other backup sets with the same destination
     * and a higher incremental level
     * @param setToDisable
     */
    public synchronized void disableFastStart(OperationSet setToDisable)
    {
    	// A set that has never been stored has no OID, so there is nothing to disable.
    	ObjectID setToDisableOID = setToDisable.getOID();
    	if (setToDisableOID == null)
    		return;
    	disableFastStart(setToDisableOID);
    	
    	/*
    	 * Now, let's look for other fast start queues that should also be turned off
    	 * Basically we are looking for the following situation:
    	 * 
    	 * 		remote	   incremental  	versionedremovable
    	 * BS1  false	   true				false
    	 * BS2  false	   true				false
    	 * 
    	 * If the set being disabled has a lower incremental level than another set with the same
    	 * options and destination, that other set is disabled as well
    	 */
    	if (setToDisable instanceof BackupSet)
    	{
    		BackupSet backupSetToDisable = (BackupSet)setToDisable;
    		// Only the first destination of each set is compared, and only incremental or
    		// versioned-removable sets look for further sets to disable.
    		BackupDest disableDest = backupSetToDisable.getBackupDestinations()[0];
    		BackupDestOption options = disableDest.getOptions();
    		if (options.isIncremental() || options.isVersionedRemovableDest())
    		{
    			int disableIncrementalLevel = backupSetToDisable.getIncrementalLevel();
    			try
				{
					// Every stored set is checked, including the one just disabled. That set has
					// the same level, so the greater-than test below skips it.
					ArrayList<OperationSet> operationSets = ObjectStorage.operationSetStorage.getObjects();
    				for (int checkOperationSetNum = 0; checkOperationSetNum <operationSets.size(); checkOperationSetNum++)
    				{
    					OperationSet checkOperationSet = operationSets.get(checkOperationSetNum);
    					if (checkOperationSet instanceof BackupSet)
    					{
    						BackupSet checkBackupSet = (BackupSet)checkOperationSet;
    						
    						BackupDestOption checkOptions = checkBackupSet.getBackupDestinations()[0].getOptions();
    						BackupDest checkDest = checkBackupSet.getBackupDestinations()[0];
    						
    						// check for all of the options being equal
    						if (	checkOptions.isIncremental() == options.isIncremental() &&
    								checkOptions.isVersionedRemovableDest() == options.isVersionedRemovableDest())
    						{
    							// Example: disabling a level 1 set also disables a level 2 set
    							// with matching options and destination, but not a level 0 set or
    							// another level 1 set.
    							if (checkBackupSet.getIncrementalLevel() > disableIncrementalLevel)
    							{
		        					// The incremental level should be greater 
		        					// disabledest must equal checkDest - the easiest way to do this is check for LocalCDDVDBackupDest since removable dests should always be just that
	        						boolean destMatches = false;
	        						// Two CD/DVD destinations always count as the same
	        						// destination. Two plain local filesystem destinations match
	        						// by volume when both volumes are known, and otherwise by
	        						// destination root. Any other pairing never matches.
	        						if (disableDest instanceof LocalCDDVDBackupDest && checkDest instanceof LocalCDDVDBackupDest)
	        							destMatches = true;
	        						if (disableDest instanceof LocalFSBackupDest && !(disableDest instanceof LocalCDDVDBackupDest) &&
	        								checkDest instanceof LocalFSBackupDest && !(checkDest instanceof LocalCDDVDBackupDest))
	        						{
	        							LocalFSBackupDest ldd = (LocalFSBackupDest)disableDest;
	        							LocalFSBackupDest lcd = (LocalFSBackupDest)checkDest;
	        							if (ldd.getDestinationVolume() != null && lcd.getDestinationVolume() != null)
	        							{
	        								if (ldd.getDestinationVolume().equals(lcd.getDestinationVolume()))
	        									destMatches = true;
	        							}
	        							else
	        							{
	        								if (ldd.getDestRoot().equals(lcd.getDestRoot()))
	        									destMatches = true;
	        							}
	        						}
	        						if (destMatches)
	        						{
	        							// Calls the OID overload, which disables only this set and
	        							// does not repeat the search.
	        							disableFastStart(checkOperationSet.oid);
	        						}
    							}
    						}	
    					}
    				}
				} catch (RemoteException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				} catch (IOException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
    		}
    		
    	}
    }
    
    /**
     * Removes the set's entry first. Then, for each source, it detaches the listener before
     * closing that listener's queue, and deletes the queue from storage.
     */
    public synchronized void disableFastStart(ObjectID setToDisableOID) throws InternalError
    {
    	// Unlike the OperationSet overload, which returns quietly, this overload treats a null OID
    	// as an argument error.
    	if (setToDisableOID == null)
    		throw new IllegalArgumentException("OperationSet OID must not be null");

    	HashMap<String, QueueListenerInfo> oldQueues = fastStartQueues.get(setToDisableOID);
    	if (oldQueues != null)
    	{
    		fastStartQueues.remove(setToDisableOID);
    		Iterator<Map.Entry<String,QueueListenerInfo>>queueIterator = oldQueues.entrySet().iterator();
    		while (queueIterator.hasNext())
    		{
    			Map.Entry<String, QueueListenerInfo> curEntry = queueIterator.next();
    			QueueListenerInfo curInfo = curEntry.getValue();
    			eventsProcessor.removeFSEventListener(curInfo.getListener());
    			try
	            {
		            // Closes the listener's current queue. After a generation roll this is the new
		            // queue, whose ID the info also holds.
		            curInfo.getListener().getFileOpQueue().close();
					queueStorage.deleteQueue(curInfo.getQueueID());
	            } catch (RemoteException e)
	            {
	            	logger.error(new ErrorLogMessage("Caught exception"), e);
	            } catch (IOException e)
	            {
	            	logger.error(new ErrorLogMessage("Caught exception"), e);
	            }
    		}

    	}
    	
    }
    
    /**
     * Retrieve the fast start queue for a particular operation set and source and add any
     * matching forced scan files to it.
     * @param queueSet
     * @param src
     * @param queueDisposition - kNoQueueChange, kStopQueuingEvents or kQueueEventsToNewQueue
     * @return the fast start queue, or null if there is none
     * @throws IOException
     */
    public synchronized FileCopyQueue getFastStartQueueForSetAndSrc(OperationSet queueSet, BackupSrc src, int queueDisposition) 
    throws IOException
    {
    	// Sources with an explicit file list never have a fast start queue.
    	if (src.getFileList() != null)
    		return null;
    	HashMap<String, QueueListenerInfo> queuesForSources = fastStartQueues.get(queueSet.getOID());
    	FileCopyQueue returnQueue = null;
    	// When the set or the source has no entry, null is returned and no forced-scan files are
    	// added.
    	if (queuesForSources != null)
    	{
    		String sourceKey = getKeyForSource(src);
    		QueueListenerInfo info = queuesForSources.get(sourceKey);
    		if (info == null)
    			return null;
    		FileOperationQueueID queueOID = info.getQueueID();
			// Reads the queue back from storage by ID rather than using the listener's instance.
			returnQueue = new FileCopyQueue(queueStorage.retrieveObject(queueOID));
			int generationNum = getGenerationNumber(returnQueue);
			// The generation limit overrides the caller. A queue at its last allowed generation is
			// not rolled again, and its listener is detached.
			if (stopQueuingAtThisGeneration(generationNum))
				queueDisposition = kStopQueuingEvents;
			switch(queueDisposition)
    		{
    		// The listener is detached and the entry dropped, so later calls for this source
    		// return null. The returned queue stays in storage.
    		case kStopQueuingEvents:
    			eventsProcessor.removeFSEventListener(info.getListener());
    			queuesForSources.remove(sourceKey);
    			break;
    		case kNoQueueChange:
    			break;
    		// The listener is switched to a fresh queue, so events keep being recorded while the
    		// caller works through the old one. The new queue copies every property of the old
    		// one, then takes generation+1 and is marked dirty. Example: rolling a generation 0
    		// queue gives a queue at generation 1.
    		case kQueueEventsToNewQueue:
    			FileCopyQueue newQueue = queueStorage.createPersistentFileCopyQueue();
    			if (newQueue == null)
    				throw new InternalError("Could not create persistent queue");
    			newQueue.open();
    			info.setQueueID((FileOperationQueueID) newQueue.getOID());
    			info.getListener().setFileOpQueue(newQueue);
    			String [] oldPropertyNames = returnQueue.listPropertyNames();
    			for (int curPropertyNum = 0; curPropertyNum < oldPropertyNames.length; curPropertyNum++)
    			{
    				newQueue.setProperty(oldPropertyNames[curPropertyNum], returnQueue.getProperty(oldPropertyNames[curPropertyNum]));
    			}
    			newQueue.setProperty(kFastStartGenerationNumPropertyName, new Integer(generationNum+1));
    			newQueue.setProperty(kFastStartQueueStatePropertyName, kDirtyQueueState);
    			queueStorage.updateQueue(newQueue);
    			// Make sure the queue will have the right properties
    			((LocalFileOperationQueue)newQueue.getBaseQueue()).getInventory().getInventory().addPropertyInfo(new PropertyInfo("status", FileBackupStatus.class, IntegerSerializeHandler.class, IntegerParseHandler.class, FileBackupStatusMsgPack.class));
    			((LocalFileOperationQueue)newQueue.getBaseQueue()).getInventory().getInventory().addPropertyInfo(new PropertyInfo("totalLength", Long.class, LongSerializeHandler.class, LongParseHandler.class, LongMsgPackSerializer.class));
    			break;

    		}
    	}
    	// Forced-scan files are added only to a queue that is being returned, under every
    	// disposition, and only when the pattern list is non-empty.
    	FilePath pathToInclude = src.getBackupSrcRoot().getFilePath();
    	if (returnQueue != null && pathToInclude != null && forcedScanFiles.size() > 0)
    	{
            Rule[] includeRules = queueSet.getIncludeRules();
            Rule[] excludeRules = queueSet.getExcludeRules();
    		Iterator<FilePath> forcedScanFilesIterator = forcedScanFiles.iterator();
    		while (forcedScanFilesIterator.hasNext())
    		{
    			FilePath curForcedPath = forcedScanFilesIterator.next();
    			// Each pattern is expanded breadth-first from the root. workClientFiles holds
    			// every file that matches the components consumed so far, and consumption starts
    			// at component index 1.
    			ClientFile workCF = SystemInfo.getSystemInfo().getClientFileForPath("/");
    			ArrayList<ClientFile>workClientFiles = new ArrayList<ClientFile>();
    			workClientFiles.add(workCF);
    			for (int curComponentNum = 1; curComponentNum < curForcedPath.getNumComponents();curComponentNum++)
    			{
    				ArrayList<ClientFile>newWorkClientFiles = new ArrayList<ClientFile>();
        			Iterator<ClientFile> workCFIterator = workClientFiles.iterator();
    				String curComponent = curForcedPath.getComponent(curComponentNum);
        			while (workCFIterator.hasNext())
        			{
        				ClientFile curWorkCF = workCFIterator.next();
        				if (curComponent.equals("*"))
        				{
        					if (curWorkCF.exists() && curWorkCF.isDirectory())
        					{
        						String [] expandedNames = curWorkCF.list();
        						for (int curExpandedNameNum = 0; curExpandedNameNum < expandedNames.length; curExpandedNameNum++)
        						{
        							ClientFile curChild = curWorkCF.getChild(expandedNames[curExpandedNameNum]);
        							if (curChild != null)
        								newWorkClientFiles.add(curChild);
        						}
        					}
        				}
        				else
        				{
            				// A literal component follows one child from each directory, and
            				// non-directories and missing children drop out. Across a mount point,
            				// the child is found by looking up its full path instead of calling
            				// getChild.
            				if (curWorkCF.isDirectory())
            				{
            					ClientFile newWorkCF;
            					// On Windows, the child lookup and the existence check are done as
            					// the backup set's user.
            					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
            					{
            					 	if (!curWorkCF.isMountPoint(src.getBackupSetUser()))
            					 		newWorkCF = curWorkCF.getChild(src.getBackupSetUser(), curComponent);
            					 	else
            					 	{
            					 		newWorkCF = SystemInfo.getSystemInfo().getClientFileForPath(curWorkCF.getFilePath().getChild(curComponent));
            					 	}
            					 	if (newWorkCF == null || !newWorkCF.exists(src.getBackupSetUser()))
            					 		continue;
            					}
            					else
            					{
            					 	if (!curWorkCF.isMountPoint())
            					 		newWorkCF = curWorkCF.getChild(curComponent);
            					 	else
            					 	{
            					 		newWorkCF = SystemInfo.getSystemInfo().getClientFileForPath(curWorkCF.getFilePath().getChild(curComponent));
            					 	}
            					 	if (newWorkCF == null || !newWorkCF.exists())
            					 		continue;
            					}
        						newWorkClientFiles.add(newWorkCF);
            				}
        				}
        						
        			}
        			workClientFiles = newWorkClientFiles;
        			// An empty list means no file can match this pattern. Leaving the loop keeps
        			// the list empty, so nothing is added for this pattern.
        			if (workClientFiles.size() == 0)
        				break;// Couldn't continue searching, no files matched here
    			}
    			
    			Iterator<ClientFile> workClientFilesIterator = workClientFiles.iterator();
    			while (workClientFilesIterator.hasNext())
    			{
    				ClientFile curWorkFile = workClientFilesIterator.next();
    				// A match is kept only if it lies on the source's volume and under the
    				// source's root path.
    				if (src.getVolume().equals(curWorkFile.getVolume()))	// If it's the same volume
    				{
    					if (curWorkFile.getFilePath().startsWith(src.getBackupSrcRoot().getFilePath()))
    					{
        					// Add this file to the queue
    						
    						// Run the rules first
    			            boolean included = false;
    			            // A null or empty include list admits every file. Otherwise a file is
    			            // admitted by any include rule that does not return kNoMatch, and an
    			            // admitted file is then rejected by any exclude rule that does not
    			            // return kNoMatch.
    			            if (includeRules != null && includeRules.length > 0)
    			            {
    			                for (int curIncludeRule = 0; curIncludeRule < includeRules.length; curIncludeRule ++)
    			                {
    			                    if (includeRules[curIncludeRule].matchesRule(curWorkFile) != RuleMatch.kNoMatch)
    			                    {
    			                        included = true;
    			                        break;
    			                    }
    			                }
    			            }
    			            else
    			                included = true;

    			            if (included)
    			            {
    			                boolean excluded = false;
    			                if (excludeRules != null && excludeRules.length > 0)
    			                {
    			                    for (int curExcludeRule = 0; curExcludeRule < excludeRules.length; curExcludeRule ++)
    			                    {
    			                        if (excludeRules[curExcludeRule].matchesRule(curWorkFile) != RuleMatch.kNoMatch)
    			                        {
    			                            excluded = true;
    			                            break;
    			                        }
    			                    }
    			                }
    			                if (!excluded)
    			                {
    			                	// The file's base is set to the source root before the file is
    			                	// queued.
    			                	curWorkFile.setBase(src.getBackupSrcRoot());
    			                	returnQueue.add(curWorkFile, null);
    			                }
    			            }

    					}
    				}
    			}
    		}
    	}
    	return returnQueue;
    }

	/**
	 * Returns true once a queue reaches the last generation allowed by the MaxFastStartGenerations
	 * preference. With a limit of 3, generations 0 and 1 may still roll and generation 2 stops.
	 * parseInt throws NumberFormatException if the preference is absent or not a number.
	 */
	private boolean stopQueuingAtThisGeneration(int generationNum) throws NumberFormatException 
	{
		boolean stopQueuing = false;
		int maxFastStartGenerations = Integer.parseInt(IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.MaxFastStartGenerations"));
		if (generationNum >= maxFastStartGenerations-1)
			stopQueuing = true;
		return stopQueuing;
	}

	/**
	 * A queue without a generation property counts as generation 0.
	 */
	private int getGenerationNumber(FileCopyQueue returnQueue) 
	{
		Integer generationNumInteger = (Integer)returnQueue.getProperty(kFastStartGenerationNumPropertyName);
		int generationNum = 0;
		if (generationNumInteger != null)
			generationNum = generationNumInteger.intValue();
		return generationNum;
	}

	/**
	 * Supplies the platform listener that writes events for sourcePath on sourceVolume into
	 * fileOpQueue. It can be called from reloadInfo while this class's constructor is still
	 * running, before the subclass constructor body has run.
	 */
	public abstract BackupSetFSEventListener getListenerForBackupSet(BackupSet backupSet, FileCopyQueue fileOpQueue, Volume sourceVolume, FilePath sourcePath);

	/**
	 * Called if the FSEvents listener is overloaded and events were dropped.
	 * @param fsEvent
	 */
	public abstract void eventsDropped(FSEvent fsEvent);

	/**
	 * Stops event delivery before taking the lock and closing the queues. Each queue is marked
	 * clean only after its close succeeds, so a queue whose close threw stays dirty and is deleted
	 * on the next start.
	 */
	public void shutdown()
	{
		eventsProcessor.stop();
		synchronized (this)
		{
			Iterator<HashMap<String, QueueListenerInfo>>fsqIterator = fastStartQueues.values().iterator();
			while(fsqIterator.hasNext())
			{
				HashMap<String, QueueListenerInfo> queues = fsqIterator.next();
				Iterator<QueueListenerInfo> queueIterator = queues.values().iterator();
				while (queueIterator.hasNext())
				{
					QueueListenerInfo curQueueInfo = queueIterator.next();
					FileCopyQueue curQueue = curQueueInfo.getListener().getFileOpQueue();
					try
					{
		        		curQueue.close();
		        		curQueue.setProperty(kFastStartQueueStatePropertyName, kCleanQueueState);
		        		queueStorage.updateQueue(curQueue);
	        		} catch (IOException e)
	                {
	                    Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
	                }
				}
			}
		}
	}
}
