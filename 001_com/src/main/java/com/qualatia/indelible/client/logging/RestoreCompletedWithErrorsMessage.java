/*
 * Completion message for a restore that had errors. It stores eleven arguments: the time, counts,
 * error total, both log file paths, the aborted and failed flags, the failure reason and the user.
 * Each getter casts one fixed position back.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class RestoreCompletedWithErrorsMessage extends
        CompletedWithErrorsMessage
{
    private static final long serialVersionUID = -8780365836836488463L;

    public RestoreCompletedWithErrorsMessage(Date completedTime, long filesSelected,
            long filesCopied, long bytesCopied, int numberOfErrors,
            FilePath verboseLogFilePath, FilePath summaryLogFilePath, boolean wasAborted, boolean failed, OperationFailureReason reason, User initiatingUser)
    {
        // The text uses {0} to {4}, so the log paths, flags, reason and user at positions 5 to 10
        // travel with the message without appearing in it.
        super(Internationalization.__("Restore finished at {0} - {1} files selected, {2} files copied, {3} bytes copied\n{4} errors occured"), 
                new Serializable []{completedTime, new Long(filesSelected), new Long(filesCopied),
                new Long(bytesCopied), new Integer(numberOfErrors), verboseLogFilePath, summaryLogFilePath, new Boolean(wasAborted), new Boolean(failed), reason, initiatingUser});
    }

    public Date getCompletedTime()
    {
        return (Date)args[0];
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
        // The verbose path is at position 5 and the summary path at 6, matching the constructor
        // order; swapping the constructor arguments would swap these results.
        return ((FilePath)args[5]);
    }
    
    public FilePath getSummaryLogFilePath()
    {
        return ((FilePath)args[6]);
    }
    
    public boolean wasAborted()
    {
    	return ((Boolean)args[7]).booleanValue();
    }
    
    public boolean failed()
    {
    	return ((Boolean)args[8]).booleanValue();
    }

	public OperationFailureReason getReason()
	{
		return (OperationFailureReason)args[9];
	}
	
	@Override
	public User getInitiatingUser() {
		return (User)args[10];
	}

}
