/*
 * Keeps backup log events in one append-only log per backup phase, alongside a file inventory
 * whose items hold, under a backup-info property, the logging ranges for each path. The creating
 * constructor makes a fresh directory with phase0 to phaseN-1 subdirectories; the other
 * constructors open an existing directory, rebuild the phase list from its phase subdirectories
 * and reload the saved checkpoint offsets. Range queries look up the inventory item and build one
 * single-phase iterator per phase, combined into an aggregate iterator. Each append writes to its
 * phase log and, every 10,000 total entries, records each phase's entry count; getEvent uses those
 * checkpoints to merge the phases by timestamp into a 10,000-event read cache. Appenders register
 * with open, and only the last close shuts the inventory and phase logs and writes the
 * checkpoints.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.FileInventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogFileCorruptedError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Represents a set of indelible log files (one for each backup phase) as well as the FileInventory.
 * 
 *
 */
public class IndelibleTreeLogFile implements IndelibleTreeLogFileIF
{
	/**
	 * Name of the serialized checkpoint list that close writes and initReadOnly reads back.
	 */
	public static final String kPhaseOffsetsFileName = "phaseOffsets";
	
	/**
	 * Assigned only by the creating constructor; initReadOnly works on its own parameter of the
	 * same name, so for an opened log this stays null and close writes no offsets file.
	 */
	protected ClientFile	logDir;				// Log directory
	/**
	 * Index equals phase number: in creation order for a new log, in numeric order of the
	 * directory suffix for an opened one.
	 */
	protected IndelibleLogFile	filesForPhases[];	// File for a particular phase
	protected InventoryManager inventoryManager;
	/**
	 * Key under which each inventory item stores its FileBackupInfo, the source of every per-item
	 * and descendant range query below.
	 */
	public static final String	kFileBackupInfoPropertyName = "fileBackupInfo";
	public static final String kInventoryFileName = "fileInventory";
	/**
	 * Serves as both the checkpoint interval for phaseOffsets and the size of one read-cache block
	 * in getEvent.
	 */
	public static final long kPhaseOffsetCheckPointModulo = 10000;
	/**
	 * Sizes rootsForLevels; getMaxRootNumForLevel gives the index, e.g. Level.ERROR (40,000) maps
	 * to 4.
	 */
	public static final int kMaxLevel = 6;	// The levels are in tens of thousands (i.e. Level.INFO=20,000)
											// For speed, put the roots in segments
	protected ArrayList<long[]>	phaseOffsets;	// Only create this every 10,000 entries
	/**
	 * Combined entry count across phases; append uses it to decide when to record a checkpoint.
	 */
	protected long	totalEntries;
	/**
	 * Up to 10,000 merged events, the first of which has global number readCacheFirstEvent.
	 */
	protected ArrayList<LoggingEvent>readCache;
	/**
	 * -1 marks an empty cache; a non-negative entry number never produces a block start of -1, so
	 * the first getEvent call loads.
	 */
	protected long readCacheFirstEvent = -1;
	/**
	 * Indexed by getMaxRootNumForLevel and read by getRootsForLevel.
	 */
	protected BackupItem[][] rootsForLevels = new BackupItem[kMaxLevel][];
	

	
	/**
	 * Creates a new log; entriesPerFile is handed to every phase log, and 1 to 16 phases are
	 * accepted.
	 */
	public IndelibleTreeLogFile(ClientFile inLogDir, int entriesPerFile, int numPhases) throws IOException, LogFileCorruptedError
	{
		if (numPhases > 16)
			throw new IllegalArgumentException("Maximum number of phases supported is 16");
		if (numPhases < 1)
			throw new IllegalArgumentException("Must have at least 1 phase");
		try
		{
			// Refusing an existing directory keeps an earlier log from being mixed into the new
			// one.
			if (inLogDir.exists())
				throw new IllegalArgumentException("File already exists "+inLogDir.getAbsolutePath());
			inLogDir.mkdir();
			// Create the file inventory
			logDir = inLogDir;
			
			// initReadOnly looks for the inventory under the same child name.
			FileInventory inventory = new FileInventory(inLogDir.getFilePath().getChild(kInventoryFileName), false);
			inventory.setUseLog4J(false);
			inventory.open();
			// Registers FileBackupInfo with its serialize and parse handler classes so inventory
			// items can carry it under kFileBackupInfoPropertyName.
			inventory.addPropertyInfo(new PropertyInfo(kFileBackupInfoPropertyName, FileBackupInfo.class, FileBackupInfoSerializeHandler.class, FileBackupInfoParseHandler.class, FileBackupInfoMsgPack.class));
			inventoryManager = new InventoryManager(inventory, Logger.getLogger(getClass()));
			
			filesForPhases = new IndelibleLogFile[numPhases];
			long [] startOffsets = new long[numPhases];
			for (int curPhaseNum = 0; curPhaseNum < filesForPhases.length; curPhaseNum++)
			{
				// Names must be "phase" plus an integer to pass the filter in initReadOnly when
				// the log is reopened.
				File curPhaseLogDir = new File(inLogDir, "phase"+curPhaseNum);		
				filesForPhases[curPhaseNum] = new IndelibleLogFile(curPhaseLogDir, entriesPerFile, false);
				startOffsets[curPhaseNum] = 0;
			}
			phaseOffsets = new ArrayList<long []>();
			// Checkpoint for block 0: every phase starts at offset 0, which getEvent uses for
			// entries 0 to 9,999.
			phaseOffsets.add(startOffsets);
		} catch (CorruptedFileException e)
		{
			// An inventory corruption surfaces as LogFileCorruptedError, the same error the
			// read-only path raises.
			throw new LogFileCorruptedError("FileInventory corrupted for "+inLogDir.getPath());
		}
		totalEntries = 0;
	}
	
