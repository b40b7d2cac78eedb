/*
 * Records which runs of log message numbers belong to each backed-up item and to each directory's
 * subtree, acting as a log4j appender that feeds an IndelibleTreeLogFile. Each event is written to
 * the log file by subAppend, which then extends the open per-slot ranges for both the current item
 * and the current directory's descendants. setWorkingFile must be called before each file or
 * directory is processed: it flushes the previous item's ranges into its backup item, pops and
 * pushes the directory stack so it mirrors the new path, and reopens the item ranges. Popping a
 * directory stores its descendant ranges and folds them into its parent's; close flushes the last
 * item, pops every directory and closes the log file.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogFileCorruptedError;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.OptionHandler;

/**
 * Writes backup progress out to an IndelibleTreeLogFile
 *
 */
public class IndelibleTreeLogAppender extends AppenderSkeleton implements Appender, OptionHandler
{
	/**
	 * Absolute path of the item whose messages are being collected; set by setWorkingFile and
	 * reset to null by closeCurBackupItem, which does nothing while it is null.
	 */
	protected FilePath curWorkingPath;
	protected boolean curWorkingPathIsDirectory;
	/**
	 * Status used to build a FileBackupInfo for a non-directory working item when its backup item
	 * has none stored.
	 */
	protected FileBackupStatus curWorkingFileStatus;
	/**
	 * Status given to every new FileBackupInfo made for a directory; nothing in this class assigns
	 * it, so it keeps whatever value it holds.
	 */
	protected FileBackupStatus curWorkingDirStatus;
	/**
	 * Directory on top of progressDirectoryStack; pushAndSetDirectory sets it and the push loops
	 * in updateDirectoryPathFromWorkingPath stop once it reaches the target directory.
	 */
	protected FilePath curDirectoryPath;
	/**
	 * Passed to every logFile call, so message numbers and stored ranges are kept per phase.
	 */
	protected int phase = 0;

	/**
	 * Index 0 is the top: pushes insert at 0 and pops remove index 0, so the list runs from the
	 * deepest directory back to the volume root.
	 */
	protected ArrayList<DirStackInfo> progressDirectoryStack = new ArrayList<DirStackInfo>();
	/**
	 * Six slots per array; a slot index is the addRoot value that updateRanges derives from an
	 * event's level. These lists hold closed ranges for the current working item.
	 */
	protected ArrayList<LoggingRange> [] curRangeListsForLevels;
	/**
	 * Closed ranges of messages logged anywhere below the current directory, one list per slot.
	 */
	protected ArrayList<LoggingRange> [] curDescendantRangeListsForLevels;
	/**
	 * Open range per slot that is still being extended as messages arrive for the current item;
	 * closed ranges move into curRangeListsForLevels.
	 */
	protected LoggingRange [] curUpdateRangesForLevels;
	/**
	 * Open descendant range per slot; popDirectory may set it to the same object as the last
	 * element of the matching descendant list, so extending it also extends that list entry.
	 */
	protected LoggingRange [] curUpdateDescendantRangesForLevels;
	protected IndelibleTreeLogFile logFile;
	protected int entriesPerFile;

	/**
	 * Opens the log file for this appender and allocates the six slot lists; the update ranges
	 * start as null, so the first updateRanges call creates them.
	 */
	public IndelibleTreeLogAppender(IndelibleTreeLogFile logFile, int phase) throws IOException, LogFileCorruptedError
	{
		this.logFile = logFile;
		logFile.open(this);
		this.phase = phase;
		curRangeListsForLevels = new ArrayList[6];
		curDescendantRangeListsForLevels = new ArrayList[6];
		curUpdateRangesForLevels = new LoggingRange[6];
		curUpdateDescendantRangesForLevels = new LoggingRange[6];
		for (int level = 0; level < 6; level++)
		{
			curRangeListsForLevels[level] = new ArrayList<LoggingRange>();
			curDescendantRangeListsForLevels[level] = new ArrayList<LoggingRange>();
		}
	}

	/**
	 * Leaves logFile null, so checkEntryConditions rejects every event from an appender built this
	 * way.
	 */
	protected IndelibleTreeLogAppender()
	{
		
	}
	
