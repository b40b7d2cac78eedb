/*
 * Walks two directory trees side by side and stores a comparison verdict for each relative path in
 * an inventory. scan compares the two roots, then recurseDirectory lists both sides of each
 * directory, splits the sorted names into common and one-sided sets, compares common non-directory
 * pairs, records one-sided entries (whole one-sided subtrees through
 * addSingleSideDirectoryTreeToResults), and finally recurses into common directories. compareFiles
 * picks the ChangeStatus from file type, metadata, length, fork names and, optionally, bytes. The
 * fields curChildInfo and processingDir are shared state: preprocessDirectory,
 * postprocessDirectory and returnToDirectory must bracket each recursion so each directory's
 * child-status summary is saved in the inventory and folded into its parent's.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.executor.CompareResult.ChangeStatus;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.client.operationqueue.QueueFullException;
import com.qualatia.indelible.server.CompareProgressIndicator;
import com.qualatia.util.BitMask;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.FSTraverser;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.ForkInputStream;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Compares two arbitrary directory trees and records the changes
 * in an InventoryManager.
 */
public class TreeCompareScanner extends FSTraverser
{
	/**
	 * Property key under which each inventory item stores its CompareResult; addFileComparison
	 * writes it.
	 */
	public static final String kComparisonResultsPropertyName = "comparisonResult";
	/**
	 * Property key for the per-directory TreeCompareChildInfo summary; the constructor registers
	 * it with integer serialize and parse handlers.
	 */
	public static final String kChildInfoPropertyName = "childInfo";
	public static final String kPrimaryMetaDataPropertyName = "primaryMetaData";
	public static final String kSecondaryMetaDataPropertyName = "secondaryMetaData";

	/**
	 * Roots of the two trees; every common path is computed relative to primary's path, so both
	 * sides of a pair are recorded under the same relative key.
	 */
	private FileLike primary;
	private FileLike secondary;
	/**
	 * When true, compareFiles reads and compares fork contents after sizes and fork names match;
	 * when false, equal fork lengths are taken as equal data.
	 */
	private boolean compareData;
	private InventoryManager compareResultsInventoryManager;
	/**
	 * Attribute set handed to ClientFileMetaData.compare to decide whether a pair gets
	 * kMetaDataChange.
	 */
	private BitMask<ClientFileMetaDataCompareAttr> compareAttrs;
	
	/**
	 * Blocks the inherited single-file entry point: a comparison needs both sides, so all file
	 * handling goes through the four-argument handleFile, and reaching this overload throws
	 * InternalError.
	 */
	@Override
	public void handleFile(FileLike curFile, PauserControlleeIF pauser)
			throws AbortedException, IOException {
		throw new InternalError("Can't call handleFile(FileLike, PauseAbort on TreeCompareScanner");
	}

	/**
	 * Summary of child statuses for the directory in processingDir; addFileComparison adds to it,
	 * and the pre/post/return methods save it on and reload it from the item for processingDir,
	 * keeping the two paired.
	 */
	private TreeCompareChildInfo curChildInfo = null;
	private FilePath processingDir = null;
	private CompareProgressIndicator progress;
	/**
	 * Running counters passed to the progress indicator; handleFile, recurseDirectory and
	 * addSingleSideDirectoryTreeToResults each increment them.
	 */
	private long filesScanned, filesDifferent;
	/**
	 * User handed to ClientFile.isMountPoint on Windows when deciding whether a directory is a
	 * mount point to skip.
	 */
	protected User backupSetOwner;
	static final int kNoAction = 0;
	static final int kCopyAction = 1;
	static final int kDeleteAction = 2;
	static final int kConflictAction = 3;
	public void setBackupSetOwner(User inBackupSetOwner)
	{
		backupSetOwner = inBackupSetOwner;
	}

	public User getBackupSetOwner()
	{
		return backupSetOwner;
	}