	/**
	 * A path that cannot be resolved, or that does not exist, is reported as FileNotFoundException
	 * before initReadOnly runs.
	 */
	public IndelibleTreeLogFile(FilePath logDirPath) throws IOException, LogFileCorruptedError
	{
		ClientFile logDir = SystemInfo.getSystemInfo().getClientFileForPath(logDirPath);
		if (logDir != null && (logDir.exists()) )
			initReadOnly(logDir);
		else
			throw new FileNotFoundException("File does not exist "+logDir);
	}
	
	public IndelibleTreeLogFile(File logDirFile) throws IOException, LogFileCorruptedError
	{
		ClientFile logDir = SystemInfo.getSystemInfo().getClientFileForFile(logDirFile);
		if (logDir != null && (logDir.exists()) )
			initReadOnly(logDir);
		else
			throw new FileNotFoundException("File does not exist "+logDir);
	}
	
	/**
	 * Without a pre-check, a missing directory reaches initReadOnly and raises
	 * IllegalArgumentException.
	 */
	public IndelibleTreeLogFile(ClientFile logDir) throws IOException, LogFileCorruptedError
	{
		initReadOnly(logDir);
	}

	/**
	 * Opens an existing log for reading: inventory first, then the phase logs in numeric order,
	 * then the checkpoints, falling back to zero checkpoints when none could be loaded.
	 */
	private void initReadOnly(ClientFile logDir) throws IOException,
			LogFileCorruptedError, FileNotFoundException
	{
		// Open a read-only copy of the log for reading / inspection
		if (!logDir.exists())
			throw new IllegalArgumentException("File does not exist "+logDir);
		if (!logDir.isDirectory())
			throw new IllegalArgumentException(logDir+" is not an indelible tree log file (not a directory)");
		// Get inventory
		FileInventory inventory = null;
		try
		{
			inventory = new FileInventory(logDir.getFilePath().getChild(kInventoryFileName), false);
			inventory.open();
		} catch (CorruptedFileException e1)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
			throw new LogFileCorruptedError("Inventory corupted");
		}
		inventoryManager = new InventoryManager(inventory, Logger.getLogger(getClass()));
		
		// Get the files in the log for each phase

