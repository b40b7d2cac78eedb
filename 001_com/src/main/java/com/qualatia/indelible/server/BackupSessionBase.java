/*
 * Runs the copy phase of a backup session. processQueue pulls items from a
 * FileOperationQueueReader: each file goes to backupFileAsync, and each directory goes to
 * backupDirectory. It keeps a stack of open directories, so a directory is post-processed only
 * after the queue has moved past everything inside it. The outcome of each file backup arrives
 * through completed or failed. These update bytesBackedUp and progress, or store an unexpected
 * failure in throwError, which waitForQueueToFinish rethrows when the next directory item arrives.
 * The scanning and copying flags together choose the engine status, and currentSrc, pauser and
 * progress must be set before processQueue runs.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.BackupFailedError;
import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.executor.BackupScanner;
import com.qualatia.indelible.client.executor.EngineStatus;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.DestinationFullFailureReason;
import com.qualatia.indelible.client.logging.InternalErrorReason;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.BackupItemDirectory;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.client.operationqueue.LocalBackupItemDirectory;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.async.AsyncCompletion;
import com.qualatia.util.exceptions.DestinationFullException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.FatalLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.iGeekLogger;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class BackupSessionBase implements BackupSession, AsyncCompletion<Void, BackupFileCompletionInfo>
{
	/**
	 * Supplies one logger per backup phase; processQueue and failed both log through the
	 * copying-phase logger.
	 */
	protected LoggerGroup<BackupLoggerPhases>   loggerGroup;
	/**
	 * Set once from the group at construction; getDefaultLogger asks the group again instead of
	 * returning this field.
	 */
	protected iGeekLogger	logger;  // default logger
	protected BackupDest	destination;
	protected PrivateKey decryptKey;
	protected PublicKey encryptKey;
	protected BackupSrc	currentSrc;
	protected int	incrementalLevel;
	protected PauserControlleeIF pauser;
	protected BackupServerProgressIndicatorIF progress;
	/**
	 * Named values that live as long as this session; a get returns null both for a name never set
	 * and for one set to null.
	 */
	protected HashMap<String, Object> perSessionProperties = new HashMap<String, Object>();
	/**
	 * Reset to 0 at the start of each processQueue, then increased by each directory's length in
	 * processQueue and by each file's length in completed.
	 */
	private long bytesBackedUp;
	/**
	 * Holds a failure that failed could not classify until waitForQueueToFinish rethrows and
	 * clears it; a second such failure replaces one not yet thrown.
	 */
	protected Throwable  throwError;
	/**
	 * Read together by updateEngineStatus; scanning also keeps processQueue from setting progress
	 * totals while a scan is still running.
	 */
	private boolean scanning, copying;

	/**
	 * loggerGroup must not be null, because its default logger is read straight away.
	 */
	public BackupSessionBase(BackupDest destination, LoggerGroup<BackupLoggerPhases> loggerGroup)
    {
	    super();
	    this.destination = destination;
	    logger = loggerGroup.getDefaultLogger();
	    this.loggerGroup = loggerGroup;
    }
    /**
     * The stack handling expects each directory to be queued before the items inside it: with
     * stack [a, a/b] and next directory a/c, a/b is not a prefix of a/c, so a/b is post-processed
     * and popped, while a is a prefix, so popping stops and a/c is pushed.
     */
    public void processQueue(FileOperationQueueReader list, BackupScanner scanner) throws AbortedException, IOException
    {
    	Logger processQueueLogger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		BackupItem curItem = null;
		boolean firstItem = true;
		bytesBackedUp = 0;
		ArrayList<LocalBackupItemDirectory>	directoryStack = new ArrayList<LocalBackupItemDirectory>();
		// currentSrc must be set before this call, and its root is resolved once for the whole
		// run.
		ClientFile srcRoot = currentSrc.getBackupSrcRoot();
		Volume volume = srcRoot.getVolume();
		//	If the root is not a directory, work from its parent directory; otherwise back up the root directory itself first
		if (!srcRoot.isDirectory())
		{
            try
			{
				srcRoot = srcRoot.getParentClientFile();
			} catch (IOException e1)
			{
				processQueueLogger.error(new ErrorLogMessage("Unable to retrieve parent for {0}", srcRoot), e1);
				throw new BackupFailedError("Got IOException getting root's parent file", new InternalErrorReason());
			}
		}
		else
		{
			try 
			{
			    FilePath backupSrcRootPath = srcRoot.getFilePath();
	            
		        String[] sourceList = srcRoot.list();
		        // The root directory goes to backupDirectory as changed and not a mount point,
		        // before any queued item.
		        backupDirectory(backupSrcRootPath, sourceList, srcRoot.getMetaData(), false, FileBackupStatus.kBackupChangedFile);
			}catch (FileNotFoundException fnfe)
			{

			    // A missing root is only logged, while other I/O failures here also count as
			    // errors; in both cases the queue is still processed.
			    processQueueLogger.error(new ErrorLogMessage("{0} not found when backing up", currentSrc));
			}                
			catch (IOException e)
			{
			    processQueueLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
			    incrementNumberOfErrors();
			}
		}

		// The loop runs until the reader returns null, and the pauser is handed to getNext.
		while ((curItem = list.getNext(pauser)) != null)
		{
			// On the first item, set totals
			if(!scanning && firstItem)
			{
				progress.setTotalFilesToBeBackedup((int)scanner.getItemsToProcess());
				progress.setTotalBytesToBeBackedup(scanner.getBytesToProcess());
				firstItem = false;
			}

			// This call sits outside the try below, so anything it throws leaves processQueue
			// instead of being counted as an item error.
			pauser.checkPauseAndAbort();
			
			try
			{
				if (curItem instanceof BackupItemDirectory)
				{
					// A failure stored by failed is rethrown here, lands in the Throwable catch
					// below, and is counted and logged against this directory item.
					waitForQueueToFinish();
					BackupItemDirectory inProcessDir = null;
					if (directoryStack.size() > 0)
					{
						inProcessDir = directoryStack.get(directoryStack.size() - 1);
						try
						{
							// Closes every open directory that is not an ancestor of the new item,
							// innermost first, post-processing each one that still exists before
							// marking it finished.
							while(directoryStack.size() != 0)
							{
								if (curItem.getFilePath().startsWith(inProcessDir.getFilePath()))
								{
									//  We are a subdir
									break;
								}
								// The queued path is resolved again relative to srcRoot on the
								// source volume, so the directory's current metadata is used.
								ClientFile curDirectory = getCurrentPath(volume, srcRoot, inProcessDir);
								progress.setProgressFile(curDirectory.getFilePath(), curDirectory.totalLength(), (FileBackupStatus)inProcessDir.getProperty("status"), true, inProcessDir.getQueuePosition());
								if (curDirectory.exists())
								{
									postProcessDirectory(curDirectory.getFilePath(), curDirectory.getMetaData());
									processQueueLogger.info(new InfoLogMessage("Postprocessed directory {0}", new Serializable[]{curDirectory.getAbsolutePath()}));
								}
								else
									processQueueLogger.error(new ErrorLogMessage("Directory {0} not found during post process", new Serializable[]{curDirectory.getAbsolutePath()}));
								// The directory is removed from the stack and from progress only
								// after post-processing succeeds, so a failure leaves it on top
								// for the recovery loop below.
								directoryStack.remove(directoryStack.size() - 1);
								popProgressDirectory();
								inProcessDir.finished();
								if (directoryStack.size() > 0)
									inProcessDir = directoryStack.get(directoryStack.size() - 1);
								else
									inProcessDir = null;
							}
						} 
						catch (IOException e)
						{
						    processQueueLogger.error(new ErrorLogMessage("Permission setting on {0} failed", curItem.getFilePath()), e);
							incrementNumberOfErrors();
							// Recovery pops and finishes the failed directory and every remaining
							// non-ancestor without post-processing them, so the stack still ends
							// at an ancestor of the new item.
							while(directoryStack.size() != 0)
							{
								if (curItem.getFilePath().startsWith(inProcessDir.getFilePath()))
								{
									//  We are a subdir
									break;
								}
								BackupItemDirectory finishedDirectory = directoryStack.get(directoryStack.size() - 1);
								finishedDirectory.finished();
								popDirStack(directoryStack);
								if (directoryStack.size() > 0)
									inProcessDir = directoryStack.get(directoryStack.size() - 1);
								else
									inProcessDir = null;
							}

						} 
						catch (NullPointerException e)
						{
						    processQueueLogger.error(new ErrorLogMessage("Permission setting on {0} failed", curItem.getFilePath()), e);
							incrementNumberOfErrors();
							// Same recovery as for IOException: the remaining non-ancestor
							// directories are popped and finished without post-processing.
							while(directoryStack.size() != 0)
							{
								if (curItem.getFilePath().startsWith(inProcessDir.getFilePath()))
								{
									//  We are a subdir
									break;
								}
								BackupItemDirectory finishedDirectory = directoryStack.get(directoryStack.size() - 1);
								finishedDirectory.finished();
								popDirStack(directoryStack);
								if (directoryStack.size() > 0)
									inProcessDir = directoryStack.get(directoryStack.size() - 1);
								else
									inProcessDir = null;
							}
						}
					}
					// Directory items must be LocalBackupItemDirectory; otherwise the cast fails,
					// the Throwable catch counts it, and the directory is never pushed.
					directoryStack.add((LocalBackupItemDirectory)curItem);
					pushProgressDirectory((BackupItemDirectory)curItem);
				}
				// Files and directories both get here; an item deleted since it was queued is only
				// logged and skipped.
				ClientFile curFile = getCurrentPath(volume, srcRoot, curItem);
				FilePath sourcePath = curFile.getFilePath();
				if (curFile.exists())
				{
					ClientFileMetaData sourceMD = curFile.getMetaData();
					FileBackupStatus backupStatus = (FileBackupStatus) curItem.getProperty("status");
                    progress.setProgressFile(sourcePath, sourceMD.getFileLength(), backupStatus, curFile.isDirectory(), curItem.getQueuePosition());
                    if (curFile.isDirectory())
					{
                        String[] sourceList = null;
                        // On Windows, both the listing and the mount-point check are done for the
                        // trash-can owner.
                        if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
                        {
                            sourceList = curFile.list(getTrashCanOwner());
                            backupDirectory(sourcePath, sourceList, sourceMD, curFile.isMountPoint(getTrashCanOwner()), backupStatus);
                        }
                        else
                        {
                            sourceList = curFile.list();
                            backupDirectory(sourcePath, sourceList, sourceMD, curFile.isMountPoint(), backupStatus);
                        }
						
						// We don't feed the directory itself into backupFile so we update bytes backed up here
						bytesBackedUp += curFile.length();
						// Reports progress against the scanner's current totals, which may still
						// be growing while scanning runs.
						progress.fileCopied(curFile, (int) scanner.getItemsToProcess(), scanner.getBytesToProcess(), bytesBackedUp);
					}
					else
					{
						FilePackage sourceFilePackage = null;
						if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
						{
                            // On Windows, the file package is built for the backup set's user.
                            sourceFilePackage = FilePackage.getFilePackage(currentSrc.getBackupSetUser(), sourcePath, curFile, true);
						}
						else
							sourceFilePackage = FilePackage.getFilePackage(sourcePath, curFile);
						// backupFileAsync runs backupFile synchronously here, so completed or
						// failed has already run before the next item is read.
						backupFileAsync(sourceFilePackage, backupStatus, new BackupFileCompletionInfo(curFile, scanner.getBytesToProcess(), (int) scanner.getItemsToProcess()));

					}
				}
				else
				{
					processQueueLogger.info(new InfoLogMessage("File {0} no longer exists, skipping", new Serializable[]{sourcePath}));                
				}

				Thread.yield();	// Let the user process some 
			} catch (DestinationFullException e)
			{
				// TODO - report to user
				processQueueLogger.fatal(new FatalLogMessage("Destination is full - aborting"), e);
				// A full destination aborts the whole engine through the pauser, which here must
				// be an ExecutionEnginePauseAbort.
				incrementNumberOfErrors();
				((ExecutionEnginePauseAbort)pauser).abort(AbortReason.kAbortedDueToErrors, new DestinationFullFailureReason());
			} catch (Throwable e)
			{
				// Any other failure is counted and logged, and the loop goes on with the next
				// item.
				incrementNumberOfErrors();
				processQueueLogger.error(new ErrorLogMessage("Backup of {0} failed", srcRoot.getFilePath().getChild(curItem.getFilePath())), e);
			}
			// Files are finished right after their attempt, even a failed one; directories are
			// finished only when popped.
			if (!(curItem instanceof BackupItemDirectory))
				curItem.finished();
		}
		
		// Finish getting cwd metadata at the end
		BackupItemDirectory inProcessDir = null;
		// Once the queue is drained, the open directories are post-processed innermost first, then
		// srcRoot. Unlike the pop loop there is no existence check, and one IOException ends this
		// pass, leaving the rest of the stack and srcRoot unprocessed.
		try
		{
			while(directoryStack.size() != 0)
			{
				inProcessDir = directoryStack.get(directoryStack.size() - 1);
				directoryStack.remove(directoryStack.size() - 1);
				ClientFile curDirectory = getCurrentPath(volume, srcRoot, inProcessDir);
				postProcessDirectory(curDirectory.getFilePath(), curDirectory.getMetaData());
				processQueueLogger.info(new InfoLogMessage("Postprocessed directory {0}", new Serializable[]{curDirectory.getAbsolutePath()}));
			}
			inProcessDir = null;
			postProcessDirectory(srcRoot.getFilePath(), srcRoot.getMetaData());
			processQueueLogger.info(new InfoLogMessage("Postprocessed directory {0}", new Serializable[]{srcRoot.getAbsolutePath()}));
		} catch (IOException e)
		{
			incrementNumberOfErrors();
			String pathName;
			// Names the directory being handled when the failure happened, or srcRoot if it
			// happened after the stack was emptied.
			if (inProcessDir != null)
				pathName = inProcessDir.getFilePath().getPath();
			else
				pathName = srcRoot.getPath();
		    processQueueLogger.error(new ErrorLogMessage("Permission setting on {0} failed", new Serializable[]{pathName}), e);
		    
		}
    }

    /**
     * Sends every outcome through the AsyncCompletion methods: success goes to completed, and any
     * Throwable from backupFile goes to failed.
     */
    protected void backupFileAsync(FilePackage sourceFilePackage,
									FileBackupStatus backupStatus,
									BackupFileCompletionInfo backupFileCompletionInfo) 
    {
    	try
    	{
	    	backupFile(sourceFilePackage, backupStatus);
	    	completed(null, backupFileCompletionInfo);
    	}catch (Throwable t)
    	{
    		failed(t, backupFileCompletionInfo);
    	}
	}
	/**
	 * Here it only rethrows the failure stored by failed(); it is cleared first, so it is thrown
	 * only once.
	 */
	protected void waitForQueueToFinish() throws Throwable 
    {
        if (throwError != null)
        {
        	Throwable error = throwError;
        	throwError = null;
        	throw error;
        }
		
	}

	/**
	 * Used by updateEngineStatus when only copying is on.
	 */
	protected EngineStatus getStatusForBackingUp() 
    {
		return EngineStatus.kBackupCopying;
	}

	/**
     * Removes the top directory from the directory stack and pops the progress directory
     * @param directoryStack
     */
    protected void popDirStack(ArrayList<LocalBackupItemDirectory> directoryStack)
    {
 		// The stack must not be empty, or remove throws IndexOutOfBoundsException.
 		directoryStack.remove(directoryStack.size() - 1);
        popProgressDirectory();
    }

	/**
	 * Called when a directory is popped; does nothing by default
	 */
    public void popProgressDirectory() {
	}

	/**
     * Called when a directory is pushed; does nothing by default
     * @param pushDir
     */
	public void pushProgressDirectory(BackupItemDirectory pushDir) 
    {
	}
    public iGeekLogger getDefaultLogger()
    {
    	return loggerGroup.getDefaultLogger();
    }
    /**
     * Sets a progress indicator for this backup set
     * @param progress The progress indicator to use
     */
    public void setProgress(BackupServerProgressIndicatorIF progress)
    {
        this.progress = progress;
    }

    public BackupServerProgressIndicatorIF getProgress()
    {
        return progress;
    }
    
    public void setPerSessionProperty(String propertyName, Object property)
    {
    	perSessionProperties.put(propertyName, property);
    }
    
    public Object getPerSessionProperty(String propertyName)
    {
    	return perSessionProperties.get(propertyName);
    }
    public BackupSrc getCurrentSource()
    {
        return currentSrc;
    }
    
    /**
     * Assigning the protected currentSrc field directly skips this reset, and getBackupPartialPath
     * would then keep the old cached root.
     */
    protected void setCurrentSource(BackupSrc currentSrc)
    {
        this.currentSrc = currentSrc;
        // Clear out the source path when the source changes
        backupSrcPath = null;
    }
    
    protected ClientFile getCurrentPath(Volume volume, ClientFile srcRoot, BackupItem curItem) throws IOException
    {
    	// Example: with srcRoot /v/home and item /v/home/docs/x, the relative path docs/x is
    	// resolved from srcRoot on the volume; item paths must lie under srcRoot's path.
    	return volume.getClientFile(srcRoot, curItem.getFilePath().getPathRelativeTo(srcRoot.getFilePath()));
    }
    
    private FilePath backupSrcPath;
    
    /**
     * Returns the path relative to the backup source root (the root path is cached)
     */
    public synchronized FilePath getBackupPartialPath(FilePath path)
    {
        // Returns null when there is no current source. Example: for a file root /v/a/f.txt the
        // base is /v/a, so /v/a/f.txt maps to f.txt, while a path outside the base throws
        // IllegalArgumentException.
        FilePath returnPath = null;
        if (currentSrc != null)
        {
            if (backupSrcPath == null)
            {
                ClientFile	backupSrcRoot;
            
                backupSrcRoot = currentSrc.getBackupSrcRoot();
                if (backupSrcRoot.isDirectory())
                    backupSrcPath = backupSrcRoot.getFilePath();	// If the source root is a directory, we backup its contents, not the root directory itself
                else
                    backupSrcPath = backupSrcRoot.getFilePath().getParent();	// If not, our partial path will still contain the name of the source root, but our root will be its parent
            }
            if (!path.startsWith(backupSrcPath))
                throw new IllegalArgumentException(path+" not in backup source "+backupSrcPath);
            returnPath = path.getPathRelativeTo(backupSrcPath);
        }
        return returnPath;
    }

	@Override
	public void completed(Void result, BackupFileCompletionInfo attachment) 
	{
		// Adds the file's length as measured now, at completion, which can differ from the size
		// the scanner counted.
		bytesBackedUp += attachment.getCurFile().length();
		progress.fileCopied(attachment.getCurFile(), attachment.getObjectsToBackup(), attachment.getBytesToBackup(), bytesBackedUp); 
	}
	
	@Override
	public void failed(Throwable exc, BackupFileCompletionInfo attachment)
	{
		// A full destination aborts the engine, and I/O or null-pointer failures are counted and
		// logged. Any other Throwable is stored without being counted, to be rethrown by
		// waitForQueueToFinish.
		Logger logger = loggerGroup.getLoggerForPhase(BackupLoggerPhases.kCopyingPhase);
		if (exc instanceof DestinationFullException)
		{
			// TODO - report to user
			logger.fatal(new FatalLogMessage("Destination is full - aborting"), exc);
			incrementNumberOfErrors();
			((ExecutionEnginePauseAbort)pauser).abort(AbortReason.kAbortedDueToErrors, new DestinationFullFailureReason());
		}
		else if (exc instanceof IOException)
		{
			incrementNumberOfErrors();
			logger.error(new ErrorLogMessage("Backup of {0} failed", attachment.getCurFile().getFilePath()), exc);
		}
		else if (exc instanceof NullPointerException)
		{
		    incrementNumberOfErrors();
		    logger.error(new ErrorLogMessage("Backup of {0} failed", attachment.getCurFile().getFilePath()), exc);
		}
		else
			throwError = exc;
	}
	
	public void setCopying(boolean copying)
	{
		this.copying = copying;
		// The engine status changes at once, using the other flag's current value.
		updateEngineStatus();
	}
	
	public void setScanning(boolean scanning)
	{
		this.scanning = scanning;
		updateEngineStatus();
	}
	
	public void updateEngineStatus()
	{
		// With both flags off, none of these branches runs and the engine status stays as it was.
		if (scanning && !copying)
			getEngine().setStatus(EngineStatus.kBackupScanning);
		if (!scanning && copying)
			getEngine().setStatus(getStatusForBackingUp());
		if (scanning && copying)
			getEngine().setStatus(EngineStatus.kBackupCopyingAndScanning);
	}
}