	/**
	 * Constructs a TreeCompareScanner to compare the two specified trees
	 * @param primary the primary tree to be compared
	 * @param secondary the secondary tree to be compared
	 * @param inventoryManager the inventory that will store all of the results
	 * @param progress the progress indicator that will keep track of how far the compare has proceeded.
	 */
	public TreeCompareScanner(FileLike primary, FileLike secondary, InventoryManager inventoryManager, BitMask<ClientFileMetaDataCompareAttr> compareAttrs, boolean compareData,	Logger logger, CompareProgressIndicator progress)
	{
		super (logger);
		this.primary = primary;
		this.secondary = secondary;
		this.compareResultsInventoryManager = inventoryManager;
		filesScanned = filesDifferent = 0;
		try
		{
			// Registers the childInfo property before any scanning so TreeCompareChildInfo values
			// can be stored on items; an IOException is only logged and construction continues.
			compareResultsInventoryManager.getInventory().addPropertyInfo(new PropertyInfo(kChildInfoPropertyName, TreeCompareChildInfo.class, IntegerSerializeHandler.class, IntegerParseHandler.class, null));
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		this.compareAttrs = compareAttrs;
		this.compareData = compareData;
		this.progress = progress;
	}

	/**
	 * Compares the specified primary and secondary specified in the constructor
	 * @param inWaitForQueueReady - not used by this scanner
	 * @param pauseAbort - PauseAbort object used to cause the compare to pause and / or abort
	 */
	public void scan(boolean inWaitForQueueReady, PauseAbort pauseAbort) throws AbortedException, IOException
	{
		// Both roots are required; a null side fails immediately rather than being treated as a
		// one-sided tree.
		if (primary == null || secondary == null)
			throw new RuntimeException("primary or secondary not set");
		pauseAbort.checkPauseAndAbort();
		// Converts the inherited rule lists into the rule arrays at the start of each scan; a null
		// list leaves the matching array as it was.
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
		curChildInfo = new TreeCompareChildInfo();
		
		// The primary root's path relative to itself serves as the common path of both roots;
		// every recorded path extends it.
		FilePath commonPath = primary.getFilePath().getPathRelativeTo(primary.getFilePath());
		try
		{
			// The roots are compared and recorded first; a UserNotFoundException here ends the
			// whole scan as an AbortedException, while below the root it is only logged.
			handleFile(commonPath, primary, secondary, pauseAbort);
		} catch (UserNotFoundException e)
		{
			throw new AbortedException("User Not Found Exception");
		}
		pauseAbort.checkPauseAndAbort();
		// Setting processingDir to the root before preprocessDirectory makes it save the info
		// created above, which already holds the root's own status, onto the root item and then
		// reload it, so the root's summary continues from there.
		if (primary.isDirectory() || secondary.isDirectory())
		{
			processingDir = commonPath;
			preprocessDirectory(commonPath, pauseAbort);
			recurseDirectory(primary, secondary, 0, pauseAbort);
			postprocessDirectory(commonPath, pauseAbort);
		}
		// Completion is reported with the root path only after the whole walk has returned.
		if (progress != null)
			progress.compareCompleted(commonPath);
	}
	
	/**
	 * Compares the contents of one directory pair and recurses into subdirectories present on both
	 * sides. Common files are handled first, then names on one side only, then common directories,
	 * each in sorted name order. A side whose listing is null (for example a missing directory) is
	 * treated as empty, so all the other side's names become one-sided. Errors on a single entry
	 * are logged and that entry skipped, while AbortedException from the pauser propagates and
	 * stops the walk.
	 */
	void recurseDirectory(FileLike recursePrimary, FileLike recurseSecondary, int level, PauseAbort pauser) throws AbortedException, IOException
	{
		long primaryLastModTime = 0;
		long secondaryLastModTime = 0;
		String[] primaryNames = null;
		String[] secondaryNames = null;
		
		pauser.checkPauseAndAbort();
		
		FilePath commonPath = recursePrimary.getFilePath().getPathRelativeTo(primary.getFilePath());
		SynchronizationScannerDirProcessingInfo curInfo = new SynchronizationScannerDirProcessingInfo();
		
		if (recursePrimary != null)
			primaryNames = recursePrimary.list();
		if (primaryNames != null)
		{
			primaryLastModTime = recursePrimary.lastModified();
			// Sorting is required by extractCommonAndUniqueNames, which merges the two name lists
			// in a single pass.
			Arrays.sort(primaryNames);
		}
		else
			primaryNames = new String[0];
		if (recurseSecondary != null)
			secondaryNames = recurseSecondary.list();
		if (secondaryNames != null)
		{
			secondaryLastModTime = recurseSecondary.lastModified();
			Arrays.sort(secondaryNames);
		}
		else
			secondaryNames = new String[0];

		// Extract the names that are common to both directories, the names that are in only one directory, and the names that are only in the other directory
		ArrayList<String> commonFiles = new ArrayList<String>();
		ArrayList<String> primaryOnly = new ArrayList<String>();
		ArrayList<String> secondaryOnly = new ArrayList<String>();

		extractCommonAndUniqueNames(primaryNames, secondaryNames, commonFiles, primaryOnly, secondaryOnly);
		curInfo.setCommon(commonFiles);


		curInfo.setPrimaryOnly(primaryOnly);
		curInfo.setSecondaryOnly(secondaryOnly);
		curInfo.setPrimaryLastModTime(primaryLastModTime);
		curInfo.setSecondaryLastModTime(secondaryLastModTime);

		// Handle all of the files that are common
		Iterator<String> commonIterator = commonFiles.iterator();
		while(commonIterator.hasNext())
		{
			String curChildName = commonIterator.next();
			try
			{
				// Both children are fetched by name; the name is in commonFiles only because it
				// appeared in both listings.
				FileLike curPrimaryFile = recursePrimary.getChild(curChildName);
				FileLike curSecondaryFile = recurseSecondary.getChild(curChildName);
				// A pair where the primary side is a directory is left to the directory loop below.
				if (!curPrimaryFile.isDirectory())	// Directories get special handling farther down
				{

					CompareResult comparisonResult = compareFiles(commonPath.getChild(curChildName), curPrimaryFile, curSecondaryFile, pauser);
					
					addFileComparison(commonPath.getChild(curChildName), false, comparisonResult);
					filesScanned++;
					if (comparisonResult.getChangeStatus() != CompareResult.ChangeStatus.kNoChange)
						filesDifferent++;
					if (progress != null)
						progress.fileCompareCompleted(commonPath.getChild(curChildName), filesScanned, filesDifferent);
				}
			} catch (IOException e)
			{
				// A pair that cannot be read is logged and skipped; no result is recorded for it
				// and the loop moves to the next name.
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			catch (UserNotFoundException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception User Not Found"), e);
			} 
		}

		// handle files that are only in the primary dir
		handleNameList(commonPath, recursePrimary, true, primaryOnly, pauser);

		// handle files that are only in the secondary dir
		handleNameList(commonPath, recurseSecondary, false, secondaryOnly, pauser);

		// Handle all of the common directories and recurse
		commonIterator = commonFiles.iterator();
		while(commonIterator.hasNext())
		{
			String curChildName = commonIterator.next();
			FileLike curPrimaryFile;
			try
			{
				curPrimaryFile = recursePrimary.getChild(curChildName);
			} catch (IOException e1)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException"), e1);
				// A child that cannot be opened is dropped from commonFiles and not descended
				// into.
				commonIterator.remove();
				continue;
			}
			boolean isMount = false;
			// On Windows a ClientFile is asked about mount points on behalf of backupSetOwner;
			// elsewhere the plain isMountPoint is used. A mount point on either side is not
			// descended into.
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && curPrimaryFile instanceof ClientFile)
			{
				ClientFile classFile = (ClientFile)curPrimaryFile;
				isMount = classFile.isMountPoint(backupSetOwner);
			}
			else
				isMount = curPrimaryFile.isMountPoint(); 
				// Only existing primary-side directories lead to a recursion; common names whose
				// primary side is not a directory were already compared in the first loop.
				if (curPrimaryFile.exists() && curPrimaryFile.isDirectory() && 
						(!isMount))
				{
					FileLike curSecondaryFile;
					try
					{
						curSecondaryFile = recurseSecondary.getChild(curChildName);
					} catch (IOException e)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException"), e);
						// If the secondary child cannot be opened, the directory is skipped
						// without recursing or recording.
						continue;
					}
				isMount = false;
				if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && curSecondaryFile instanceof ClientFile)
				{
					ClientFile classFile = (ClientFile)curSecondaryFile;
					isMount = classFile.isMountPoint(backupSetOwner);
				}
				else
					isMount = curSecondaryFile.isMountPoint(); 

				if (isMount)
					continue;

				FilePath curChildPath = commonPath.getChild(curChildName);
				// preprocessDirectory saves this directory's summary and makes curChildInfo the
				// child's before recursing, so statuses found below are attributed to the child.
				preprocessDirectory(curChildPath, pauser);
				recurseDirectory(curPrimaryFile, curSecondaryFile, level++, pauser);
				try
				{
					// The directory pair itself is compared only after its subtree has been
					// walked.
					CompareResult comparisonResult = compareFiles(commonPath, curPrimaryFile, curSecondaryFile, pauser);
					addFileComparison(curChildPath, false, comparisonResult);
					filesScanned++;
					if (comparisonResult.getChangeStatus() != CompareResult.ChangeStatus.kNoChange)
						filesDifferent++;
					if (progress != null)
						progress.fileCompareCompleted(commonPath, filesScanned, filesDifferent);
				} catch (IOException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
				catch (UserNotFoundException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception User Not Found"), e);
					// This continue skips postprocessDirectory and returnToDirectory for this
					// child, so processingDir and curChildInfo stay on the child for the names
					// that follow.
					continue;
				}
				// postprocessDirectory stores the child's summary on the child's item, then
				// returnToDirectory switches back to this directory and folds the child's statuses
				// into its summary; the two calls must stay in this order.
				postprocessDirectory(curChildPath, pauser);
				returnToDirectory(commonPath, pauser);
			}
		}
	}

	/**
	 * Records the entries in nameList that exist on only one side of the compare
	 */
	private void handleNameList(FilePath commonPath, FileLike parentDir, boolean isPrimary,
			ArrayList<String> nameList, PauseAbort pauser) throws AbortedException
	{
		// Each name is looked up under parentDir and passed to handleFile with the other side
		// null, so compareFiles yields a one-sided status and handleFile expands a one-sided
		// directory into its whole subtree.
		Iterator<String> nameIterator = nameList.iterator();
		while (nameIterator.hasNext())
		{
			String curChildName = nameIterator.next();
			FileLike curCheckFile;
			try
			{
				curCheckFile = parentDir.getChild(curChildName);
			} catch (IOException e2)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException"), e2);
				continue;
			}
			// Entries that vanished after listing are skipped silently, and entries rejected by
			// shouldHandle are not recorded at all.
			if (curCheckFile.exists())
			{
				try
				{
					if (shouldHandle(curCheckFile))
					{
						if (isPrimary)
							handleFile(commonPath.getChild(curCheckFile.getName()), curCheckFile, null, pauser);
						else
							handleFile(commonPath.getChild(curCheckFile.getName()), null, curCheckFile, pauser);
					}
				} catch (IOException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException"), e);
					continue;
				}
				catch (UserNotFoundException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception User Not Found"), e);
					continue;
				}
			}
		}
	}

	/**
	 * Splits two ascending-sorted name arrays into names in both, names only in primaryNames and
	 * names only in secondaryNames, in one merge pass; the split is only correct for input sorted
	 * in String.compareTo order. The longer array (secondaryNames on a tie) drives the inner skip
	 * loop. Example: primary {a,c,d}, secondary {b,c}: against b, a sorts lower and goes to
	 * primaryOnly, b is unmatched and goes to secondaryOnly; c then matches and goes to
	 * commonFiles; the tail d goes to primaryOnly.
	 */
	static void extractCommonAndUniqueNames(String [] primaryNames, String [] secondaryNames, ArrayList<String> commonFiles, ArrayList<String> primaryOnly, ArrayList<String>secondaryOnly)
	{
		String[] longer;
		ArrayList<String> longerOnly;
		String[] shorter;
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

		while (curShorterNameNum < shorter.length && curLongerNameNum < longer.length)
		{
			// Advances over longer names that sort before the current shorter name; being sorted,
			// the shorter array cannot contain them.
			while (curLongerNameNum < longer.length && longer[curLongerNameNum].compareTo(shorter[curShorterNameNum]) < 0)
			{
				longerOnly.add(longer[curLongerNameNum]);
				curLongerNameNum++;
			}
			if (curLongerNameNum < longer.length && longer[curLongerNameNum].equals(shorter[curShorterNameNum]))	// Both primary/secondary have the file
			{
				commonFiles.add(longer[curLongerNameNum]);
				curLongerNameNum++;
			}
			else	// Shorter has the file - we don't have it
			{
				shorterOnly.add(shorter[curShorterNameNum]);
			}
			curShorterNameNum++;
		}
		// Whatever remains in either array after the merge has no partner on the other side.
		while (curShorterNameNum < shorter.length)
		{
			shorterOnly.add(shorter[curShorterNameNum]);
			curShorterNameNum++;
		}
		while (curLongerNameNum < longer.length)
		{
			longerOnly.add(longer[curLongerNameNum]);
			curLongerNameNum++;
		}
	}
	
	
	/**
	 * Switches the current-directory state to curDirectory: it first stores the outgoing
	 * curChildInfo on the item for processingDir, then loads the summary already stored on
	 * curDirectory's item, or starts an empty one. Loading an existing summary lets a directory
	 * handled more than once keep accumulating. These lookups pass false where addFileComparison
	 * passes true, and a null item means nothing is saved or loaded.
	 */
	public void preprocessDirectory(FilePath curDirectory, PauserControlleeIF pauser) throws AbortedException
	{
		// Save the TreeCompareChildInfo for our current directory.  Create a new TreeCompareChildInfo to process the next directory
		if (curChildInfo != null && processingDir != null)
		{
			try
			{
				BackupItem processingDirItem = compareResultsInventoryManager.getItemByPath(0, processingDir, false, false, false, null);
				if (processingDirItem != null)
				{
					processingDirItem.setProperty(kChildInfoPropertyName, curChildInfo);
				}
				curChildInfo = null;
			} catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			
		}
		processingDir = curDirectory;   // Save the new directory
		try
		{
			BackupItem processingDirItem = compareResultsInventoryManager.getItemByPath(0, processingDir, false, false, false, null);
			if (processingDirItem != null)
			{
				curChildInfo = (TreeCompareChildInfo) processingDirItem.getProperty(kChildInfoPropertyName);
			}
		} catch (IOException e1)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
		}
		if (curChildInfo == null)
			curChildInfo = new TreeCompareChildInfo();   // Create a new TreeCompareChildInfo for this directory

	}
	
	/**
	 * Compares one path where either side may be null, records it as a directory item when either
	 * side is a directory, and updates the counters. A changed entry that is a directory on only
	 * one side has its entire subtree recorded as one-sided. Used for the roots and for one-sided
	 * names; common non-directory pairs go from recurseDirectory to compareFiles directly.
	 */
	public void handleFile(FilePath commonPath, FileLike primaryFile, FileLike secondaryFile, PauseAbort pauser) throws AbortedException, IOException, UserNotFoundException
	{
		filesScanned++;
		CompareResult result = compareFiles(commonPath, primaryFile, secondaryFile, pauser);
		if ((primaryFile != null && primaryFile.isDirectory()) || (secondaryFile != null && secondaryFile.isDirectory()))
		{
			addFileComparison(commonPath, true, result);
		}
		else
		{
			addFileComparison(commonPath, false, result);
		}
		if (result.getChangeStatus() != CompareResult.ChangeStatus.kNoChange)
		{
			// Existence is checked as well as nullness, so a directory whose counterpart object
			// exists but whose file does not is also expanded.
			if (primaryFile != null && primaryFile.isDirectory() && (secondaryFile == null || !secondaryFile.exists()))
			{
				addSingleSideDirectoryTreeToResults(commonPath, primaryFile, true, pauser);
			}
			if (secondaryFile != null && secondaryFile.isDirectory() && (primaryFile == null || !primaryFile.exists()))
			{
				addSingleSideDirectoryTreeToResults(commonPath, secondaryFile, false, pauser);
			}
			filesDifferent++;
		}
		if (progress != null)
			progress.fileCompareCompleted(commonPath, filesScanned, filesDifferent);
	}

	/**
	 * Returns the ChangeStatus for one path plus the metadata read from each side. Checks run from
	 * coarse to fine: type, metadata attributes, length, fork names, fork lengths, then bytes, and
	 * each later check that finds a difference overwrites the status, so kDataChange replaces
	 * kMetaDataChange. Example: same type, differing attributes in compareAttrs, equal lengths and
	 * bytes gives kMetaDataChange; one differing byte makes it kDataChange. When secondaryFile is
	 * null or missing, primaryFile must be non-null because its metadata is read for kPrimaryOnly.
	 */
	private CompareResult compareFiles(FilePath commonPath,
			FileLike primaryFile, FileLike secondaryFile, PauseAbort pauser) throws IOException, AbortedException, UserNotFoundException
	{
		ChangeStatus result = ChangeStatus.kNoChange;
		ClientFileMetaData primaryMD = null, secondaryMD = null;
		
		// When the secondary side is on a remote volume on Windows and no user is being
		// impersonated, the comparison is delegated to windowsCompareFiles.
		if (secondaryFile != null)
		{
			ClientFile secondaryClientFile = SystemInfo.getSystemInfo().getClientFileForPath(secondaryFile.getAbsolutePath());
			boolean isRemote = !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser() && secondaryClientFile.getVolume().isRemote();
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && isRemote)
				return windowsCompareFiles(commonPath, primaryFile, secondaryFile, pauser);
		}
		if (secondaryFile != null && secondaryFile.exists())
		{
			if (primaryFile != null && primaryFile.exists())
			{
				primaryMD = primaryFile.getMetaData();
				secondaryMD = secondaryFile.getMetaData();
				// A type mismatch ends the comparison; no metadata, length or content checks run.
				if (primaryMD.getFileType() != secondaryMD.getFileType())
					result = ChangeStatus.kTypeChange;
				else
				{
					if (!primaryMD.compare(secondaryMD, compareAttrs))
						result = ChangeStatus.kMetaDataChange;
					pauser.checkPauseAndAbort();
					// Only regular files reach the length, fork and content checks; other types
					// stop at the metadata check.
					if (primaryFile.isFile())
					{
						if (primaryMD.getFileLength() != secondaryMD.getFileLength())
							result = ChangeStatus.kDataChange;
						else
						{
							String[] primaryForks = primaryFile.getForkNames();
							String[] secondaryForks = secondaryFile.getForkNames();

							// Fork names are sorted before comparison so the order returned by
							// getForkNames does not matter.
							if (primaryForks.length != secondaryForks.length)
							{
								result = ChangeStatus.kDataChange;
							}
							else
							{
								Arrays.sort(primaryForks);
								Arrays.sort(secondaryForks);
								if (!Arrays.equals(primaryForks, secondaryForks))
								{
									result = ChangeStatus.kDataChange;
								}
								else
								{
									// Progress is given the smaller of the two file lengths as the
									// expected amount for this file.
									if (progress != null)
										progress.setProgressFile(commonPath, Math.min(primaryMD.getFileLength(), secondaryMD.getFileLength()));
									for (String curForkName:primaryForks)
									{

										if (primaryMD.getForkLength(curForkName) != secondaryMD.getForkLength(curForkName))
										{
											result = ChangeStatus.kDataChange;
										}
										else
										{
											if (compareData)
											{
												ForkInputStream primaryInput = new ForkInputStream(primaryFile, curForkName); 
												pauser.checkPauseAndAbort();
												ForkInputStream secondaryInput = new ForkInputStream(secondaryFile,curForkName);
												pauser.checkPauseAndAbort();
												// Each round reads up to 1 MiB from both forks and
												// requires equal read counts and equal buffers; the
												// loop ends at the first mismatch or when the
												// primary read returns -1 with the secondary
												// agreeing. The pauser is polled after every read so
												// a large file can be paused or aborted mid-compare.
												byte [] primaryBuf = new byte[1024*1024], secondaryBuf = new byte[1024*1024];
												try
												{
													int primaryRead;
													do
													{
														// This section compares file contents for a particular fork
														primaryRead = primaryInput.read(primaryBuf);
														pauser.checkPauseAndAbort();
														int secondaryRead = secondaryInput.read(secondaryBuf);
														pauser.checkPauseAndAbort();
														if (primaryRead != secondaryRead || !Arrays.equals(primaryBuf, secondaryBuf))
														{
															result = ChangeStatus.kDataChange;
															break;
														}
													}
													while (primaryRead >= 0);
												}
												finally
												{
													// Both fork streams are closed even when an abort or
													// read error escapes the loop.
													if (primaryInput != null)
														primaryInput.close();
													if (secondaryInput != null)
														secondaryInput.close();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// Secondary exists but primary is null or missing.
				result = ChangeStatus.kSecondaryOnly;
				secondaryMD = secondaryFile.getMetaData();
			}
		}
		else
		{
			// Secondary is null or missing; the primary side is reported alone.
			result = ChangeStatus.kPrimaryOnly;
			primaryMD = primaryFile.getMetaData();
		}
		return new CompareResult(result, primaryMD, secondaryMD);
	}
	
	/**
	 * Same decision rules as compareFiles, but existence is tested on both sides first and
	 * metadata is read only from sides that exist. If neither side exists the result is kNoChange
	 * with no metadata.
	 */
	private CompareResult windowsCompareFiles(FilePath commonPath, FileLike primaryFile, FileLike secondaryFile, PauseAbort pauser) throws IOException, AbortedException, UserNotFoundException
	{
		ChangeStatus result = ChangeStatus.kNoChange;
		ClientFileMetaData primaryMD = null, secondaryMD = null;
		
		boolean getPrimary = false;
		boolean getSecoundary = false;
		
		if (primaryFile != null && primaryFile.exists())
		{
			primaryMD = primaryFile.getMetaData();
			getPrimary = true;
		}
		if (secondaryFile != null && secondaryFile.exists())
		{
			secondaryMD = secondaryFile.getMetaData();
			getSecoundary = true;
		}
		
		if (!getPrimary && !getSecoundary)
		{
			return new CompareResult(result, null, null);
		}
		else if (getPrimary && !getSecoundary)
		{
			result = ChangeStatus.kPrimaryOnly;
			return new CompareResult(result, primaryMD, null);
		}
		else if (!getPrimary && getSecoundary)
		{
			result = ChangeStatus.kSecondaryOnly;
			return new CompareResult(result, null, secondaryMD);
		}
		else
		{

			// From here the checks mirror compareFiles step for step; a change to one comparison
			// rule needs the same change in both methods to keep local and remote results
			// consistent.
			if (primaryMD.getFileType() != secondaryMD.getFileType())
				result = ChangeStatus.kTypeChange;
			else
			{
				if (!primaryMD.compare(secondaryMD, compareAttrs))
					result = ChangeStatus.kMetaDataChange;
				pauser.checkPauseAndAbort();
				if (primaryFile.isFile())
				{
					if (primaryMD.getFileLength() != secondaryMD.getFileLength())
						result = ChangeStatus.kDataChange;
					else
					{
						String[] primaryForks = primaryFile.getForkNames();
						String[] secondaryForks = secondaryFile.getForkNames();

						if (primaryForks.length != secondaryForks.length)
						{
							result = ChangeStatus.kDataChange;
						}
						else
						{
							Arrays.sort(primaryForks);
							Arrays.sort(secondaryForks);
							if (!Arrays.equals(primaryForks, secondaryForks))
							{
								result = ChangeStatus.kDataChange;
							}
							else
							{
								if (progress != null)
									progress.setProgressFile(commonPath, Math.min(primaryMD.getFileLength(), secondaryMD.getFileLength()));
								for (String curForkName:primaryForks)
								{

									if (primaryMD.getForkLength(curForkName) != secondaryMD.getForkLength(curForkName))
									{
										result = ChangeStatus.kDataChange;
									}
									else
									{
										if (compareData)
										{
											ForkInputStream primaryInput = new ForkInputStream(primaryFile, curForkName); 
											pauser.checkPauseAndAbort();
											ForkInputStream secondaryInput = new ForkInputStream(secondaryFile,curForkName);
											pauser.checkPauseAndAbort();
											byte [] primaryBuf = new byte[1024*1024], secondaryBuf = new byte[1024*1024];
											try
											{
												int primaryRead;
												do
												{
													// This section compares file contents for a particular fork
													primaryRead = primaryInput.read(primaryBuf);
													pauser.checkPauseAndAbort();
													int secondaryRead = secondaryInput.read(secondaryBuf);
													pauser.checkPauseAndAbort();
													if (primaryRead != secondaryRead || !Arrays.equals(primaryBuf, secondaryBuf))
													{
														result = ChangeStatus.kDataChange;
														break;
													}
												}
												while (primaryRead >= 0);
											}
											finally
											{
												if (primaryInput != null)
													primaryInput.close();
												if (secondaryInput != null)
													secondaryInput.close();
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return new CompareResult(result, primaryMD, secondaryMD);
		}
	}

	/**
	 * Records curDirectory and everything below it with the one-sided status kPrimaryOnly or
	 * kSecondaryOnly, without consulting the other tree. Non-directory children that pass
	 * shouldHandle are recorded and counted in a first pass; subdirectories are recursed in a
	 * second pass without a shouldHandle check. An unreadable listing throws IOException.
	 */
	private void addSingleSideDirectoryTreeToResults(FilePath commonPath,
			FileLike curDirectory, boolean isPrimary, PauseAbort pauser) throws AbortedException, QueueFullException, IOException
	{
		pauser.checkPauseAndAbort();
		if (isPrimary)
			addFileComparison(commonPath, true, new CompareResult(ChangeStatus.kPrimaryOnly, curDirectory.getMetaData(), null));
		else
			addFileComparison(commonPath, true, new CompareResult(ChangeStatus.kSecondaryOnly, null, curDirectory.getMetaData()));
		
		String[] children;

		// Add the files first
		children = curDirectory.list();
		if (children == null)
			throw new IOException("Could not read children for "+curDirectory.getAbsolutePath());
		for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
		{
			FileLike curChild;
			curChild = curDirectory.getChild(children[curChildNum]);
			if (shouldHandle(curChild) && !curChild.isDirectory())
			{
				filesScanned++;
				filesDifferent++;	// All files are different
				FilePath curChildPath = commonPath.getChild(curChild.getName());
				if (isPrimary)
					addFileComparison(curChildPath, false, new CompareResult(ChangeStatus.kPrimaryOnly, curChild.getMetaData(), null));
				else
					addFileComparison(curChildPath, false, new CompareResult(ChangeStatus.kSecondaryOnly, null, curChild.getMetaData()));
				if (progress != null)
					progress.fileCompareCompleted(curChildPath, filesScanned, filesDifferent);
			}
			pauser.checkPauseAndAbort();
		}
		// Then recurse into the directories
		for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
		{
			FileLike curChild;
			curChild = curDirectory.getChild(children[curChildNum]);
			if (curChild.isDirectory())
			{
				// These are the FileLike overloads, which are empty in this class, so curChildInfo
				// is not switched and every status in the one-sided subtree is added to the
				// summary of the directory currently being processed.
				preprocessDirectory(curChild, pauser);
				addSingleSideDirectoryTreeToResults(commonPath.getChild(curChild.getName()), curChild, isPrimary, pauser);
				postprocessDirectory(curChild, pauser);
			}
		}
	}


	/**
	 * Looks up the item for commonPath, passing true where the directory-state lookups pass false,
	 * stores the CompareResult on it, and adds the status to curChildInfo. Whichever summary is
	 * current at the call receives the status, so the call's position relative to
	 * preprocessDirectory and returnToDirectory decides which directory is credited.
	 */
	private void addFileComparison(FilePath commonPath, boolean isDirectory, CompareResult comparisonResult) throws IOException
	{
		BackupItem compareFileItem = compareResultsInventoryManager.getItemByPath(0, commonPath, true, isDirectory, false, null);
		compareFileItem.setProperty(kComparisonResultsPropertyName, comparisonResult);
		if (curChildInfo != null)
		{
			curChildInfo.addChildStatus(comparisonResult.getChangeStatus());
		}
	}

	/**
	 * Stores curChildInfo on the item for processingDir; the curDirectory argument is not
	 * consulted, so the state must already point at the directory being finished.
	 */
	public void postprocessDirectory(FilePath curDirectory, PauserControlleeIF pauser) throws AbortedException
	{
		try
		{
			BackupItem processingDirItem = compareResultsInventoryManager.getItemByPath(0, processingDir, false, false, false, null);
			processingDirItem.setProperty(kChildInfoPropertyName, curChildInfo);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	
	/**
	 * Makes curDirectory current again after a child has been finished: reloads its stored summary
	 * or starts an empty one, then merges the finished child's summary into it with
	 * addDescendantStatuses, so each directory's summary accumulates its descendants' statuses.
	 * postprocessDirectory must have saved the child's summary first, since curChildInfo is
	 * replaced here.
	 */
	public void returnToDirectory(FilePath curDirectory, PauserControlleeIF pauser)
	{
		TreeCompareChildInfo oldChildInfo = curChildInfo;
		processingDir = curDirectory;
		try
		{
			BackupItem processingDirItem = compareResultsInventoryManager.getItemByPath(0, processingDir, false, false, false, null);
			curChildInfo = (TreeCompareChildInfo) processingDirItem.getProperty(kChildInfoPropertyName);
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		if (curChildInfo == null)
			curChildInfo = new TreeCompareChildInfo();   // Create a new TreeCompareChildInfo for this directory

		if (oldChildInfo != null)
		{
			curChildInfo.addDescendantStatuses(oldChildInfo);
		}
	}
	/**
	 * Mount points produce no entries; recurseDirectory does its own mount-point checks.
	 */
	@Override
	public void handleMountPoint(FileLike mountPoint, PauserControlleeIF pauser) throws AbortedException
	{
	}
	/**
	 * This and the next overload do nothing; directory state is handled only by the FilePath
	 * overloads, whose relative paths key items shared by both trees.
	 */
	@Override
	public void postprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException, IOException
	{
	}

	@Override
	public void preprocessDirectory(FileLike curDirectory,
			PauserControlleeIF pauser) throws AbortedException, IOException
	{
	}

	/**
	 * Convenience form; the wait flag is ignored by this scanner.
	 */
	public void scan(PauseAbort pauseAbort) throws AbortedException, IOException
	{
		scan(false, pauseAbort);
	}
	
	/**
	 * Returns the inventory manager holding the per-path CompareResult items and the directory
	 * summaries.
	 */
	public InventoryManager getComparisonResults()
	{
		return compareResultsInventoryManager;
	}
}
