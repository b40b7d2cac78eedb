/*
 * Records the outcome of one backup run: the backup set ID, counts of files backed up, still to
 * back up and removed, bytes copied, and the tree log file, with the common status fields passed
 * to ExecutionActionStatus. The two shorter constructors call the full one with a null or given
 * destination and all four counters at zero. The log file object is transient and only its log
 * directory is serialized, so getTreeLogFile rebuilds the log file from that directory on first
 * use after deserialization.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.logging.IndelibleTreeLogFile;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFile;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogFileCorruptedError;
import com.qualatia.util.logging.LogMessage;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class BackupExecutionActionStatus extends ExecutionActionStatus 
{
	private static final long serialVersionUID = 5574076521746091512L;
	private OperationSetID backupSetID;
    private ClientFile logDir;
    /**
     * Transient, so it is null after deserialization; logDir is what survives and lets
     * getTreeLogFile recreate it.
     */
    private transient IndelibleTreeLogFile treeLogFile;
    /**
     * Counters are stored as given, with no range checks.
     */
    private long filesBackedUp;
    private long	filesToBeBackedUp;
    private long filesRemoved;
    private long bytesCopied;
    
	public BackupExecutionActionStatus(OperationSetID backupSetID, int numberErrors, Date startedTime, Date finishedTime, ExecutionAction.ExecutionActionCompletionStatus completionStatus,  IndelibleTreeLogFile logFile, LogMessage completionMessage)
	{
        this(backupSetID, numberErrors, startedTime, finishedTime, null, completionStatus, logFile, 0, 0, 0, 0, completionMessage);
	}

    public BackupExecutionActionStatus(OperationSetID backupSetID, int numberErrors, Date startedTime, Date finishedTime, BackupDest backupDest, ExecutionAction.ExecutionActionCompletionStatus completionStatus, IndelibleTreeLogFile logFile, LogMessage completionMessage)
    {
        this(backupSetID, numberErrors, startedTime, finishedTime, backupDest, completionStatus, logFile, 0, 0, 0, 0, completionMessage);
    }

    public BackupExecutionActionStatus(OperationSetID backupSetID, int numberErrors, Date startedTime, Date finishedTime, BackupDest backupDest, ExecutionAction.ExecutionActionCompletionStatus completionStatus,
            IndelibleTreeLogFile treeLogFile, long filesBackedUp, long filesToBeBackedUp, 
            long filesRemoved, long bytesCopied, LogMessage completionMessage)
    {
        super(numberErrors, startedTime, finishedTime, backupDest, completionStatus, completionMessage);
        this.backupSetID = backupSetID;
        this.treeLogFile = treeLogFile;
        // A null log file leaves logDir null, and then getTreeLogFile can never build one and
        // returns null.
        if (treeLogFile != null)
            this.logDir = treeLogFile.getLogDir();
        this.filesBackedUp = filesBackedUp;
        this.filesToBeBackedUp = filesToBeBackedUp;
        this.filesRemoved = filesRemoved;
        this.bytesCopied = bytesCopied;
        
    }
	public OperationSetID getBackupSetID() 
	{
		return backupSetID;
	}

	public IndelibleTreeLogFile getTreeLogFile() 
	{
	    // The lazy rebuild runs only when the object has no log file but still knows its
	    // directory.
	    if (treeLogFile == null && logDir != null)
	    {
	        // Open failures are logged, not thrown, so the caller gets null, and because
	        // treeLogFile stays null the next call tries again.
	        try {
                treeLogFile = new IndelibleTreeLogFile(logDir);
            } catch (IOException e) {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            } catch (LogFileCorruptedError e) {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            }
	    }
		return treeLogFile;
	}
    public long getFilesBackedUp() {
        return filesBackedUp;
    }

    public long getFilesToBeBackedUp() {
        return filesToBeBackedUp;
    }

    public long getFilesRemoved() {
        return filesRemoved;
    }

    public long getBytesCopied() {
        return bytesCopied;
    }
}