	@Override
	public void append(LoggingEvent event)
    {
        // Reminder: the nesting of calls is:
        //
        //    doAppend()
        //      - check threshold
        //      - filter
        //      - append();
        //        - checkEntryConditions()
        //        - subAppend();
        if (!checkEntryConditions())
        {
            // Closed appender or missing log file: the event is dropped after a warning or an
            // error-handler report.
            return;
        }
        subAppend(event);
    }
	
    protected boolean checkEntryConditions()
    {
      if(this.closed)
      {
        LogLog.warn(Internationalization.__("Not allowed to write to a closed appender."));
        return false;
      }

      if(this.logFile == null)
      {
        errorHandler.error(Internationalization.__("No output stream or file set for the appender named [")
                           + name + Internationalization.__("]."));
        return false;
      }

      return true;
    }
      
	protected synchronized void subAppend(LoggingEvent event)
	{
		// append returns a number one below the next message number used for range bookkeeping.
		long nextMsgNum = logFile.append(event, phase) + 1;
		// Both the item's ranges and the directory's descendant ranges receive the same message
		// number.
		updateRanges(curUpdateRangesForLevels, event, nextMsgNum);
		updateRanges(curUpdateDescendantRangesForLevels, event, nextMsgNum);

	}

	/**
	 * Extends or starts the open range for each slot from 0 through the maximum slot the event's
	 * level maps to. If the open range ends right before the new number, or covers it already, its
	 * finish moves to the number; a gap instead archives it and opens a new one-message range. For
	 * example an open range [10,12] becomes [10,13] on message 13, but message 15 archives [10,12]
	 * and opens [15,15].
	 */
	private void updateRanges(LoggingRange [] updateRangesForLevels, LoggingEvent event, long nextMsgNum) 
	{
		int maxRoot = IndelibleTreeLogFile.getMaxRootNumForLevel(event.getLevel());
		for (int addRoot = 0; addRoot < maxRoot + 1; addRoot++)
		{
			LoggingRange curRange = updateRangesForLevels[addRoot];
			if (curRange == null)
			{
				updateRangesForLevels[addRoot] = new LoggingRange(nextMsgNum, nextMsgNum);
			}
			else
			{
				if (nextMsgNum > curRange.getFinish() + 1)
				{
					LoggingRange newRange = new LoggingRange(nextMsgNum, nextMsgNum);
					// Archives into the descendant lists when called with the descendant array and
					// into the item lists otherwise, chosen by array identity.
					appendRangeToList((updateRangesForLevels == curUpdateDescendantRangesForLevels ? curDescendantRangeListsForLevels : curRangeListsForLevels)[addRoot], curRange);
					updateRangesForLevels[addRoot] = newRange;
				}
				else
				{
					curRange.setFinish(nextMsgNum);
				}
			}
		}		
	}

	/**
	 * Events go to the log file as LoggingEvent objects, so log4j does not need a layout here.
	 */
	public boolean requiresLayout()
	{
		return false;
	}

	public IndelibleTreeLogFile getLogFile()
	{
		return logFile;
	}

	public int getPhase()
	{
		return phase;
	}

	/**
	 * Throws IllegalArgumentException for a relative path; an IOException while flushing the
	 * previous item is ignored so the switch always goes ahead.
	 */
	public synchronized void setWorkingFile(FilePath workingPath, FileBackupStatus action, boolean isDirectory) 
	{
		if (!workingPath.isAbsolute())
			throw new IllegalArgumentException("curWorkingPath must be an absolute path");
		try
		{
			closeCurBackupItem();
		}
		catch (IOException e)
		{
		}
		// Must run before curWorkingPath changes, since pushes and pops write directory ranges
		// while the old state is still in place.
		updateDirectoryPathFromWorkingPath(workingPath, isDirectory);
		curWorkingPath = workingPath;
		curWorkingPathIsDirectory = isDirectory;
		curWorkingFileStatus = action;

		// Ready the LoggingRanges
		long nextMsgNum = logFile.getNextMsgNum(phase);
        // Every slot restarts as an empty range at the next message number, so the new item only
        // collects messages logged from here on.
        for (int addRoot = 0; addRoot < 6; addRoot++)
        {
            curUpdateRangesForLevels[addRoot] = new LoggingRange(nextMsgNum, nextMsgNum);
        }
	}