		ClientFile [] logFiles = logDir.listClientFiles(new FilenameFilter()
		{
			
			@Override
			public boolean accept(File dir, String name)
			{
				// Accepts "phase3" but rejects "phaseX" and a bare "phase", whose empty suffix
				// makes parseInt throw.
				if (name.startsWith("phase"))
				{
					try
					{
						Integer.parseInt(name.substring("phase".length()));
						return true;
					} catch (NumberFormatException e)
					{
					}
				}
				return false;
			}
		});
		if (logFiles.length < 1)
			throw new LogFileCorruptedError("No log files for phases found");
		// Numeric order puts phase10 after phase2, which a plain name sort would not.
		Arrays.sort(logFiles, new Comparator<ClientFile>(){

			@Override
			public int compare(ClientFile o1, ClientFile o2)
			{
				int o1Num = Integer.parseInt(o1.getName().substring("phase".length()));
				int o2Num = Integer.parseInt(o2.getName().substring("phase".length()));
				return o1Num - o2Num;
			}
		});
		// Phase numbers become positions in the sorted list, so directories phase0 and phase2
		// would open as phases 0 and 1.
		filesForPhases = new IndelibleLogFile[logFiles.length];
		totalEntries = 0;
		for (int curPhaseNum = 0; curPhaseNum < logFiles.length; curPhaseNum++)
		{
			filesForPhases[curPhaseNum] = new IndelibleLogFile(logFiles[curPhaseNum]);
			// Sums every phase's count so the fallback below knows how many checkpoint blocks to
			// create.
			totalEntries += filesForPhases[curPhaseNum].getTotalEntries();
		}
		
