/*
 * Completion status message for a backup that ended with errors, was aborted or failed, storing
 * every value in a positional args array that the typed getters read back by casting each slot.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class BackupCompletedWithErrorsMessage extends CompletedWithErrorsMessage
{
	private static final long serialVersionUID = -5022412487266817533L;

	public BackupCompletedWithErrorsMessage(OperationSet completedSet, Date completedTime, long filesSelected, long filesCopied, long bytesCopied, int numberOfErrors, FilePath verboseLogFilePath, FilePath summaryLogFilePath, boolean wasAborted, boolean failed, OperationFailureReason reason, User initiatingUser)
    {
        // The array order differs from the parameter order: filesSelected is placed at index 8,
        // after wasAborted, so the text uses {8} for it, while the log paths, flags, reason and
        // user (indexes 5 to 7 and 9 to 11) are kept only for the getters.
        super(Internationalization.__("{0} finished at {1} - {8} files selected, {2} files copied, {3} bytes copied\n{4} errors occured"), new Serializable[]{completedSet, completedTime, new Long(filesCopied), new Long(bytesCopied), new Integer(numberOfErrors), verboseLogFilePath, summaryLogFilePath, new Boolean(wasAborted), new Long(filesSelected), new Boolean(failed), reason, initiatingUser});
    }

    public OperationSet getCompletedSet()
    {
        return (OperationSet)args[0];
    }
    
    public Date getCompletedTime()
    {
        return (Date)args[1];
    }
    
    public long getFilesCopied()
    {
        return ((Long)args[2]).longValue();
    }
    
    public long getBytesCopied()
    {
        return ((Long)args[3]).longValue();
    }
    
    public int getNumberOfErrors()
    {
        return ((Integer)args[4]).intValue();
    }
    
    public FilePath getVerboseLogFilePath()
    {
        return (FilePath)args[5];
    }
    
    public FilePath getSummaryLogFilePath()
    {
        return (FilePath)args[6];
    }
    
    public boolean wasAborted()
    {
        return ((Boolean)args[7]).booleanValue();
    }
    
    public long getFilesSelected()
    {
        return ((Long)args[8]).longValue();
    }
    
    public boolean failed()
    {
        return ((Boolean)args[9]).booleanValue();
    }

    public OperationFailureReason getReason()
    {
        // Returns whatever reason was passed in; the constructor does not check it against
        // failed().
        return (OperationFailureReason)args[10];
    }

	@Override
	public User getInitiatingUser() {
		return (User)args[11];
	}
}
