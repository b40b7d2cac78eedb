/*
 * Compares a local folder tree against either a second local folder or the latest version held by
 * a backup destination, and collects the result for each item in a temporary inventory. execute
 * resolves both roots, builds the inventory and a TreeCompareScanner over it, wraps the scanner's
 * result root in compareRoot, and then scans. The scan starts with the shared pauser paused. Only
 * getCompareRoot, also reached through getActionInfo, resumes it, so whoever fetches the result
 * tree is what lets the scan go on. Any failure inside execute is logged as fatal and turned into
 * an AbortedException; otherwise a success status with zero errors is returned.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.CompareResult;
import com.qualatia.indelible.client.executor.CompareResultMsgPack;
import com.qualatia.indelible.client.executor.CompareResultMsgPackTemplate;
import com.qualatia.indelible.client.executor.CompareResultParseHandler;
import com.qualatia.indelible.client.executor.CompareResultSerializeHandler;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.TreeCompareScanner;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.operationqueue.BackupItemOperation;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.client.operationqueue.RemoteBackupItemDirectoryImpl;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.CompareProgressIndicator;
import com.qualatia.indelible.server.LocalRestoreSession;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.indelible.server.RestoreServer;
import com.qualatia.util.BitMask;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauseAbort;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class CompareExecutionAction extends ExecutionAction implements Serializable
{
	private static final long serialVersionUID = 817675170942331830L;
	private FilePath primaryFilePath;
	private FilePath secondaryFilePath;
	private BackupDest secondaryBackupDest;
	private String secondaryBackupDestFolder;
	private BackupSrc secondaryBackupSrc;
	/**
	 * The transient fields are rebuilt by each execute call and are not carried through
	 * serialization, unlike compareRoot, compareScanner and comparePauser.
	 */
	private transient Inventory compareInventory;
	private transient InventoryManager compareInventoryManager;
	/**
	 * Only read here, as the inventory ID handed to getRestoreServer when the secondary side is a
	 * backup.
	 */
	private InventoryID tempInventoryID;
	private transient RestoreServer secondaryRestoreServer;
	private transient LocalRestoreSession secondaryRestoreSession;
	private RemoteBackupItemDirectoryImpl compareRoot;
	private TreeCompareScanner compareScanner;
	private PauseAbort comparePauser;
	/**
	 * Passed to TreeCompareScanner as its compareData flag.
	 */
	private boolean compareData;

	public CompareExecutionAction()
	{
	}


	@Override
	public ExecutionActionStatus execute(LocalLoggerGroup loggers,
			ExecutionEngine engine, User executionInitiatorUser, ExecutionEnginePauseAbort pauser, PerformanceInfo performanceInfo) throws AbortedException
	{
		Date startedTime = new Date();
		this.engine = engine;
		this.loggerGroup = loggers;
		try
		{
		// The primary side is always a local path; only the secondary side can come from a backup
		// destination.
		FileLike primary = SystemInfo.getSystemInfo().getClientFileForPath(primaryFilePath);
		FileLike secondary;
		// A non-null secondaryBackupDest takes precedence, and secondaryFilePath is then ignored.
		if (secondaryBackupDest != null)
		{
			this.secondaryRestoreServer = secondaryBackupDest.getRestoreServer(secondaryBackupDestFolder, tempInventoryID, true, loggers, true);
			secondaryRestoreSession = (LocalRestoreSession)secondaryRestoreServer.createRestoreSession(loggers);
			secondaryRestoreSession.setVersionTime(new Date(), 0);	// Compare with the latest version
			// An explicitly set secondaryBackupSrc is kept as it is. Otherwise the loop takes the
			// first source whose root name matches, and if none matches, source is still null when
			// passed to getRootForSource.
			BackupSrc source = secondaryBackupSrc;
			// No source given: the destination's folder of the compared folder's name, if it keeps one per source
			for (BackupSrc curSource:secondaryRestoreSession.listSources())
				if (source == null && curSource.getBackupSrcRootPath().getName().equals(primaryFilePath.getName()))
					source = curSource;
			secondary = secondaryRestoreServer.getRootForSource(secondaryRestoreSession, source);
		}
		else
			secondary = SystemInfo.getSystemInfo().getClientFileForPath(this.secondaryFilePath);
		compareInventory = ObjectStorage.getInventoryStorage().createTemporaryInventory();
		compareInventory.open();
		// Registers the comparisonResult property with its serialize, parse and MessagePack
		// handlers, so the inventory can store a CompareResult for each item.
		compareInventory.addPropertyInfo(new PropertyInfo("comparisonResult", CompareResult.class, CompareResultSerializeHandler.class, CompareResultParseHandler.class, CompareResultMsgPack.class, CompareResultMsgPackTemplate.class));
		
		compareInventoryManager = new InventoryManager(compareInventory, loggers.getDefaultLogger());
		// Adds the root directory at index 0, which is the root later fetched with getRoot(0) and
		// wrapped as compareRoot.
		compareInventoryManager.addDirectory(0, FilePath.getFilePath("/"), BackupItemOperation.kCopyOperation, null);
		
		// Built from the system's all-attributes mask, so each attribute in that mask is compared.
		BitMask<ClientFileMetaDataCompareAttr>compareAttrs = new BitMask<ClientFileMetaDataCompareAttr>(SystemInfo.getSystemInfo().getCompareAllAttrsBitMask());
		CompareProgressIndicator progress = new CompareProgressIndicator(loggerGroup, performanceInfo);
		compareScanner = new TreeCompareScanner(primary, secondary, compareInventoryManager, compareAttrs, compareData, loggers.getDefaultLogger(), progress);
		compareScanner.setBackupSetOwner(executionInitiatorUser);
		// Built before the scan starts, so getCompareRoot can hand it out while the scan is still
		// paused.
		compareRoot = new RemoteBackupItemDirectoryImpl(compareScanner.getComparisonResults().getRoot(0));
		
		// Stored in comparePauser before pausing, so getCompareRoot finds the same pauser to
		// resume; the scan then runs under this paused pauser.
		this.comparePauser = pauser;
		comparePauser.pause();
		engine.setStatus(EngineStatus.kComparing);
		compareScanner.scan(comparePauser);
		} catch (Throwable t)
		{
			// Every Throwable, including an AbortedException thrown by the scan, is logged as
			// fatal and rethrown as a new AbortedException, so the original cause appears only in
			// the log.
			loggers.getDefaultLogger().fatal(new FatalLogMessage("Caught unexpected exception"), t);
			throw new AbortedException("Caught unexpected exception, aborting");
		}
		// Success always reports zero errors. For a local-to-local compare, secondaryBackupDest is
		// null, which yields a one-element array holding null.
		return new ExecutionActionStatus(0, startedTime, new Date(), getSecondaryBackupDest(), ExecutionAction.ExecutionActionCompletionStatus.kFinishedSuccessfully, null);
	}

	@Override
	public Object getExecutionInfo()
	{
		return super.getExecutionInfo();
	}

	@Override
	public void onSuccess(Logger logger)
	{
	}

	@Override
	public void onError(Logger logger)
	{
	}

	@Override
	public boolean logToOwnFile()
	{
		return false;
	}

	@Override
	public boolean useTreeLogFile()
	{
		return false;
	}

	@Override
	public int getNumberOfLoggingPhases()
	{
		return 1;
	}

	@Override
	public Object getActionInfo()
	{
		// Goes through getCompareRoot, so asking for the action info also resumes a paused compare
		// scan.
		return getCompareRoot();
	}

	public FilePath getPrimaryFilePath()
	{
		return primaryFilePath;
	}

	public void setPrimaryFilePath(FilePath primaryFilePath)
	{
		this.primaryFilePath = primaryFilePath;
	}

	public FilePath getSecondaryFilePath()
	{
		return secondaryFilePath;
	}

	public void setSecondaryFilePath(FilePath secondaryFilePath)
	{
		this.secondaryFilePath = secondaryFilePath;
	}

	public BackupDest getSecondaryBackupDest()
	{
		return secondaryBackupDest;
	}

	public void setSecondaryBackupDest(BackupDest secondaryBackupDest)
	{
		this.secondaryBackupDest = secondaryBackupDest;
	}

	public String getSecondaryBackupDestFolder()
	{
		return secondaryBackupDestFolder;
	}

	public void setSecondaryBackupDestFolder(String secondaryBackupDestFolder)
	{
		this.secondaryBackupDestFolder = secondaryBackupDestFolder;
	}

	public BackupSrc getSecondaryBackupSrc()
	{
		return secondaryBackupSrc;
	}

	public void setSecondaryBackupSrc(BackupSrc secondaryBackupSrc)
	{
		this.secondaryBackupSrc = secondaryBackupSrc;
	}

	public RemoteBackupItemDirectoryImpl getCompareRoot() 
	{
		// Before execute runs, comparePauser is null and nothing is resumed.
		if (comparePauser != null)
			comparePauser.resume();	// Requesting the compare root resumes the paused compare scan
		return compareRoot;
	}

	public void setCompareRoot(RemoteBackupItemDirectoryImpl compareRoot)
	{
		this.compareRoot = compareRoot;
	}

	@Override
	public boolean isHealthy()
	{
		return true;
	}

	public boolean isCompareData()
	{
		return compareData;
	}

	public void setCompareData(boolean compareData)
	{
		this.compareData = compareData;
	}
}
