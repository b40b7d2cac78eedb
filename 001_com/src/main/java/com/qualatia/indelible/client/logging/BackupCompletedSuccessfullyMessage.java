/*
 * Completion status message for a successful backup, keeping the set, finish time, counts and
 * initiating user in a positional args array that the getters cast back by index.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class BackupCompletedSuccessfullyMessage extends CompletedMessage
{
	private static final long serialVersionUID = 207964350420325082L;

	public BackupCompletedSuccessfullyMessage(OperationSet completedSet, Date completedTime, long filesCopied, long bytesCopied, long filesSelected, User initiatingUser)
    {
        // Array order fixes the getter indexes: filesSelected sits at 4, matching {4}, and the
        // user at 5 is stored but not shown in the text.
        super(Internationalization.__("{0} finished at {1} - {4} files selected, {2} files copied, {3} bytes copied"), new Serializable[]{completedSet, completedTime, new Long(filesCopied), new Long(bytesCopied), new Long(filesSelected), initiatingUser});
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
    
    public long getFilesSelected()
    {
        return ((Long)args[4]).longValue();
    }

	@Override
	public User getInitiatingUser() {
		return (User)args[5];
	}
}
