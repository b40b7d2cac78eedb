/*
 * Completion message for a successful restore. It stores the time, the three counts and the
 * initiating user as arguments, and each getter casts its own position back.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class RestoreCompletedSuccessfullyMessage extends CompletedMessage
{
    private static final long serialVersionUID = 5981247293225143457L;
    
    public RestoreCompletedSuccessfullyMessage(Date completedTime, long filesSelected,
            long filesCopied, long bytesCopied, User initiatingUser)
    {
        // The counts are boxed as Long in the order selected, copied and bytes, at positions 1 to
        // 3; the user at position 4 is not part of the text.
        super(Internationalization.__("Restore finished at {0} - {1} files selected, {2} files copied, {3} bytes copied"), 
                new Serializable []{completedTime, new Long(filesSelected), new Long(filesCopied), new Long(bytesCopied), initiatingUser});
    }

    public Date getCompletedTime()
    {
        return (Date)args[0];
    }
    
    public long getFilesSelected()
    {
        return ((Long)args[1]).longValue();
    }
    
    public long getFilesCopied()
    {
        return ((Long)args[2]).longValue();
    }
    
    public long getBytesCopied()
    {
        return ((Long)args[3]).longValue();
    }

	@Override
	public User getInitiatingUser() {
		return (User)args[4];
	}
}