		ClientFile phaseOffsetsFile = logDir.getChild(kPhaseOffsetsFileName);
		// Any failure while reading is only logged; phaseOffsets then stays null and the fallback
		// below applies.
		if (phaseOffsetsFile.exists())
		{
			FileInputStream readPhaseOffsetFileStream = new FileInputStream(phaseOffsetsFile);

			try
			{
				ObjectInputStream readPhaseOffsetInputStream = new ObjectInputStream(readPhaseOffsetFileStream);
				phaseOffsets = (ArrayList) readPhaseOffsetInputStream.readObject();
			}
			catch (Throwable t)
			{	// Something went wrong reading the offsets file - just fall back to the entire set
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), t);
			}			
			finally
			{
				readPhaseOffsetFileStream.close();
			}
		}
		// Fallback: one all-zero checkpoint per 10,000 entries; e.g. 25,000 entries give three
		// elements (blocks 0, 10,000, 20,000), and zero entries give an empty list.
		if (phaseOffsets == null)
		{
			long [] zeroPhaseOffsets = new long[filesForPhases.length];
			for (int phaseNum = 0; phaseNum < zeroPhaseOffsets.length; phaseNum++)
				zeroPhaseOffsets[phaseNum] = 0;
			phaseOffsets = new ArrayList<long []>();
			for (int entryNum = 0; entryNum < totalEntries; entryNum += kPhaseOffsetCheckPointModulo)
			{
				
				// The same zero array is added for every block; it is only read, never changed.
				phaseOffsets.add(zeroPhaseOffsets);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getLoggingRangesForFile(TreeLogFileItem item) throws IOException
	{
		return getLoggingRangesForFile(item.getItemPath());
	}
	
	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getLoggingRangesForFile(FilePath file) throws IOException
	{
		// Set up the iterators
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, file, false, false, false, null);
		// An unknown path gives an empty iterator for phase 0 at Level.ALL rather than an
		// aggregate over all phases.
		if (retrieveItem == null)
			return new SinglePhaseLoggingRangeIterator(this, new ArrayList<LoggingRange>(), 0, Level.ALL);
		return getLoggingRangesForItem(retrieveItem);
	}
	

	/**
	 * Level.ALL passes every event's level through to each phase iterator.
	 */
	private LoggingRangeIterator getLoggingRangesForItem(BackupItem retrieveItem)
			throws IOException
	{
		return getLoggingRangesForItem(retrieveItem, Level.ALL);
	}

	public LoggingRangeIterator getLoggingRangesForItem(TreeLogFileItem item, Level level) throws IOException
	{
		return getLoggingRangesForItem(item.getItemPath(), level);
	}

	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getLoggingRangesForItem(FilePath retrievePath,
			Level level) throws IOException
	{
		// Set up the iterators
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, retrievePath, false, false, false, null);
		// A null item is passed on; getLoggingRangesForItemAndPhase turns it into empty per-phase
		// iterators.
		return getLoggingRangesForItem(retrieveItem, level);
	}

	private LoggingRangeIterator getLoggingRangesForItem(
			BackupItem retrieveItem, Level level) throws IOException
	{
		// One iterator per phase, merged by AggregateLoggingRangeIterator into a single sequence.
		LoggingRangeIterator[] iterators = new LoggingRangeIterator[filesForPhases.length];
		for (int curPhaseNum = 0; curPhaseNum < iterators.length; curPhaseNum++)
		{
			iterators[curPhaseNum] = getLoggingRangesForItemAndPhase(retrieveItem, curPhaseNum, level);
		}
		return new AggregateLoggingRangeIterator(iterators);
	}
	
	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getDescendentRangesForItem(TreeLogFileItem item) throws IOException
	{
		return getDescendentRangesForItem(item.getItemPath());
	}
	
	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getDescendentRangesForItem(FilePath file) throws IOException
	{
		// Set up the iterators
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, file, false, false, false, null);
		return getDescendentRangesForItem(retrieveItem);
	}
	
	@SuppressWarnings("unchecked")
	private LoggingRangeIterator getDescendentRangesForItem(BackupItem retrieveItem) throws IOException
	{
		return getDescendentRangesForItem(retrieveItem, Level.ALL);
	}
	
	public LoggingRangeIterator getDescendentRangesForItem(TreeLogFileItem retrieveItem, Level level) throws IOException
	{
		return getDescendentRangesForItem(retrieveItem.getItemPath(), level);
	}
	
	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getDescendentRangesForItem(
			FilePath retrievePath, Level level) throws IOException
	{
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, retrievePath, false, false, false, null);
		// As with direct ranges, a missing item yields an aggregate of empty phase iterators.
		return getDescendentRangesForItem(retrieveItem, level);
	}

	private LoggingRangeIterator getDescendentRangesForItem(
			BackupItem retrieveItem, Level level) throws IOException
	{
		// Same per-phase structure as direct ranges, but built from the item's descendant ranges.
		LoggingRangeIterator[] iterators = new LoggingRangeIterator[filesForPhases.length];	
		for (int curPhaseNum = 0; curPhaseNum < iterators.length; curPhaseNum++)
		{
			iterators[curPhaseNum] = getDescendentRangesForItemAndPhase(retrieveItem, curPhaseNum, level);

		}
		return new AggregateLoggingRangeIterator(iterators);
	}

	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getLoggingRangesForFileAndPhase(TreeLogFileItem file,
																	int phase, Level level) throws IOException
	{
		return getLoggingRangesForFileAndPhase(file.getItemPath(), phase, level);
	}
	
	@SuppressWarnings("unchecked")
	public LoggingRangeIterator getLoggingRangesForFileAndPhase(FilePath file,
																	int phase, Level level) throws IOException
	{
		// Set up the iterators
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, file, false, false, false, null);
		
		LoggingRangeIterator returnIterator;
		// Without an item, an empty iterator for the requested phase and level is returned.
		if (retrieveItem != null)
			returnIterator = getLoggingRangesForItemAndPhase(retrieveItem, phase, level);
		else
			returnIterator = new SinglePhaseLoggingRangeIterator(this, new ArrayList<LoggingRange>(), phase, level);
		return returnIterator;
	}

	private LoggingRangeIterator getLoggingRangesForItemAndPhase(
			BackupItem retrieveItem, int phase, Level level) throws IOException
	{
		// A null item, or an item without the backup-info property, both lead to an empty range
		// list.
		FileBackupInfo retrieveInfo = retrieveItem != null ? (FileBackupInfo) retrieveItem.getProperty(kFileBackupInfoPropertyName) : null;

		SinglePhaseLoggingRangeIterator returnIterator;
		if (retrieveInfo != null)
			returnIterator = new SinglePhaseLoggingRangeIterator(this, retrieveInfo.getLoggingRanges(phase, level), 
					phase, level);
		else
			returnIterator = new SinglePhaseLoggingRangeIterator(this, new ArrayList<LoggingRange>(), phase, level);
		return returnIterator;
	}
	
	@SuppressWarnings("unchecked")
	public SinglePhaseLoggingRangeIterator getDescendentRangesForFileAndPhase(TreeLogFileItem file,
																int phase, Level level) throws IOException
	{
		return getDescendentRangesForFileAndPhase(file.getItemPath(), phase, level);
	}
	
	@SuppressWarnings("unchecked")
	public SinglePhaseLoggingRangeIterator getDescendentRangesForFileAndPhase(FilePath file,
																	int phase, Level level) throws IOException
	{
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, file, false, false, false, null);
		SinglePhaseLoggingRangeIterator returnIterator;
		if (retrieveItem != null)
			returnIterator = getDescendentRangesForItemAndPhase(retrieveItem, phase, level);
		else
			returnIterator = new SinglePhaseLoggingRangeIterator(this, new ArrayList<LoggingRange>(), phase, level);
		return returnIterator;
	}

	private SinglePhaseLoggingRangeIterator getDescendentRangesForItemAndPhase(
			BackupItem retrieveItem, int phase, Level level) throws IOException
	{
		FileBackupInfo retrieveInfo = retrieveItem != null ? (FileBackupInfo) retrieveItem.getProperty(kFileBackupInfoPropertyName) : null;
		ArrayList<LoggingRange> descendentRanges = null;
		// Descendant ranges can be missing even when the info exists; both cases give an empty
		// iterator.
		if (retrieveInfo != null)
			descendentRanges = retrieveInfo.getDescendantRanges(phase, level);
		SinglePhaseLoggingRangeIterator returnIterator;
		if (descendentRanges != null)
			returnIterator = new SinglePhaseLoggingRangeIterator(this, descendentRanges, phase, level);
		else
			returnIterator = new SinglePhaseLoggingRangeIterator(this, new ArrayList<LoggingRange>(), phase, level);
		return returnIterator;
	}

	/**
	 * Unlike getExistingBackupItemForPath, passes true as the first lookup flag and the caller's
	 * isDirectory as the second.
	 */
	protected BackupItem createBackupItemForPath(FilePath curWorkingFilePath, boolean isDirectory) throws IOException
	{
		BackupItem fileItem = inventoryManager.getItemByPath(0, curWorkingFilePath, 
				true, isDirectory, false, null);
		
		return fileItem;
	}
	public TreeLogFileItem getChild(TreeLogFileItem parent, String childName) throws IOException
	{
		FilePath getPath = parent.getItemPath().getChild(childName);
		return getLogFileItemForPath(getPath);
	}
	public TreeLogFileItem getLogFileItemForPath(FilePath getPath) throws IOException
	{
		// Uses getBackupItemForPath, which sets both lookup flags to true.
		return new TreeLogFileItem(getPath, getBackupItemForPath(getPath));
	}
	
	protected BackupItem getBackupItemForPath(FilePath getPath) throws IOException
	{
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, getPath, true, true, false, null);
		return retrieveItem;
	}

	protected BackupItem getExistingBackupItemForPath(FilePath getPath) throws IOException
	{
		BackupItem retrieveItem = inventoryManager.getItemByPath(0, getPath, 
				false, false, false, null);
		return retrieveItem;
	}
	
	/**
	 * Inventory root 0 is presented under path "/"; null when the inventory has no root.
	 */
	public TreeLogFileItem getRoot() throws IOException
	{
		BackupItem root = inventoryManager.getRoot(0);
		if (root != null)
			return new TreeLogFileItem(FilePath.getFilePath("/"), root);
		return null;
	}
	
	/**
	 * Levels at or below DEBUG map to 0; others are integer-divided by 10,000, e.g. INFO (20,000)
	 * gives 2 and WARN (30,000) gives 3.
	 */
	public static int getMaxRootNumForLevel(Level level)
	{
		int significant;
		if (Level.DEBUG.isGreaterOrEqual(level))
			significant = 0;
		else
			significant = level.toInt() / 10000;	// Throws out the last four decimal places
		return significant;
	}
	
	/**
	 * The result has one slot per stored root for the level's index.
	 */
	public TreeLogFileItem[] getRootsForLevel(Level level)
	{
		int maxRoot = getMaxRootNumForLevel(level);
		BackupItem[] ourRoots = rootsForLevels[maxRoot];
		TreeLogFileItem[] returnRoots = new TreeLogFileItem[ourRoots.length];
		// TODO - fill in the roots
		return returnRoots;
	}
	
	/**
	 * Every open adds an entry and every close removes one; resources stay open while any remain.
	 */
	protected ArrayList<IndelibleTreeLogAppender>appenders = new ArrayList<IndelibleTreeLogAppender>();
	public void close(IndelibleTreeLogAppender closer)
	{
		// ArrayList.remove drops one occurrence, so an appender opened twice must close twice.
		appenders.remove(closer);
		if (appenders.size() != 0)
			return;
		try
		{
			// Order: inventory, then each phase log, then the checkpoint file; afterwards
			// inventoryManager and filesForPhases are null.
			inventoryManager.close();
			inventoryManager = null;
			// TODO - close rootsForLevel directories
			for (int curPhaseNum = 0; curPhaseNum < filesForPhases.length; curPhaseNum++)
			{
				filesForPhases[curPhaseNum].close();
			}
			filesForPhases = null;
			// Writing the checkpoints lets a later read-only open skip the zero-offset fallback.
			if (logDir != null)
			{
				ObjectOutputStream writePhasesOffsetOutputStream = new ObjectOutputStream(new FileOutputStream(logDir.getChild(kPhaseOffsetsFileName)));
				writePhasesOffsetOutputStream.writeObject(phaseOffsets);
				writePhasesOffsetOutputStream.close();
			}
		} catch (IOException e)
		{
			// An IOException is logged, not rethrown, and the steps after the failing one are
			// skipped.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}

	public InventoryManager getInventoryManager()
	{
		return inventoryManager;
	}
	
	/**
	 * Synchronized so that the counter and checkpoint list stay consistent when several appenders
	 * write; returns the entry's index within its phase.
	 */
	protected synchronized long append(LoggingEvent appendEvent, int phase)
	{
		long nextAppendedEntryNum = filesForPhases[phase].appendReturnEntryIndex(appendEvent);
		totalEntries++;
		// Checked after the increment: after the 10,000th append, element 1 records each phase's
		// count, which is where global entry 10,000 begins.
		if (totalEntries % kPhaseOffsetCheckPointModulo == 0)
		{
			// At intervals (kPhaseOffsetCheckPointModulo),  we store the phase offsets so we don't have to start as the first entry every time
			long [] curPhaseOffsets = new long[filesForPhases.length];
			for (int curPhaseNum = 0; curPhaseNum < filesForPhases.length; curPhaseNum++)
			{
				curPhaseOffsets[curPhaseNum] = filesForPhases[curPhaseNum].getTotalEntries();
			}
			phaseOffsets.add(curPhaseOffsets);
		}
		return nextAppendedEntryNum;
	}
	
	public long getNextMsgNum(int phase)
	{
		// The phase's current entry count, used as the number for its next message.
		return filesForPhases[phase].getTotalEntries();
	}

	@Override
	public int getTotalEntries()
	{
		// Recomputed from the phase files rather than the totalEntries field.
		int totalEntries = 0;
		for (IndelibleLogFile curFile:filesForPhases)
		{
			totalEntries += curFile.getTotalEntries();
		}
		return totalEntries;
	}
	
	/**
	 * Merge cursor for one phase in getEvent: its file, the event at startOffset and that offset.
	 */
	class EventPhaseInfo
	{
		IndelibleLogFile phaseFile;
		LoggingEvent event;
		long startOffset;
	}

	/**
	 * Global entries are all phases merged by timestamp; e.g. entry 23,456 gives cacheOffset
	 * 3,456, block start 20,000 and checkpoint index 2.
	 */
	public LoggingEvent getEvent(long curEntryNum) throws IOException, LogFileCorruptedError
	{
		// Cache events so that we can (potentially) return the next set of events really fast
		long cacheOffset = (curEntryNum % kPhaseOffsetCheckPointModulo);
		long neededCacheStart = curEntryNum - cacheOffset;
		if (readCache == null || readCacheFirstEvent != neededCacheStart)
		{
			// Load in events around the offset
			int startIndex = (int)(curEntryNum / kPhaseOffsetCheckPointModulo);
			long [] phaseIndices = phaseOffsets.get(startIndex);
			// With real checkpoints this is 0; with fallback zero checkpoints it equals the block
			// start, e.g. 20,000 merged events read and discarded.
			long skipEntries = neededCacheStart;
			for (int curPhaseNum = 0; curPhaseNum < phaseIndices.length; curPhaseNum++)
				skipEntries -= phaseIndices[curPhaseNum];
			ArrayList<EventPhaseInfo> retrieveStack = new ArrayList<IndelibleTreeLogFile.EventPhaseInfo>();
			// Seeds one cursor per phase at its checkpoint offset, kept sorted by timestamp;
			// phases without an event there are left out, and on equal timestamps the lower phase
			// stays first.
			for (int curPhaseNum = 0; curPhaseNum < phaseIndices.length; curPhaseNum++)
			{
				long curPhaseIndex = phaseIndices[curPhaseNum];
				
				LoggingEvent curEvent = filesForPhases[curPhaseNum].getEvent(curPhaseIndex);
				if (curEvent != null)
				{
					EventPhaseInfo curInfo = new EventPhaseInfo();
					curInfo.phaseFile = filesForPhases[curPhaseNum];
					curInfo.event = curEvent;
					curInfo.startOffset = curPhaseIndex;
					int insertOffset = 0;
					while (insertOffset < retrieveStack.size() && 
							retrieveStack.get(insertOffset).event.timeStamp <= curEvent.timeStamp)
						insertOffset++;
					retrieveStack.add(insertOffset, curInfo);
				}
			}
			
			if (readCache != null)
				readCache.clear();
			else
				readCache = new ArrayList<LoggingEvent>();
			readCacheFirstEvent = neededCacheStart;

			// Runs until every phase is exhausted or a full block of 10,000 is cached.
			while (retrieveStack.size() > 0 && readCache.size() < kPhaseOffsetCheckPointModulo)
			{
				EventPhaseInfo curPhaseInfo = retrieveStack.get(0);		// Get the earliest TS
				retrieveStack.remove(0);
				// Earliest head among the other phases; Long.MAX_VALUE when this phase is alone,
				// so it runs to its end.
				long nextTimestamp = Long.MAX_VALUE;
				if (retrieveStack.size() > 0)
				{
					nextTimestamp = retrieveStack.get(0).event.timeStamp;
				}
				long nextOffset = curPhaseInfo.startOffset;
				do
				{
					LoggingEvent curEvent = curPhaseInfo.phaseFile.getEvent(nextOffset);
					// Stays in the current phase until its next event is later than the earliest
					// head of the other phases, or the phase ends. It then moves to that other
					// phase from its saved offset, and the current phase is kept with its own.
					if (curEvent == null || curEvent.timeStamp > nextTimestamp)
					{
						// The event came after the time stamp of the next event, shift to the next event
						if (retrieveStack.size() > 0)
						{
							// A cursor with an event left is re-inserted in timestamp order at its
							// current offset; an exhausted phase is dropped.
							if (curEvent != null)
							{
								curPhaseInfo.event = curEvent;
								curPhaseInfo.startOffset = nextOffset;
								int insertOffset = 0;
								while (insertOffset < retrieveStack.size() && 
										retrieveStack.get(insertOffset).event.timeStamp <= curEvent.timeStamp)
									insertOffset++;
								retrieveStack.add(insertOffset, curPhaseInfo);
							}
							curPhaseInfo = retrieveStack.get(0);
							retrieveStack.remove(0);
							nextOffset = curPhaseInfo.startOffset;
							curEvent = curPhaseInfo.phaseFile.getEvent(nextOffset);
							nextTimestamp = Long.MAX_VALUE;
							if (retrieveStack.size() > 0)
							{
								nextTimestamp = retrieveStack.get(0).event.timeStamp;
							}
						}
						else
							break;

					}
					// Skipping happens in merged order, so the discarded events are exactly those
					// before the block start.
					if (skipEntries > 0)
						skipEntries--;
					else
						readCache.add(curEvent);
					nextOffset++;
				}while(curPhaseInfo != null && readCache.size() < kPhaseOffsetCheckPointModulo);

			}
		}
		// Null when the block holds fewer events than the requested offset, e.g. a number past the
		// end of the log.
		if (cacheOffset >= readCache.size())
			return null;
		return readCache.get((int) cacheOffset);
	}
	
	/**
	 * Reads directly from one phase log by its own index, bypassing the merge and the cache.
	 */
	public LoggingEvent getEvent(long eventNum, int phase) throws IOException, LogFileCorruptedError
	{
		return filesForPhases[phase].getEvent(eventNum);
	}

	public ClientFile getLogDir()
	{
		return logDir;
	}

	public void open(IndelibleTreeLogAppender opener)
	{
		appenders.add(opener);
	}

	@Override
	public LoggingRangeIterator getLoggingRangesForPhase(int phase)
	{
		return getLoggingRangesForPhase(phase, Level.ALL);
	}
	
	/**
	 * A single range beginning at 0 and bounded by the phase's current entry count, filtered by
	 * level in the iterator.
	 */
	@Override
	public LoggingRangeIterator getLoggingRangesForPhase(int phase,	Level level)
	{
		int maxEventNum = filesForPhases[phase].getTotalEntries();
		LoggingRange allForPhase = new LoggingRange(0, maxEventNum);
		ArrayList<LoggingRange> ranges = new ArrayList<LoggingRange>();
		ranges.add(allForPhase);
		SinglePhaseLoggingRangeIterator returnIterator = new SinglePhaseLoggingRangeIterator(this, ranges, phase, level);
		return returnIterator;
	}

	@Override
	public LoggingRangeIterator getCompleteLoggingRange()
	{
		return getCompleteLoggingRange(Level.ALL);
	}
	
	@Override
	public LoggingRangeIterator getCompleteLoggingRange(Level level)
	{
		// Same whole-phase range as getLoggingRangesForPhase, built for every phase and
		// aggregated.
		LoggingRangeIterator[] iterators = new LoggingRangeIterator[filesForPhases.length];
		for (int curPhaseNum = 0; curPhaseNum < iterators.length; curPhaseNum++)
		{
			int maxEventNum = filesForPhases[curPhaseNum].getTotalEntries();
			LoggingRange allForPhase = new LoggingRange(0, maxEventNum);
			ArrayList<LoggingRange> ranges = new ArrayList<LoggingRange>();
			ranges.add(allForPhase);
			iterators[curPhaseNum] = new SinglePhaseLoggingRangeIterator(this, ranges, curPhaseNum, level);
		}
		return new AggregateLoggingRangeIterator(iterators);
	}
	
	public FilePath getLogDirPath()
	{
		// Null for logs opened read-only, since they leave logDir unset.
		if (logDir != null)
			return logDir.getFilePath();
		return null;
	}
}