	/**
	 * Brings the directory stack in line with the directory of the new working item: the path
	 * itself for a directory, its parent for a file.
	 */
	private void updateDirectoryPathFromWorkingPath(FilePath curWorkingPath, boolean isDirectory) 
	{
		FilePath newDirectoryPath;
		if (isDirectory)
			newDirectoryPath = curWorkingPath;
		else
			newDirectoryPath = curWorkingPath.getParent();
		if (curDirectoryPath != null)
		{
			// Pop stack until we find the path's parent
			while (!newDirectoryPath.startsWith(curDirectoryPath) && progressDirectoryStack.size() > 0)
			{
				// Each pop stores the popped directory's descendant ranges and moves
				// curDirectoryPath to the next entry, which ends the loop once an ancestor is
				// reached.
				popDirectory();
			}
			// Reached only when the stack emptied without finding a common ancestor; processing
			// continues anyway.
			if (!newDirectoryPath.startsWith(curDirectoryPath))
				System.err.println(Internationalization.__("Could not pop path properly"));

			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
			{
				while (!curDirectoryPath.isSamePath(newDirectoryPath))
				{
					// Compare with isSamePath so that we don't add duplicate dirs
					FilePath nextDirectoryPath = curDirectoryPath.getChild(newDirectoryPath.getComponent(curDirectoryPath.getNumComponents()));
					// Pushes one component at a time, so every intermediate directory gets its own
					// stack entry.
					pushAndSetDirectory(nextDirectoryPath);
				}
			}
			else
			{
				while (!curDirectoryPath.equals(newDirectoryPath))
				{
					// Push directories until we get to the dir
					FilePath nextDirectoryPath = curDirectoryPath.getChild(newDirectoryPath.getComponent(curDirectoryPath.getNumComponents()));
					pushAndSetDirectory(nextDirectoryPath);
				}
			}
		}
		else
		{
			// First call with an empty stack: builds the stack from the volume root down. With
			// three components, two trailing ones are removed, the one-component root is pushed,
			// then the two- and three-component paths follow.
			FilePath pushPath;
			if (newDirectoryPath.getNumComponents() > 0)
				pushPath = newDirectoryPath.removeTrailingComponents(newDirectoryPath.getNumComponents() - 1); // This is the volume's root dir
			else
				pushPath = newDirectoryPath;	// newDirectoryPath is already the volume's root dir
			pushAndSetDirectory(pushPath);
			while (pushPath.getNumComponents() < newDirectoryPath.getNumComponents())
			{
				pushPath = pushPath.getChild(newDirectoryPath.getComponent(pushPath.getNumComponents()));
				pushAndSetDirectory(pushPath);
			}
		}
	}

	/**
	 * Flushes the working item's per-slot ranges into its backup item. For each slot the open
	 * range is closed at the next message number and archived; the list is saved only if its first
	 * range starts before that number. The FileBackupInfo is found once per call: a directory uses
	 * the stack top's dirInfo, pushed when its path was set, and a file reuses the info stored on
	 * its backup item or builds one from curWorkingFileStatus.
	 */
	private void closeCurBackupItem() throws IOException
	{
	    if (curWorkingPath != null)
	    {
	        FileBackupInfo curWorkingFileInfo = null;
	        BackupItem curWorkingFile = null;
	        for (int addRoot = 0; addRoot < 6; addRoot++)
	        {
	            LoggingRange curRange = curUpdateRangesForLevels[addRoot];
	            if (curRange != null)
	            {
	                ArrayList<LoggingRange> curLoggingRanges = curRangeListsForLevels[addRoot];
	                curRange.setFinish(logFile.getNextMsgNum(phase));
	                // A zero-message range is not archived, so an item that received no messages
	                // leaves its list empty and nothing is saved for that slot.
	                if (curLoggingRanges != null && curRange.getNumMessages() > 0)
	                    appendRangeToList(curLoggingRanges, curRange);
	                long nextExpectedMsgNum = logFile.getNextMsgNum(phase);
	                
	                if (curLoggingRanges != null && curLoggingRanges.size() > 0 && curLoggingRanges.get(0).getStart() < nextExpectedMsgNum)	// Don't save any empty data sets
	                {
	                    if (curWorkingFileInfo == null)
	                    {
	                        if (curWorkingPathIsDirectory)
	                        {
	                            curWorkingFileInfo = progressDirectoryStack.get(0).dirInfo;
	                            curWorkingFile = logFile.getExistingBackupItemForPath(curWorkingPath);
	                            if (curWorkingFile == null)
	                                curWorkingFile = logFile.createBackupItemForPath(curWorkingPath, curWorkingPathIsDirectory);
	                        }
	                        else
	                        {
	                            curWorkingFile = logFile.getExistingBackupItemForPath(curWorkingPath);
	                            if (curWorkingFile == null)
	                                curWorkingFile = logFile.createBackupItemForPath(curWorkingPath, curWorkingPathIsDirectory);
	                            else
	                                curWorkingFileInfo = (FileBackupInfo) curWorkingFile.getProperty("fileBackupInfo");
	                            if (curWorkingFileInfo == null)
	                                curWorkingFileInfo = new FileBackupInfo(curWorkingFileStatus);
	                        }
	                    }
	                    curWorkingFileInfo.setLoggingRanges(curLoggingRanges, phase, addRoot);
	                }
	            }
	            // Each slot list is replaced whether or not it was saved, so ranges never carry
	            // over into the next item.
	            curRangeListsForLevels[addRoot] = new ArrayList<LoggingRange>();
	        }
	        if (curWorkingFile != null && curWorkingFileInfo != null)
	            curWorkingFile.setProperty("fileBackupInfo", curWorkingFileInfo);
	    }
	    // Cleared even when nothing was saved, so a second call before setWorkingFile is a no-op.
	    curWorkingPath = null;
	}

