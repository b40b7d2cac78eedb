/*
 * Compares two directory trees, a primary and a secondary, against the time of the last
 * synchronization, and fills a temporary FileSynchronizationQueue with copy, delete and conflict
 * entries for each side. scan checks the root pair first. recurseDirectory then lists both sides
 * and merges the sorted names into common and one-sided lists. It sends files through handleFile
 * and determineAction and descends into directories common to both; a directory found on one side
 * only is queued whole by queueDirectoryForCopy. Each level's name lists are pushed on
 * processingStack, so that when the queue is full and waiting is off, queueFile can throw
 * QueueFullException carrying restart info. A scanner given that info through setStartPoint before
 * scan replays the saved lists and skips ahead to the stop point.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.client.operationqueue.FileSynchronizationQueue;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.ScannerRestartInfo;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.Rule;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class SynchronizationScanner extends IndelibleScanner
{
    /**
     * The two roots being synchronized; in the queue, root index 0 is the primary and 1 is the
     * secondary.
     */
    ClientFile primary, secondary;
    FileSynchronizationQueue synchronizationQueue;
    /**
     * Milliseconds taken from the Date given to the constructor; modification times strictly later
     * than this count as changed since the last sync.
     */
    long lastSyncTime;
    /**
     * Counters of entries and file bytes that need an action; they grow even when scanOnly is set,
     * so a scan-only pass still reports totals.
     */
    long filesToProcess;
    long bytesToProcess;
    /**
     * Holds one SynchronizationScannerDirProcessingInfo per directory level being recursed; it is
     * recreated by each scan and handed to the restart info of every QueueFullException.
     */
    SynchronizationScannerDirProcessingStack processingStack;
    /**
     * Same object as the inherited restartInfo, cast once in setStartPoint; recurseDirectory reads
     * it to recover the name lists saved for each level.
     */
    SynchronizationScannerRestartInfo ssRestartInfo;
    
    /**
     * Action codes returned by determineAction and dispatched by queueFile; kNoAction means
     * nothing is queued.
     */
    static final int kNoAction = 0;
    static final int kCopyAction = 1;
    static final int kDeleteAction = 2;
    static final int kConflictAction = 3;

	private boolean isInPrimary;
	
	/**
	 * The single-argument scanner callback is unsupported because a decision here needs the paired
	 * file on the other side and the parent's modification time; this scanner is driven by its own
	 * scan methods.
	 */
	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser) throws AbortedException, IOException {
		throw new InternalError("Can't call handleFile(FIleLike, PauseAbort on SynchronizationScanner");
	}

	/**
	 * The Date is converted to milliseconds once; failure to create the temporary queue is logged
	 * and turned into an InternalError, so a constructed scanner always has a queue.
	 */
	public SynchronizationScanner(ClientFile inPrimary, ClientFile inSecondary, Date inLastSyncTime, SynchronizationOptions options, Logger inLogger, BackupServerProgressIndicator inProgress)
	{
		super(inLogger, inProgress);
		primary = inPrimary;
		secondary = inSecondary;
		lastSyncTime = inLastSyncTime.getTime();
		try 
		{
			synchronizationQueue = ObjectStorage.getFileOperationQueueStorage().createTemporaryFileSynchronizationQueue();
		} catch (IOException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception creating temp file queue"), e);
			throw new InternalError("Could not create temporary file synchronization queue");
		}
	}
	
	/**
	 * Runs one pass over both trees; with inWaitForQueueReady true queueFile blocks until the
	 * queue drains, with false a full queue ends the scan with QueueFullException.
	 */
	public void scan(boolean inWaitForQueueReady, PauseAbort pauser) throws AbortedException, IOException
	{
		waitForQueueReady = inWaitForQueueReady;
		if (primary == null || secondary == null)
			throw new RuntimeException("primary or secondary not set");
		processingStack = new SynchronizationScannerDirProcessingStack();
        pauser.checkPauseAndAbort();
		// Rule lists are copied into arrays at the start of each scan.
		if (includeRulesList != null)
		{
			includeRules = new Rule[includeRulesList.size()];
			includeRulesList.toArray(includeRules);
		}
		if (excludeRulesList != null)
		{
			excludeRules = new Rule[excludeRulesList.size()];
			excludeRulesList.toArray(excludeRules);
		}
		Date beginDate = new Date();
        // When restarting, a saved start path equal to one of the roots ends the search here, and
        // the roots are handled normally.
        if (searchForStartPoint && startPoint != null)
        {
            if (((SynchronizationScannerRestartInfo)restartInfo).matchesStartPath(primary) || ((SynchronizationScannerRestartInfo)restartInfo).matchesStartPath(secondary))
                searchForStartPoint = false;
        }

        // Handle the actual parent
        if (!searchForStartPoint)
        {
            // The root pair itself is checked using the primary's parent modification time, so a
            // root missing on the secondary side is classified as new or deleted like any other
            // entry.
            handleFile(primary, true, primary.getParentFile().lastModified(), secondary, false, pauser);
        }
        pauser.checkPauseAndAbort();
        // Only a directory primary is recursed; a file root is fully handled by the call above.
        if (primary.isDirectory())
        {
            recurseDirectory(primary, secondary, 0, pauser);
        }
		Date endDate = new Date();
	}
	
	/**
	 * Synchronizes one directory pair at depth level, 0 for the roots. Order matters: common
	 * non-directory files are handled first, then one-sided names, and only then common
	 * subdirectories, which by then are the only names the first step leaves in commonFiles.
	 */
	void recurseDirectory(ClientFile primary, ClientFile secondary, int level, PauseAbort pauser) throws AbortedException
	{
		long primaryLastModTime = 0;
		long secondaryLastModTime = 0;
		String [] primaryNames = null;
		String [] secondaryNames = null;
		
		pauser.checkPauseAndAbort();
		
		// Extract names that are unique and common
		boolean inStopDir = false;
		SynchronizationScannerDirProcessingInfo curInfo;

		ArrayList<String> commonFiles;
		ArrayList<String> primaryOnly;
		ArrayList<String> secondaryOnly;
        // While restarting, the lists saved for this level are reused instead of listing again;
        // reaching the last common directory of the stop path ends the search and marks this as
        // the stop directory.
        if (searchForStartPoint && ssRestartInfo != null)
        {
        	curInfo = ssRestartInfo.getProcessingStack().getInfoForLevel(level);
        	if (ssRestartInfo.inLastCommonDir(primary, secondary))
        	{
        		searchForStartPoint = false;	// Now we start copying 
        		inStopDir = true;
        	}
        	commonFiles = curInfo.getCommon();
        	primaryOnly = curInfo.getPrimaryOnly();
        	secondaryOnly = curInfo.getSecondaryOnly();
        	primaryLastModTime = curInfo.getPrimaryLastModTime();
        	secondaryLastModTime = curInfo.getSecondaryLastModTime();
        }
        else
        {
        	curInfo = new SynchronizationScannerDirProcessingInfo();
        	if (primary != null)
        		primaryNames = primary.list();
        	// A null listing becomes an empty array with modification time 0, so every name on the
        	// other side counts as one-sided.
        	if (primaryNames != null)
        	{
        		primaryLastModTime = primary.lastModified();
        		// Sorting is required by extractCommonAndUniqueNames, which merges both arrays in
        		// one pass.
        		Arrays.sort(primaryNames);
        	}
        	else
        		primaryNames = new String[0];
        	// The secondary is listed on behalf of backupSetOwner.
        	if (secondary != null)
        		secondaryNames = secondary.list(backupSetOwner);
        	if (secondaryNames != null)
        	{
        		secondaryLastModTime = secondary.lastModified();
        		Arrays.sort(secondaryNames);
        	}
        	else
        		secondaryNames = new String[0];
        	commonFiles = new ArrayList<String>();
        	primaryOnly = new ArrayList<String>();
        	secondaryOnly = new ArrayList<String>();
        	extractCommonAndUniqueNames(primaryNames, secondaryNames, commonFiles, primaryOnly, secondaryOnly);
        	curInfo.setCommon(commonFiles);
        	curInfo.setPrimaryOnly(primaryOnly);
        	curInfo.setSecondaryOnly(secondaryOnly);
        	curInfo.setPrimaryLastModTime(primaryLastModTime);
        	curInfo.setSecondaryLastModTime(secondaryLastModTime);
        }
		// Pushed before anything is queued so a QueueFullException thrown below captures this
		// level's lists; popped after all children are done.
		processingStack.pushDirProcessingInfo(curInfo);
		Iterator<String> commonIterator = commonFiles.iterator();
		// Still searching means the stop point lies deeper, so entries at this level are not
		// handled and only the descent below runs.
		if (!searchForStartPoint)
		{
			// When the stop directory was interrupted while copying a tree, common files are
			// skipped. The returned flag tells handleNameList whether it still has to skip ahead
			// to the stop name.
			if (!inStopDir || ssRestartInfo.getAction() != SynchronizationScannerRestartInfo.kContinueCopyingTree)
				inStopDir = processCommonNonDirectoryFiles(commonIterator, primary,
                        secondary, primaryLastModTime, secondaryLastModTime,
                        inStopDir, pauser);
            // Handle the files and directories that are primary only // this can be done first because it won't affect the common list
            handleNameList(primary, true, primaryLastModTime, primaryOnly, inStopDir, pauser);
            // Handle the files and directories that are secondary only // this can be done next because it won't affect the common list
            handleNameList(secondary, false, secondaryLastModTime, secondaryOnly, inStopDir, pauser);
		}
        // A fresh iterator is needed because the earlier one may be exhausted; after the first
        // step, commonFiles holds only names whose primary is a directory.
        commonIterator = commonFiles.iterator();
        
        while (commonIterator.hasNext())
        {
            String curChildName = commonIterator.next();
            ClientFile curPrimaryFile;
			try {
				curPrimaryFile = primary.getChild(curChildName);
			} catch (IOException e) {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				commonIterator.remove();
				continue;
			}
			boolean isMount = false;
			// On Windows the mount-point check runs for backupSetOwner.
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				isMount =  curPrimaryFile.isMountPoint(backupSetOwner);
			else
				isMount = curPrimaryFile.isMountPoint();
            // Only existing primary directories that pass the rules are descended into, and mount
            // points on either side are not crossed.
            if (curPrimaryFile.exists() && curPrimaryFile.isDirectory() && !isMount &&
            	shouldHandle(curPrimaryFile))
            {
            	ClientFile curSecondaryFile;
				try {
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
						curSecondaryFile = secondary.getChild(backupSetOwner, curChildName);
					else
						curSecondaryFile = secondary.getChild(curChildName);
				} catch (IOException e) {
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
					continue;
				}

				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
					isMount =  curSecondaryFile.isMountPoint(backupSetOwner);
				else
					isMount = curSecondaryFile.isMountPoint();
				if (!isMount)
				{
					// During a restart search only the child named on the saved stop path is
					// entered; its siblings were finished before the stop.
					if (!searchForStartPoint || ssRestartInfo.getSearchName(primary, secondary).equals(curChildName))
					{
						recurseDirectory(curPrimaryFile, curSecondaryFile, level + 1, pauser);
					}
				}
            }
        }
		processingStack.popDirProcessingInfo();
    }

	/**
	 * Walks names present on both sides and synchronizes those whose primary is an existing file.
	 * Every visited entry is removed except names whose primary is a directory, so the caller's
	 * second pass sees only subdirectories. Returns the updated stop-directory flag.
	 */
	private boolean processCommonNonDirectoryFiles(
			Iterator<String> commonIterator, ClientFile primary,
			ClientFile secondary, long primaryLastModTime,
            long secondaryLastModTime, boolean inStopDir, PauseAbort pauser)
            throws AbortedException
	{
		while(commonIterator.hasNext())
        {
            String curChildName = commonIterator.next();
            ClientFile curPrimaryFile;
			try {
				curPrimaryFile = primary.getChild(curChildName);
			} catch (IOException e) {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				commonIterator.remove();
				continue;
			}
			
			String searchForName = null;
			 SynchronizationScannerRestartInfo ssRestartInfo = (SynchronizationScannerRestartInfo) restartInfo;
			 // In the stop directory, searchForName is the final name of the saved start path.
			 if (inStopDir)
			 {
				searchForName = ssRestartInfo.getPathToStartFrom().getName();
			 }
			if (curPrimaryFile.exists())	// If the primary doesn't exist and nothing else does, then the secondary that exists will be deleted
            {
                if (!curPrimaryFile.isDirectory())
                {
                	if (!searchForStartPoint)
                	{
                		if (inStopDir)
                		{
                			// Names ahead of the stop file are dropped; processing resumes with
                			// the stop file itself, whose queueing failed before.
                			if (ssRestartInfo.getAction() != SynchronizationScannerRestartInfo.kContinueScanning || !curChildName.equals(searchForName))
                			{
                    			commonIterator.remove();
                    			continue;
                			}
                			else
                				inStopDir = false;
                		}

                		ClientFile curSecondaryFile;
						try {
							// On a remote Windows volume the child is resolved as backupSetOwner
							// unless the thread already impersonates; RevertToSelf in finally ends
							// the impersonation even if getChild throws.
							if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
							{
								if (secondary.getVolume().isRemote())
								{
									if (!SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser())
									{
										SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
										SystemInfo.getSystemInfo().getSecurityManager().runAsUser(backupSetOwner);
										try
										{
											curSecondaryFile = secondary.getChild(curChildName);
										}
										finally
										{
											SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
										}

									}
									else
										curSecondaryFile = secondary.getChild(curChildName);
								}
								else
									curSecondaryFile = secondary.getChild(curChildName);
							}
							else
								curSecondaryFile = secondary.getChild(curChildName);
						} catch (IOException e) {
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
			                commonIterator.remove();
							continue;
						}
						try {
							// Each side is checked against the other. With lastSyncTime 100, a
							// primary at 150 and a secondary at 80, the first call queues a copy
							// from the primary and the second finds nothing; if both are newer
							// than 100, each call queues a conflict for its own side.
							if (shouldHandle(curPrimaryFile))
							{
								handleFile(curPrimaryFile, true, primaryLastModTime, curSecondaryFile, false, pauser);
								handleFile(curSecondaryFile, false, secondaryLastModTime, curPrimaryFile, false, pauser);
							}
						} catch (IOException e) {
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
						}
                	}
					commonIterator.remove();
                }

            }
            else
            	commonIterator.remove();
        }
		return inStopDir;
	}


    /**
     * Handles names that exist under only one of the two directories, passing no sync file, so
     * determineAction chooses between copy and delete from modification times alone.
     */
    private void handleNameList(ClientFile parentDir, boolean isPrimary, long parentLastModTime, ArrayList<String> nameList, boolean inStopDir, PauseAbort pauser) throws AbortedException
    {
        Iterator<String> nameIterator;
        nameIterator = nameList.iterator();
        String searchForName = null;
        boolean searchInHandleFile = false;
        SynchronizationScannerRestartInfo ssRestartInfo = (SynchronizationScannerRestartInfo) restartInfo;
        // In the stop directory the list is skipped up to one name. When scanning was interrupted,
        // that name is the stop file itself. When a tree copy was interrupted, it is the first
        // component below the last common directory.
        if (inStopDir)
        {
        	if (ssRestartInfo.getAction() == SynchronizationScannerRestartInfo.kContinueScanning)
        		searchForName = ssRestartInfo.getPathToStartFrom().getName();
        	else
        	{
        		searchForName = ssRestartInfo.getPathToStartFrom().getComponent(ssRestartInfo.getLastCommonDir().getNumComponents());	// This will get the next component after the last common dir when path to start is recursive
        		FilePath parentPath = FilePath.getFilePath(parentDir);
        		// If the stop path lies more than one level below parentDir, the matched entry
        		// must keep searching, so handleFile passes searching on to queueDirectoryForCopy;
        		// the flag is cleared after the first handled entry.
        		if (ssRestartInfo.getPathToStartFrom().getNumComponents() > parentPath.getNumComponents() + 1)
        			searchInHandleFile = true;	// We're recursing - have handleFile search as well
        	}
        }
        while (nameIterator.hasNext())
        {
            ClientFile curCheckFile;
            String curChildName = nameIterator.next();
			// inStopDir is a parameter copy; clearing it here does not affect the other one-sided
			// list, which searches for the same name on its own.
			if (inStopDir)
			{
				if (!curChildName.equals(searchForName))
					continue;
				inStopDir = false;
			}
			try {
				boolean isRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && parentDir.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
				if (isRemote)
				{
					SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
					SystemInfo.getSystemInfo().getSecurityManager().runAsUser(backupSetOwner);
					try
					{
						curCheckFile = parentDir.getChild(curChildName);
					}
					finally
					{
						SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
					}
				}
				else
					curCheckFile = parentDir.getChild(curChildName);
			} catch (IOException e) {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				continue;
			}
			// Existence is checked under the same impersonation rule as the lookup.
			boolean isRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && curCheckFile.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
			boolean curCheckFileExists = false;
			if (isRemote)
			{
				SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
				SystemInfo.getSystemInfo().getSecurityManager().runAsUser(backupSetOwner);
				curCheckFileExists = curCheckFile.exists();
				SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
			}
			else
				curCheckFileExists = curCheckFile.exists();
            // Names that no longer exist are skipped without logging.
            if (curCheckFileExists)
            {
            	try 
            	{
					if (shouldHandle(curCheckFile))
						handleFile(curCheckFile, isPrimary, parentLastModTime, null, searchInHandleFile, pauser);
				} catch (IOException e) {
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				} finally
				{
					searchInHandleFile = false;
				}
            }
        }
    }
    
    /**
     * Splits two sorted name arrays into common and one-sided lists in a single merge pass; both
     * must be ordered by String.compareTo, as Arrays.sort gives. On equal lengths the secondary is
     * taken as longer. Example: primary [a, c, d] and secondary [b, c] give common [c],
     * primaryOnly [a, d], secondaryOnly [b]; each output stays ascending.
     */
    static void extractCommonAndUniqueNames(String[] primaryNames, String[] secondaryNames, ArrayList<String> commonFiles, ArrayList<String> primaryOnly, ArrayList<String> secondaryOnly)
    {
        String [] longer, shorter;
        ArrayList<String> shorterOnly, longerOnly;
        if (primaryNames.length > secondaryNames.length)
        {
            longer = primaryNames;
            longerOnly = primaryOnly;
            shorter = secondaryNames;
            shorterOnly = secondaryOnly;
        }
        else
        {
            longer = secondaryNames;
            longerOnly = secondaryOnly;
            shorter = primaryNames;
            shorterOnly = primaryOnly;
        }        
        
        int curShorterNameNum = 0;
        int curLongerNameNum = 0;
        while(curShorterNameNum < shorter.length && curLongerNameNum < longer.length)
        {
            // Increase our position in the longer array until we encounter a name equal to or bigger than our current shorter name
            while (curLongerNameNum < longer.length && longer[curLongerNameNum].compareTo(shorter[curShorterNameNum]) < 0)
            {
                longerOnly.add(longer[curLongerNameNum]);
                curLongerNameNum++;
            }
            if (curLongerNameNum < longer.length && longer[curLongerNameNum].equals(shorter[curShorterNameNum]))
            {	// Name in the longer equals name in the shorter, so the name's common
                commonFiles.add(longer[curLongerNameNum]);                
                curLongerNameNum++;
            }
            else
            { // No match, this file is unique
                shorterOnly.add(shorter[curShorterNameNum]);
            }
            curShorterNameNum++;
        }
        // Loop above will exit when either we've consumed the shorter list or we've hit the end of the longer list.  Shouldn't be any
        // name matches beyond that
        while (curShorterNameNum < shorter.length)
        {
            shorterOnly.add(shorter[curShorterNameNum]);
            curShorterNameNum++;
        }
        // Whatever remains of the longer array had no partner in the shorter one.
        while (curLongerNameNum < longer.length)
        {
            longerOnly.add(longer[curLongerNameNum]);
            curLongerNameNum++;
        }
    }

	/**
	 * No-op; directory traversal is done by recurseDirectory rather than through the base scanner
	 * callbacks.
	 */
	@Override
	public void preprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException 
	{
	}

	

	/**
	 * Classifies checkFile against syncFile, which is null for one-sided names, counts it, and
	 * queues it on the side chosen by isPrimary. A directory is copied with its whole subtree only
	 * when the other side lacks it. With scanOnly set, counters grow but nothing is queued.
	 */
	public void handleFile(ClientFile checkFile, boolean isPrimary, long cfParentLastModified, ClientFile syncFile, boolean searching, PauseAbort pauser) throws AbortedException, IOException
	{
		long cflastModified = checkFile.lastModified(); 
		int action = determineAction(checkFile, cfParentLastModified,
                syncFile, cflastModified);
		if (action != kNoAction)
        {
			if (!checkFile.isDirectory())
				bytesToProcess += checkFile.length();
			filesToProcess ++;
			// The parent directory becomes the stop point in any restart info raised while
			// queueing this entry or its subtree.
			FilePath stopPoint = FilePath.getFilePath(checkFile.getParentFile());
			if (checkFile.isDirectory())
			{
				if ((syncFile == null || !syncFile.exists()) && action == kCopyAction)
				{
					queueDirectoryForCopy(checkFile, isPrimary, searching, stopPoint, pauser);
				}
				if (!scanOnly && action == kDeleteAction)
					queueFile(checkFile, action, isPrimary, SynchronizationScannerRestartInfo.kContinueScanning, stopPoint, pauser);
			}
			else
			{
				if (!scanOnly)
					queueFile(checkFile, action, isPrimary, SynchronizationScannerRestartInfo.kContinueScanning, stopPoint, pauser);
			}
        }
	}

	/**
	 * Returns one of the action codes. When both sides exist as files, a copy needs checkFile
	 * changed since lastSyncTime with the other side unchanged, and a conflict needs both changed;
	 * two directories, or a file paired with a directory, give no action. When only checkFile
	 * exists, an entry untouched since the last sync whose parent is also untouched is treated as
	 * deleted on the other side; otherwise it is copied.
	 */
	private int determineAction(ClientFile checkFile,
			long cfParentLastModified, ClientFile syncFile,
            long cflastModified) throws java.io.IOException
    {
		int action = kNoAction;
		boolean isRemote = false;
		if (syncFile != null)
			isRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && syncFile.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
		// Existence and time checks on a remote Windows sync file run as backupSetOwner until the
		// revert at the end.
		if (isRemote)
		{
			SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser(backupSetOwner);
		}
		if (syncFile != null && syncFile.exists())
		{
			// Does both exist the same way - file / dir
		if (checkFile.isDirectory() == syncFile.isDirectory())
		{
			if (!checkFile.isDirectory())	// Directories themselves are never copied as changed
				if (cflastModified > lastSyncTime)
				{
					if (syncFile.lastModified() > lastSyncTime)
						action = kConflictAction;
					else
						action = kCopyAction;
				}
		}
		else
		{
			// One is a file, the other is a directory.  That's not allowed
			if (checkFile.exists() && syncFile.exists())
			{
				// A file/directory mismatch is logged with the directory named first, and no
				// action is taken.
				Serializable [] args = new Serializable[2];
				if (checkFile.isDirectory())
				{
					args[0] = checkFile;
					args[1] = syncFile;
				}
				else
				{
					args[0] = syncFile;
					args[1] = checkFile;
				}
				
	            logger.error(new ErrorLogMessage("{0} is a directory but the file to synchronize with, {1} is not - skipping", args));
			}
		}
		}
		else	// Only one side exists.  The question now becomes was this file deleted or never copied to this side.  This boils down to was the file or its parent modified before the last sync time
        {
			// Determine whether this new or deleted
			if (cflastModified < lastSyncTime)
			{
				if (cfParentLastModified < lastSyncTime)
				{
					logger.debug(checkFile + "exists only - delete - cflastModified = " + cflastModified + ", lastSyncTime = " + lastSyncTime + ", cfParentLastModified = " + cfParentLastModified);
					action = kDeleteAction;
				}
				else
				{
					logger.debug(checkFile + "exists only - copy - cflastModified = " + cflastModified + ", lastSyncTime = " + lastSyncTime + ", cfParentLastModified = " + cfParentLastModified);
					action = kCopyAction;
				}
			}
        	else
        	{
        		// File is newer than the last sync date, so it was created after the last sync date
				logger.debug(checkFile + "exists only - copy - cflastModified = " + cflastModified + ", lastSyncTime = " + lastSyncTime + ", cfParentLastModified = " + cfParentLastModified);

        		action = kCopyAction;
        	}
        }
		if (isRemote)
			SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
        return action;
    }

	/**
	 * Queues curDirectory and then, recursively, every file and subdirectory passing the rules,
	 * each with kContinueCopyingTree as the action to resume with. When searching after a restart,
	 * it walks toward the saved start path: the component just past curDirectory names the child
	 * to resume at.
	 */
	private void queueDirectoryForCopy(ClientFile curDirectory, boolean isPrimary, boolean searching, FilePath stopPoint, PauseAbort pauser) throws AbortedException, QueueFullException, IOException
	{
		FilePath searchPath = null;
        SynchronizationScannerRestartInfo ssRestartInfo = (SynchronizationScannerRestartInfo) restartInfo;
        pauser.checkPauseAndAbort();
        boolean searchingForSubDir = false;
        boolean searchingForChild = false;
        FilePath curPath = null;
        String searchName = null;
        if (searching && ssRestartInfo != null)
        {
        	searchPath = ssRestartInfo.getPathToStartFrom();
        }
        if (searchPath != null)
        {
        	curPath = FilePath.getFilePath(curDirectory);
    		// The start path must lie under this directory; otherwise the scan stops with an
    		// InternalError.
    		if (!searchPath.startsWith(curPath))
			{
				throw new InternalError("Wound up in the wrong directory - searchPath = '" + searchPath + "', curDir = '" + curPath + "'");
    			
			}
    		searchName = searchPath.getComponent(curPath.getNumComponents());
    		// Example: curDirectory with 3 components and a start path of 4 means the start is a
    		// direct child; a start path of 5 or more means it lies inside a subdirectory.
    		if (searchPath.getNumComponents() == curPath.getNumComponents() + 1)
    			searchingForChild = true;
    		else
    			searchingForSubDir = true;
        }
        // The directory itself is queued before any of its contents.
        if (!scanOnly)
        	queueFile(curDirectory, kCopyAction, isPrimary, SynchronizationScannerRestartInfo.kContinueCopyingTree, stopPoint, pauser);
        ClientFile[] children = curDirectory.listClientFiles();
        // An unreadable directory ends the copy of this subtree with an IOException.
        if (children == null)
        	throw new IOException("Could not read children for " + curDirectory.getAbsolutePath());
        if (!searchingForSubDir)	// If we're searching for a subdir, then children have already been handled
        {
        	for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
    		{
    			ClientFile curChild = children[curChildNum];
    			// Children listed before the stop name are skipped; from the match on, the rest
    			// are queued normally.
    			if (searchingForChild)
    			{
    				if (!curChild.getName().equals(searchName))	// Skip until we find the next component after the named search
    					continue;
    				// Found the next component after the directory we were searching for
    				searchingForChild = false; 
    				searching = false;
    			}
    			// This loop takes files only, so all files of a directory are queued before any of
    			// its subdirectories.
    			if (shouldHandle(curChild) && !curChild.isDirectory())
    			{
    				if (!curChild.isDirectory())
    	            	bytesToProcess += curChild.length();
    	            filesToProcess ++;
    				if (!scanOnly)
    				{
    					queueFile(curChild, kCopyAction, isPrimary, SynchronizationScannerRestartInfo.kContinueCopyingTree, stopPoint, pauser);
    				}
    			}
    		}
        }
		for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
		{
			ClientFile curChild = children[curChildNum];
			if (curChild.isDirectory() && shouldHandleDirectory(curChild))
			{
				// Only the subdirectory on the start path is entered while searching; directories
				// before it in the listing were completed earlier.
				if (searchingForSubDir)
				{
					if (!curChild.getName().equals(searchName))	// Look for the subdir which is equal to the name, if it isn't the subdir, continue
						continue;
					// We found it, don't search any more
					searchingForSubDir = false;
				}
                filesToProcess ++;
				queueDirectoryForCopy(curChild, isPrimary, searching, stopPoint, pauser);
				// After the first recursion searching is off, so later sibling directories are
				// copied in full.
				searching = false;
			}
		}
	}

	/**
	 * Adds curFile under root 0 for the primary or 1 for the secondary. A false return means the
	 * queue is full. With waitForQueueReady the call blocks until the queue unstalls, then
	 * retries. Otherwise it throws QueueFullException whose restart info records this file, the
	 * stop point, the side, the resume action and processingStack. An unlisted action code queues
	 * nothing.
	 */
	private void queueFile(ClientFile curFile, int action, boolean isPrimary, int actionOnContinue, FilePath stopPoint, PauseAbort pauser)
			throws AbortedException, QueueFullException, IOException
	{
		int curRootToAddTo;
		if (isPrimary)
			curRootToAddTo = 0;
		else
			curRootToAddTo = 1;
		switch (action)
		{
		case kCopyAction:
			while (!synchronizationQueue.addFileToCopy(curRootToAddTo, curFile))
			{
				if (waitForQueueReady)
				{
					synchronizationQueue.waitForQueueUnstall(pauser);
				}
				else
				{
					throw new QueueFullException(new SynchronizationScannerRestartInfo(FilePath.getFilePath((FileLike) curFile), stopPoint, isPrimary, actionOnContinue, processingStack));
				}
			}
			logger.info(new InfoLogMessage("{0} will be copied from {1} to {2}", new Serializable[] { curFile, primary, secondary}));
			break;
		case kDeleteAction:
			while(!synchronizationQueue.addFileToDelete(curRootToAddTo, curFile)) 
			{
				if (waitForQueueReady)
				{
					synchronizationQueue.waitForQueueUnstall(pauser);
				}
				else
				{
					throw new QueueFullException(new SynchronizationScannerRestartInfo(FilePath.getFilePath((FileLike) curFile), stopPoint, isPrimary, actionOnContinue, processingStack));
				}
			}
			// The message names the root opposite to curFile's side.
			logger.info(new InfoLogMessage("{0} is not present in {1}", new Serializable[] {curFile, curRootToAddTo == 0 ? secondary : primary}));

			break;
		case kConflictAction:
			while(!synchronizationQueue.addConflictedFile(curRootToAddTo, curFile)) 
			{
				if (waitForQueueReady)
				{
					synchronizationQueue.waitForQueueUnstall(pauser);
				}
				else
				{
					throw new QueueFullException(new SynchronizationScannerRestartInfo(FilePath.getFilePath((FileLike) curFile), stopPoint, isPrimary, actionOnContinue, processingStack));
				}
			}
			logger.info(new InfoLogMessage("{0} has been modified in both primary and secondary", new Serializable[] {curFile}));
			break;
		}
	}

	@Override
	public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser) throws AbortedException 
	{
	}

	@Override
	public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser) throws AbortedException
	{
	}

	public FileSynchronizationQueue getSynchronizationQueue() 
	{
		return synchronizationQueue;
	}

	/**
	 * Returns the same queue object as getSynchronizationQueue.
	 */
	@Override
	public FileOperationQueueReader getOperationQueue() 
	{
		return synchronizationQueue;
	}

	@Override
	public long getBytesToProcess() 
	{
		return bytesToProcess;
	}

	/**
	 * Reports the larger of the scanner's own count and the queue's count of added objects; for
	 * example, 40 counted and 55 added reports 55.
	 */
	@Override
	public long getItemsToProcess() 
	{
		if (filesToProcess > synchronizationQueue.getTotalObjectsAdded())
			return filesToProcess;
		else
			return synchronizationQueue.getTotalObjectsAdded();
	}

	/**
	 * Without waiting, a full queue ends this scan with QueueFullException rather than blocking.
	 */
	public void scan(PauseAbort pauser) throws AbortedException, IOException 
	{
		scan(false, pauser);
	}
    /**
     * Must be called before scan for a restart; it keeps the cast restart info that
     * recurseDirectory uses to reuse saved lists.
     */
    @Override
    public void setStartPoint(ScannerRestartInfo inRestartInfo)
    {
        super.setStartPoint(inRestartInfo);
        ssRestartInfo = (SynchronizationScannerRestartInfo) restartInfo;
    }
}
