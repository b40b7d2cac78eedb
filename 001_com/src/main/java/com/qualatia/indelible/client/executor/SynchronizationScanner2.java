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

public class SynchronizationScanner2 extends IndelibleScanner
{
	ClientFile primary, secondary;
	FileSynchronizationQueue synchronizationQueue;
	long lastSyncTime;
	long filesToProcess;
	long bytesToProcess;
	SynchronizationScannerDirProcessingStack processingStack;
	SynchronizationScannerRestartInfo ssRestartInfo;

	static final int kNoAction = 0;
	static final int kCopyAction = 1;
	static final int kDeleteAction = 2;
	static final int kConflictAction = 3;
	private boolean isInPrimary;

	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser)
			throws AbortedException, IOException 
	{
		// This scanner works only through the ClientFile overload, which needs the paired file
		// from the other tree.
		throw new InternalError("Can't call handleFile(FIleLike, PauseAbort on SynchronizationScanner");
	}	
	/**
	 * The queue is created here, and failure is turned into InternalError so no scanner exists
	 * without one. inLastSyncTime must not be null.
	 */
	public SynchronizationScanner2(ClientFile inPrimary, ClientFile inSecondary, Date inLastSyncTime,
			SynchronizationOptions options, Logger inLogger, BackupServerProgressIndicator inProgress)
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
	 * Throws RuntimeException if either root is unset. Include and exclude rule arrays are rebuilt
	 * from their lists on each scan.
	 */
	public void scan(boolean inWaitForQueueReady, PauseAbort pauser) throws AbortedException, IOException 
	{
		waitForQueueReady = inWaitForQueueReady;
		if (primary == null || secondary == null)
			throw new RuntimeException("primary or secondary not set");
		processingStack = new SynchronizationScannerDirProcessingStack();

		pauser.checkPauseAndAbort();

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

		Date startDate = new Date();
		if (searchForStartPoint)
		{
			if (startPoint != null)
			{
				// A saved start path equal to either root means the restart begins at the top, so
				// no search is needed.
				if (((SynchronizationScannerRestartInfo)restartInfo).matchesStartPath(primary) ||
					((SynchronizationScannerRestartInfo)restartInfo).matchesStartPath(secondary))
				{
					searchForStartPoint = false;
				}

			}
		}
		// The root pair is handled with the primary's parent modification time. When both roots
		// exist as directories, no action results.
		if (!searchForStartPoint)
			handleFile(primary, true, primary.getParentFile().lastModified(), secondary, false, pauser);
		pauser.checkPauseAndAbort();
		if (primary.isDirectory())
			recurseDirectory(primary, secondary, 0, pauser);
		Date endDate = new Date();
	}

	/**
	 * The restart search reuses the saved name lists for this level instead of listing again, so
	 * the order matches the interrupted run. The search ends when the last common directory is
	 * reached. A null or unreadable listing is treated as empty.
	 */
	void recurseDirectory(ClientFile primary, ClientFile secondary, int level, PauseAbort pauser) throws AbortedException
	{
		long primaryLastModTime = 0;
		long secondaryLastModTime = 0;
		String primaryNames[] = null;
		String secondaryNames[] = null;

		pauser.checkPauseAndAbort();
		boolean inStopDir = false;

		SynchronizationScannerDirProcessingInfo curInfo;
		ArrayList<String> common, primaryOnly, secondaryOnly;

		if (searchForStartPoint && ssRestartInfo != null)
		{
			curInfo = ssRestartInfo.getProcessingStack().getInfoForLevel(level);
			if (ssRestartInfo.inLastCommonDir(primary, secondary))
			{
				searchForStartPoint = false;
				inStopDir = true;
			}
			common = curInfo.getCommon();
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
			if (primaryNames != null)
			{
				primaryLastModTime = primary.lastModified();
				Arrays.sort(primaryNames);
			}
			else
				primaryNames = new String[0];

			if (secondary != null)
				secondaryNames = secondary.list();
			if (secondaryNames != null)
			{
				secondaryLastModTime = secondary.lastModified();
				Arrays.sort(secondaryNames);
			}
			else
				secondaryNames = new String[0];

			common = new ArrayList<String>();
			primaryOnly = new ArrayList<String>();
			secondaryOnly = new ArrayList<String>();

			extractCommonAndUniqueNames(primaryNames, secondaryNames, common, primaryOnly, secondaryOnly);
			curInfo.setCommon(common);
			curInfo.setPrimaryOnly(primaryOnly);
			curInfo.setSecondaryOnly(secondaryOnly);
			curInfo.setPrimaryLastModTime(primaryLastModTime);
			curInfo.setSecondaryLastModTime(secondaryLastModTime);
		}
		// The info pushed here is what a QueueFullException records through processingStack. An
		// exception thrown below skips the pop.
		processingStack.pushDirProcessingInfo(curInfo);

		// The common-file pass is skipped while still searching, and when restarting inside a tree
		// copy.
		Iterator<String> commonIterator = common.iterator();
		if (!searchForStartPoint)
		{
			// First run through the common set and process all of the non-directory files
			// This ordering is important so that if we were stopped in the middle of 
			// backing up a directory's files, we will properly pick where we left off when
			// we restart
			if (!(inStopDir && ssRestartInfo.getAction() == SynchronizationScannerRestartInfo.kContinueCopyingTree))
			{
				inStopDir = processCommonNonDirectoryFiles(commonIterator, primary, secondary, primaryLastModTime, secondaryLastModTime, inStopDir, pauser);
			}

			handleNameList(primary, true, primaryLastModTime, primaryOnly, inStopDir, pauser);
			handleNameList(secondary, false, secondaryLastModTime, secondaryOnly, inStopDir && !primaryOnly.contains(
					ssRestartInfo.getAction() == SynchronizationScannerRestartInfo.kContinueScanning ?
							ssRestartInfo.getPathToStartFrom().getName() :
							ssRestartInfo.getPathToStartFrom().getComponent(ssRestartInfo.getLastCommonDir().getNumComponents())), pauser);
		}
		// processCommonNonDirectoryFiles removes every non-directory and missing entry, so this
		// pass normally sees only directories. The isDirectory test below still covers the cases
		// where that pass was skipped.
		commonIterator = common.iterator();
		while (commonIterator.hasNext())
		{
			boolean isMount = false;
			String curChildName = (String)commonIterator.next();
			ClientFile curPrimaryFile;
			try {
				curPrimaryFile = primary.getChild(curChildName);
			} catch (IOException e) {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				// Dropping the name keeps later passes from retrying a child that could not be
				// resolved.
				commonIterator.remove();
				continue;
			}

			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				isMount = curPrimaryFile.isMountPoint(backupSetOwner);
			else
				isMount = curPrimaryFile.isMountPoint();
			// Mount points on either side are never descended into. Recursion is driven by the
			// primary entry being a directory.
			if (curPrimaryFile.exists() && curPrimaryFile.isDirectory() && !isMount && 
					(shouldHandle(curPrimaryFile)))
			{
				ClientFile curSecondaryFile;
				try {
					if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
						curSecondaryFile = secondary.getChild(backupSetOwner, curChildName);
					else
						curSecondaryFile = secondary.getChild(curChildName);

				} catch (IOException e) 
				{
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
					continue;
				}
				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
					isMount = curSecondaryFile.isMountPoint(backupSetOwner);
				else
					isMount = curSecondaryFile.isMountPoint();
				if (isMount)
					continue;
				// While searching, only the child on the restart path is descended into. Its
				// earlier siblings were already done.
				if (!searchForStartPoint || (ssRestartInfo.getSearchName(primary, secondary).equals(curChildName)))
				{
					recurseDirectory(curPrimaryFile, curSecondaryFile, level + 1, pauser);
				}
			}
		}
		processingStack.popDirProcessingInfo();
	}

	/**
	 * Handles common names that are files, checking each side against the other, and removes them
	 * from the list. When restarting in this directory, files before the saved name are dropped
	 * unhandled. Returns whether the start point is still being searched for.
	 */
	private boolean processCommonNonDirectoryFiles(Iterator<String> commonIterator,
			ClientFile primary, ClientFile secondary, long primaryLastModTime,
			long secondaryLastModTime, boolean inStopDir, PauseAbort pauser) throws AbortedException 
	{
		while (commonIterator.hasNext())
		{
			String curChildName = (String)commonIterator.next();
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
			SynchronizationScannerRestartInfo ssRestartInfo = (SynchronizationScannerRestartInfo)restartInfo;
			if (inStopDir)
				searchForName = ssRestartInfo.getPathToStartFrom().getName();
			if (curPrimaryFile.exists())
			{
				if (!curPrimaryFile.isDirectory())
				{
					if (!searchForStartPoint)
					{
						if (inStopDir)
						{
							// With kContinueScanning, scanning resumes at the saved file itself.
							// With any other action, every common file here is dropped.
							if (ssRestartInfo.getAction() == SynchronizationScannerRestartInfo.kContinueScanning &&
									curChildName.equals(searchForName))
								inStopDir = false;
							else
							{
								commonIterator.remove();
								continue;
							}
						}
						ClientFile curSecondaryFile;
						try {
							curSecondaryFile = secondary.getChild(curChildName);
						} catch (IOException e1) {
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e1);
							commonIterator.remove();
							continue;
						}

						try
						{
							if (shouldHandle(curPrimaryFile))
							{
								handleFile(curPrimaryFile, true, primaryLastModTime, curSecondaryFile, false, pauser);
								handleFile(curSecondaryFile, false, secondaryLastModTime, curPrimaryFile, false, pauser);
							}
						}
						catch (IOException e2) 
						{
							Logger exceptionLogger = Logger.getLogger(getClass());
							exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e2);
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
	 * Handles names present on one side only, passing no sync file, so determineAction picks copy
	 * or delete. When restarting, names before the saved one are skipped.
	 */
	private void handleNameList(ClientFile parentDir, boolean isPrimary, long parentLastModTime, ArrayList<String> nameList, boolean inStopDir, PauseAbort pauser) throws AbortedException 
	{
		Iterator<String> nameIterator = nameList.iterator();
		String searchForName = null;
		boolean searchInHandleFile = false;
		SynchronizationScannerRestartInfo ssRestartInfo = (SynchronizationScannerRestartInfo)restartInfo;
		if (inStopDir)
		{
			if (ssRestartInfo.getAction() == SynchronizationScannerRestartInfo.kContinueScanning)
				searchForName = ssRestartInfo.getPathToStartFrom().getName();
			else
			{
				// For a tree copy, the resume name is the start-path component at the index equal
				// to the last common directory's component count. searchInHandleFile is set when
				// the start path lies deeper than a direct child of parentDir.
				searchForName = ssRestartInfo.getPathToStartFrom().getComponent(ssRestartInfo.getLastCommonDir().getNumComponents());
				FilePath parentPath = FilePath.getFilePath(parentDir);
				if (ssRestartInfo.getPathToStartFrom().getNumComponents() > parentPath.getNumComponents() + 1)
				{
					searchInHandleFile = true;
				}
			}
		}
		while (nameIterator.hasNext())
		{
			String curChildName = (String)nameIterator.next();
			if (inStopDir)
			{
				if (curChildName.equals(searchForName))
				{
					inStopDir = false;
				}
				else
					continue;
			}
			ClientFile curCheckFile;
			try {
				curCheckFile = parentDir.getChild(curChildName);
			} catch (IOException e) {
				Logger exceptionLogger = Logger.getLogger(getClass());
				exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				continue;
			}
			if (curCheckFile.exists())
			{
				try 
				{
					if (shouldHandle(curCheckFile))
						handleFile(curCheckFile, isPrimary, parentLastModTime, null, searchInHandleFile, pauser);
				} catch (IOException e) 
				{
					Logger exceptionLogger = Logger.getLogger(getClass());
					exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
				}
				finally
				{
					// Only the first item handled, the one matched, may be passed searching =
					// true.
					searchInHandleFile = false;
				}
			}
		}
	}

	/**
	 * Merges two name arrays that must already be sorted in String natural order, as Arrays.sort
	 * leaves them, into common, primary-only and secondary-only lists. When the lengths are equal,
	 * the secondary is treated as the longer array. For example, primary [a, b, d] and secondary
	 * [b, c] give common [b], primaryOnly [a, d] and secondaryOnly [c].
	 */
	static void extractCommonAndUniqueNames(
			String[] primaryNames, String[] secondaryNames,
			ArrayList<String> commonFiles, ArrayList<String> primaryOnly,
			ArrayList<String> secondaryOnly) 
	{
		String longer[];
		ArrayList<String> longerOnly;
		String shorter[];
		ArrayList<String> shorterOnly;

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
		for (;curShorterNameNum < shorter.length;curShorterNameNum ++)
		{
			// Need to advance the current position in the longer array until we match the position in the shorter array
			// We identify the files in the longer array that don't match names in the shorter array - these must be
			// present only in the longer array.  Since the arrays are sorted, no further comparison between
			// the arrays will need to be made for this shorter index value
			while (curLongerNameNum < longer.length && longer[curLongerNameNum].compareTo(shorter[curShorterNameNum]) < 0)
			{
				longerOnly.add(longer[curLongerNameNum]);
				curLongerNameNum ++;
			}
			// After the inner loop the longer entry is at least as large as the shorter one, so
			// only equality needs testing. A match advances both sides; otherwise the shorter name
			// has no partner.
			if (curLongerNameNum < longer.length && longer[curLongerNameNum].equals(shorter[curShorterNameNum]))
			{
				// The files were in common in both primary and secondary
				commonFiles.add(longer[curLongerNameNum]);
				curLongerNameNum ++;
			}
			else
			{
				shorterOnly.add(shorter[curShorterNameNum]);
			}
		}
		// Now any leftover entries in the shorter list aren't in the longer list
		for (;curShorterNameNum < shorter.length; curShorterNameNum ++)
			shorterOnly.add(shorter[curShorterNameNum]);
		// Now any leftover entries in the longer list weren't in the shorter list
		for (;curLongerNameNum < longer.length; curLongerNameNum++)
			longerOnly.add(longer[curLongerNameNum]);
	}

	@Override
	public void preprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser)
			throws AbortedException {
	}

	/**
	 * Counts every item that needs an action, and adds bytes only for non-directories, even in
	 * scanOnly mode. stopPoint, the parent of checkFile, goes into any restart info created while
	 * queueing.
	 */
	public void handleFile(ClientFile checkFile, boolean isPrimary, long cfParentLastModified, ClientFile syncFile, boolean searching, PauseAbort pauser) throws AbortedException, IOException 
	{
		long cflastModified = checkFile.lastModified();
		int action = determineAction(checkFile, cfParentLastModified, syncFile, cflastModified);
		if (action != kNoAction)
		{
			if (!checkFile.isDirectory())
				bytesToProcess += checkFile.length();
			filesToProcess ++;
			FilePath stopPoint = FilePath.getFilePath(checkFile.getParentFile());
			if (checkFile.isDirectory())
			{
				// A directory is copied only when the other side lacks it, and then as a whole
				// tree. Directories present on both sides get kNoAction from determineAction.
				if ((syncFile == null || !syncFile.exists()) && action == kCopyAction)
					queueDirectoryForCopy(checkFile, isPrimary, searching, stopPoint, pauser);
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
	 * Compares one side's item with its counterpart against lastSyncTime. Both exist as files:
	 * changed only on this side means copy, changed on both sides means conflict. Both are
	 * directories, or the types differ: no action. Only this side exists: delete if neither the
	 * item nor its parent changed since the last sync, otherwise copy.
	 */
	private int determineAction(ClientFile checkFile, long cfParentLastModified,
			ClientFile syncFile, long cflastModified) throws IOException 
			{
		int action = kNoAction;
		if (syncFile != null && syncFile.exists())	// If both exist
		{
			if (checkFile.isDirectory() == syncFile.isDirectory())		// And they're the same type	
			{
				if (!checkFile.isDirectory())						// Not a directory, so check to make sure they've both been synched
				{
					// Strict comparison, so a modification time equal to lastSyncTime counts as
					// already synchronized.
					if (cflastModified > lastSyncTime )
					{
						if (syncFile.lastModified() > lastSyncTime)
							action = kConflictAction;
						else
							action = kCopyAction;
					}
				}
			}
			else
			{
				if (checkFile.exists() && syncFile.exists())
				{
					Serializable fileOrder[] = new Serializable[2];
					if (checkFile.isDirectory())
					{
						fileOrder[0] = checkFile;
						fileOrder[1] = syncFile;
					}
					else
					{
						fileOrder[0] = syncFile;
						fileOrder[1] = checkFile;
					}
					logger.error(new ErrorLogMessage("{0} is a directory but the file to synchronize with, {1} is not - skipping", 
							fileOrder));

				}

			}
		}
		else		// One was deleted
		{
			// Strict comparison here too, so an item or parent stamped exactly at lastSyncTime is
			// copied rather than deleted.
			if (cflastModified < lastSyncTime && cfParentLastModified < lastSyncTime)	// Don't support file moves, only deletes and adds, so this must not have changed.  Therefore it must have been deleted later
			{
				logger.debug(checkFile + "exists only - delete - cflastModified = " + cflastModified + ", lastSyncTime = " + lastSyncTime + ", cfParentLastModified = " + cfParentLastModified);
				action = kDeleteAction;
			}
			else				// We'll assume that there were no times when only one of the two items existed that were merged.  Therefore this file must be new.
			{
				logger.debug(checkFile + "exists only - copy - cflastModified = " + cflastModified + ", lastSyncTime = " + lastSyncTime + ", cfParentLastModified = " + cfParentLastModified);
				action = kCopyAction;//* In this case, we assume
				//* that this file is new if the parent dir has been modified.  This is because
				//* it is possible for a child file to have a newer modification date than the
				//* last sync time even if the file has been previously synchronized (if
				//* a file is in a merged secondary set and is on a system with a significantly
				//* later time than the primary backup set, it's mod time may be much later than
				//* the last sync time of a set on the primary system.  If this happens, and the
				//* file is also added later on the dest resulting in a subsequent sync, then
				//* we will copy rather than delete it because the file list has changed.
			}
		}
		return action;
			}

	/**
	 * Queues the directory, then its children, then recurses into subdirectories. With searching
	 * set, the start path must lie under this directory. Children are skipped until the named
	 * child or subdirectory is reached, so a restarted copy resumes where it stopped.
	 */
	private void queueDirectoryForCopy(ClientFile curDirectory, boolean isPrimary, boolean searching, FilePath stopPoint, PauseAbort pauser) throws AbortedException, QueueFullException, IOException 
	{
		FilePath searchPath = null;
		SynchronizationScannerRestartInfo ssRestartInfo = (SynchronizationScannerRestartInfo)restartInfo;

		pauser.checkPauseAndAbort();
		boolean searchingForSubDir = false, searchingForChild = false;
		FilePath curPath = null;
		String searchName = null;
		if (searching && ssRestartInfo != null)
			searchPath = ssRestartInfo.getPathToStartFrom();

		if (searchPath != null)
		{
			curPath = FilePath.getFilePath(curDirectory);
			if (!searchPath.startsWith(curPath))
				throw new InternalError("Wound up in the wrong directory - searchPath = '"+searchPath+"', curDir = '"+curPath+"'");
			searchName = searchPath.getComponent(curPath.getNumComponents());


			// For example, with curPath at 3 components, a 4-component searchPath names a direct
			// child, and a 6-component one names something under subdirectory searchName. In the
			// second case the file pass is skipped, because that work was done before the
			// interruption.
			if (searchPath.getNumComponents() == curPath.getNumComponents() + 1)
			{
				searchingForChild = true;
			}
			else
			{
				searchingForSubDir = true;
			}
		}
		if (!scanOnly)
			queueFile(curDirectory, kCopyAction, isPrimary, SynchronizationScannerRestartInfo.kContinueCopyingTree, stopPoint, pauser);
		
		// An unreadable directory listing ends this copy with IOException, after the directory
		// itself has been queued.
		ClientFile [] children = curDirectory.listClientFiles();
		// Need to do two passes - We need to process the children first.  However, we also need to make sure we support
		// re-starting an interrupted copy properly.  If an interruption occurred, we are currently in a subdirectory but
		// we need to first deal with files we skipped to get here in the traversal.  To do this, we first set up to search
		// for children that match that path and then search for subdirectories.  Note that searchingForChild is always
		// false when searchingForSubDir is true.
		if (children == null)
			throw new IOException("Could not read children for "+curDirectory.getAbsolutePath());
		if (!searchingForSubDir)
		{
			for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
			{
				ClientFile curChild = children[curChildNum];
				if (searchingForChild)
				{
					if (curChild.getName().equals(searchName))
					{
						searchingForChild = false;
						// Once the target child is found, no deeper call may search any further.
						searching = false;			// Make sure that we only call queueDirectoryForCopy with 
						// searching = true if it is on the child to search for
					}
					else
						continue;
				}

				if (!curChild.isDirectory() && shouldHandle(curChild))
				{
					if (!curChild.isDirectory())
						bytesToProcess += curChild.length();
					filesToProcess ++;
					if (!scanOnly)
						queueFile(curChild, kCopyAction, isPrimary, SynchronizationScannerRestartInfo.kContinueCopyingTree, stopPoint, pauser);
				}
			}
		}
		for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
		{
			ClientFile curChild = children[curChildNum];
			if (curChild.isDirectory() && shouldHandleDirectory(curChild))
			{
				if (searchingForSubDir)
				{
					if (curChild.getName().equals(searchName))
					{
						searchingForSubDir = false;
					}
					else
						continue;
				}
				filesToProcess ++;
				queueDirectoryForCopy(curChild, isPrimary, searching, stopPoint, pauser);	
				// Only the first subdirectory recursed into may still be searching. Later ones are
				// copied in full.
				searching = false;			// Make sure that we only call queueDirectoryForCopy with 
											// searching = true if it is on the directory to search for
			}
		}
		
	}
	/**
	 * Root index 0 is the primary and 1 is the secondary. An add that is refused is retried after
	 * waitForQueueUnstall, which honours pause and abort. Without waitForQueueReady, a refusal
	 * throws QueueFullException instead. The exception carries the file path, stopPoint, side,
	 * continuation action and current processingStack, so a later scan can resume here.
	 */
	private void queueFile(ClientFile curFile, int action, boolean isPrimary, int actionOnContinue, FilePath stopPoint, PauseAbort pauser) throws AbortedException, QueueFullException, IOException 
	{		
		int curRootToAddTo;
		if (isPrimary)
			curRootToAddTo = 0;
		else
			curRootToAddTo = 1;
		switch(action)
		{
		case kNoAction:
			break;
		case kCopyAction:

			while (!synchronizationQueue.addFileToCopy(curRootToAddTo, curFile))
			{
				if (!waitForQueueReady)
				{
					// Throw an exception noting that we should try again later
					throw new QueueFullException(new SynchronizationScannerRestartInfo(FilePath.getFilePath((FileLike)curFile), stopPoint, isPrimary, actionOnContinue, processingStack));
				}
				synchronizationQueue.waitForQueueUnstall(pauser);
			}
			logger.info(new InfoLogMessage("{0} will be copied from {1} to {2}", new Serializable[]{curFile, primary, secondary}));
			break;
		case kDeleteAction:
			while (!synchronizationQueue.addFileToDelete(curRootToAddTo, curFile))
			{
				if (!waitForQueueReady)
				{
					// Throw an exception noting that we should try again later
					throw new QueueFullException(new SynchronizationScannerRestartInfo(FilePath.getFilePath((FileLike)curFile), stopPoint, isPrimary, actionOnContinue, processingStack));
				}
				synchronizationQueue.waitForQueueUnstall(pauser);
			}
			// Root 0 means the file exists in the primary, so the message names the secondary as
			// missing it, and the reverse for root 1.
			logger.info(new InfoLogMessage("{0} is not present in {1}", new Serializable[]{curFile, (curRootToAddTo == 0 ? secondary : primary)}));
			break;
		case kConflictAction:
			while (!synchronizationQueue.addConflictedFile(curRootToAddTo, curFile))
			{
				if (!waitForQueueReady)
				{
					// Throw an exception noting that we should try again later
					throw new QueueFullException(new SynchronizationScannerRestartInfo(FilePath.getFilePath((FileLike)curFile), stopPoint, isPrimary, actionOnContinue, processingStack));
				}
				synchronizationQueue.waitForQueueUnstall(pauser);
			}
			logger.info(new InfoLogMessage("{0} has been modified in both primary and secondary", new Serializable[]{curFile}));
			break;
		}
		// Note that we don't do deletion or copy yet, we just queue up the file
	}


	@Override
	public void postprocessDirectory(FileLike curDirectory, PauserControlleeIF pauser)
			throws AbortedException 
	{


	}

	@Override
	public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser)
			throws AbortedException {

	}

	public FileSynchronizationQueue getSynchronizationQueue() 
	{
		return synchronizationQueue;
	}
	@Override
	public FileOperationQueueReader getOperationQueue() {
		return synchronizationQueue;
	}


	@Override
	public long getBytesToProcess()
	{
		return bytesToProcess;
	}

	/**
	 * Reports whichever is larger, so the figure never drops below what has already been queued.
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
	 * Defaults to not waiting, so a full queue throws QueueFullException instead of blocking.
	 */
	public void scan(PauseAbort pauser) throws AbortedException, IOException 
	{
		scan(false, pauser);
	}
	/**
	 * restartInfo must be a SynchronizationScannerRestartInfo, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void setStartPoint(ScannerRestartInfo inRestartInfo) 
	{
		super.setStartPoint(inRestartInfo);
		ssRestartInfo = (SynchronizationScannerRestartInfo) restartInfo;
	}

}