	/**
	 * Removes the top directory, closes its open descendant ranges at the next message number and
	 * saves any with data on its backup item, creating one only when something was saved. Then the
	 * new top becomes curDirectoryPath and, if its backup item exists, the popped child's
	 * descendant ranges are appended after the parent's saved ones so the parent's subtree covers
	 * the child's messages. IOExceptions are logged rather than thrown.
	 */
	private synchronized void popDirectory() 
	{
	    try
	    {
	        DirStackInfo msgPopInfo = null;
	        if (progressDirectoryStack.size() > 0)
	            msgPopInfo = progressDirectoryStack.remove(0);
	        else
	            System.err.println(Internationalization.__("Stack was empty!"));   // TODO - deal with this
	        if (msgPopInfo != null)
	        {
	            FilePath msgPopPath = msgPopInfo.dirPath;
	            boolean wasUpdated = false;
	            BackupItem msgPopDir = logFile.getExistingBackupItemForPath(msgPopPath);
	            FileBackupInfo curWorkingFileInfo = msgPopInfo.dirInfo;
	            if (curWorkingFileInfo == null)
	                curWorkingFileInfo = new FileBackupInfo(curWorkingDirStatus);
	            for (int addRoot = 0; addRoot < 6; addRoot++)
	            {
	                LoggingRange curDescendantRange = curUpdateDescendantRangesForLevels[addRoot];
	                if (curDescendantRange != null)
	                {
	                    curDescendantRange.setFinish(logFile.getNextMsgNum(phase));
	                    ArrayList<LoggingRange> curDescendantRanges = curDescendantRangeListsForLevels[addRoot];
	                    if (curDescendantRange.getNumMessages() > 0)
	                        appendRangeToList(curDescendantRanges, curDescendantRange);
	                    if (curDescendantRanges != null && curDescendantRanges.size() > 0 &&
	                            curDescendantRanges.get(0).getStart() < logFile.getNextMsgNum(phase))
	                    {
	                        curWorkingFileInfo.setDescendantRanges(curDescendantRanges, phase, addRoot);
	                        wasUpdated = true;
	                    }
	                }
	            }
	            if (wasUpdated)
	            {
	                if (msgPopDir == null)
	                {
	                    msgPopDir = logFile.createBackupItemForPath(msgPopPath, true);
	                }
	                msgPopDir.setProperty("fileBackupInfo", curWorkingFileInfo);
	            }
	        }
	        if (progressDirectoryStack.size() > 0)
	        {
	            DirStackInfo curDirStackInfo = progressDirectoryStack.get(0);
	            curDirectoryPath = curDirStackInfo.dirPath;
	            BackupItem curDir = logFile.getExistingBackupItemForPath(curDirectoryPath);
	            if (curDir != null)	// Only if there's actually a dir with data in the log should we try to get things ready
	            {
	                FileBackupInfo curWorkingDirInfo = curDirStackInfo.dirInfo;
	                if (curWorkingDirInfo == null)
	                {
	                    curWorkingDirInfo = new FileBackupInfo(curWorkingDirStatus);
	                    curDir.setProperty("fileBackupInfo", curWorkingDirInfo);
	                }
	                for (int addLevel = 0; addLevel < 6; addLevel++)
	                {
	                    curWorkingDirInfo.getDescendantRanges(phase, addLevel);
	                    long nextExpectedMsgNum = logFile.getNextMsgNum(phase);
	                    ArrayList<LoggingRange> curDescendentRanges = curWorkingDirInfo.getDescendantRanges(phase, addLevel);
	                    if (curDescendentRanges == null)
	                        curDescendentRanges = new ArrayList<LoggingRange>();
	                    // Parent ranges come first and the child's are appended, keeping the list
	                    // ordered as appendRangeToList requires.
	                    appendRangeListToList(curDescendentRanges, curDescendantRangeListsForLevels[addLevel]);
	                    curDescendantRangeListsForLevels[addLevel] = curDescendentRanges;
	                    curUpdateRangesForLevels[addLevel] = new LoggingRange(nextExpectedMsgNum, nextExpectedMsgNum);
	                    // Reusing the last list element as the open range lets new messages extend
	                    // it in place; a later append of that same object changes nothing because
	                    // its finish is not beyond itself.
	                    if (curDescendentRanges.size() > 0)
	                        curUpdateDescendantRangesForLevels[addLevel] = curDescendentRanges.get(curDescendentRanges.size() - 1);
	                    else
	                        curUpdateDescendantRangesForLevels[addLevel] = new LoggingRange(logFile.getNextMsgNum(phase), logFile.getNextMsgNum(phase));
	                }
	            }
	        }
	    } catch (IOException e)
	    {
	        Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);

	    }
	}

	/**
	 * Before entering a child, closes the current directory's open descendant ranges at the next
	 * message number and writes them to its backup item and to the stack top's dirInfo. The
	 * descendant state then restarts empty at that number, is seeded from any descendant ranges
	 * the child already has stored for this phase, and the child is pushed as the new top with
	 * curDirectoryPath pointing to it.
	 */
	private synchronized void pushAndSetDirectory(FilePath newWorkingDirectoryPath) 
	{
	    try
	    {
	        long nextExpectedMsgNum = logFile.getNextMsgNum(phase);	// We actually include this message in the descendent ranges for the curDir so we only count progress
	        // up to the last one
	        boolean updateWorkingDirInfo = false;


	        for (int addRoot = 0; addRoot < 6; addRoot++)
	        {
	            LoggingRange curRange = curUpdateDescendantRangesForLevels[addRoot];
	            if (curRange != null)
	            {
	                // Only moves the finish forward, never back.
	                if (nextExpectedMsgNum > curRange.getFinish())
	                    curRange.setFinish(nextExpectedMsgNum);
	                if (curRange.getNumMessages() > 0)
	                    appendRangeToList(curDescendantRangeListsForLevels[addRoot], curRange);
	                if (curDescendantRangeListsForLevels[addRoot].size() > 0)
	                    updateWorkingDirInfo = true;
	            }
	        }
	        if (updateWorkingDirInfo && curDirectoryPath != null)	// only when a level has messages logged for it do we start a backup item
	        {
	            BackupItem backupItemForPath = logFile.getBackupItemForPath(curDirectoryPath);
	            BackupItemDirectory oldWorkingDirItem = null;
	            if(backupItemForPath instanceof BackupItemDirectory)
	            {
	                oldWorkingDirItem = (BackupItemDirectory)backupItemForPath;
	                FileBackupInfo oldWorkingDirInfo = (FileBackupInfo) oldWorkingDirItem.getProperty("fileBackupInfo");
	                if (oldWorkingDirInfo == null)
	                {
	                    oldWorkingDirInfo = new FileBackupInfo(curWorkingDirStatus);
	                    oldWorkingDirItem.setProperty("fileBackupInfo", oldWorkingDirInfo);
	                }
	                for (int curLevel = 0; curLevel < 6; curLevel++)
	                {
	                    oldWorkingDirInfo.setDescendantRanges(curDescendantRangeListsForLevels[curLevel], phase, curLevel);
	                }
	            }
	            else
	            {
	                // The current path has no directory item, so curDirectoryPath is cleared; it
	                // is set again to the new directory at the end of this method.
	                curDirectoryPath = null;
	            }
	        }
	        if (progressDirectoryStack.size() > 0)
	        {
	            DirStackInfo curDirStackInfo = progressDirectoryStack.get(0);
	            FileBackupInfo curWorkingDirInfo = curDirStackInfo.dirInfo;
	            if (curWorkingDirInfo != null)
	            {
	                for (int curLevel = 0; curLevel < 6; curLevel++)
	                {
	                    appendRangeToList(curDescendantRangeListsForLevels[curLevel], curUpdateDescendantRangesForLevels[curLevel]);
	                    curWorkingDirInfo.setDescendantRanges(curDescendantRangeListsForLevels[curLevel], phase, curLevel);
	                }
	            }
	        }

	        // Fresh lists and open ranges so the child's subtree starts collecting from the next
	        // message number.
	        for (int curLevel = 0; curLevel < 6; curLevel++)
	        {
	            curDescendantRangeListsForLevels[curLevel] = new ArrayList<LoggingRange>();
	            curUpdateDescendantRangesForLevels[curLevel] = new LoggingRange(nextExpectedMsgNum, nextExpectedMsgNum);
	        }


	        BackupItem existingBackupItemForPath = logFile.getExistingBackupItemForPath(newWorkingDirectoryPath);

	        if(existingBackupItemForPath != null && !(existingBackupItemForPath instanceof BackupItemDirectory))
	        {
	            System.err.println("not a directory!");
	        }
	        BackupItemDirectory mgrPushDir = (BackupItemDirectory)existingBackupItemForPath;

	        FileBackupInfo curWorkingDirInfo;
	        if (mgrPushDir != null)
	        {
	            curWorkingDirInfo = (FileBackupInfo) mgrPushDir.getProperty("fileBackupInfo");
	            if (curWorkingDirInfo != null)
	            {
	                for (int curLevel = 0; curLevel < 6; curLevel++)
	                {
	                    ArrayList<LoggingRange> curAddRange = curWorkingDirInfo.getDescendantRanges(phase, curLevel);
	                    // Stored ranges from an earlier run come first, so new ranges append after
	                    // them in order.
	                    appendRangeListToList(curDescendantRangeListsForLevels[curLevel], curAddRange);
	                }

	            }
	            else
	                curWorkingDirInfo = new FileBackupInfo(curWorkingDirStatus);
	        }
	        else
	        {
	            curWorkingDirInfo = new FileBackupInfo(curWorkingDirStatus);
	            // All descendant ranges start out empty
	        }

	        curDirectoryPath = newWorkingDirectoryPath;
	        DirStackInfo pushInfo = new DirStackInfo();
	        pushInfo.dirPath = curDirectoryPath;
	        pushInfo.dirInfo = curWorkingDirInfo;
	        progressDirectoryStack.add(0, pushInfo);
	    } catch (IOException e)
	    {
	        Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
	    }
	}


	
	/**
	 * Flushes the working item first, then pops every directory so each one's descendant ranges
	 * are saved before the log file is closed. Setting closed makes checkEntryConditions reject
	 * later events.
	 */
	public void close()
	{
		try
		{
			closeCurBackupItem();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		while (progressDirectoryStack.size() > 0)
		{
			popDirectory();
		}
		logFile.close(this);
		this.closed = true;   // You aren't allowed to write to me again
	}
	
	// Don't append ranges out of order!!!!
	private void appendRangeToList(ArrayList<LoggingRange> list, LoggingRange appendRange)
	{
		if (list == null || appendRange == null)
			return;
		if (list.size() == 0)
		{
			list.add(appendRange);
		}
		else
		{
			LoggingRange lastRange = list.get(list.size() - 1);
			if (appendRange.getFinish() > lastRange.getFinish())	// Verify we're actually adding messages here
			{
				if (appendRange.getStart() <= lastRange.getFinish())	// Overlaps
				{
					LoggingRange replaceRange = new LoggingRange(lastRange.getStart(), appendRange.getFinish());	// The newest copy of the range
					list.set(list.size() - 1, replaceRange);
				}
				else
					list.add(appendRange);
			}
		}
	}

	/**
	 * Appends each range in order through appendRangeToList; appendList must not be null, since
	 * the for-each loop dereferences it.
	 */
	private void appendRangeListToList(ArrayList<LoggingRange> list,
			ArrayList<LoggingRange> appendList)
	{
		for (LoggingRange curAppendRange:appendList)
		{
			appendRangeToList(list, curAppendRange);
		}
	}

}
