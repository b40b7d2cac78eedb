/*
 * Completion message for removing destination info from a backup destination. It stores the
 * destination, the completion time and the initiating user as arguments that the getters cast back
 * by position.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class RemoveDestinationInfoCompletedSuccessfullyMessage extends
		CompletedMessage 
{
    private static final long serialVersionUID = -1902662227701865350L;

	public RemoveDestinationInfoCompletedSuccessfullyMessage(BackupDest removeDest, Date completedTime, User initiatingUser) 
	{
		// Positions are fixed: destination at 0, time at 1 and user at 2, and the text shows only
		// the first two.
		super(Internationalization.__("Finished removing destination info from {0} at {1}"), new Serializable[]{removeDest, completedTime, initiatingUser});
	}

	public BackupDest getRemoveDest()
	{
		return (BackupDest)args[0];
	}
	
	public Date getCompletedTime()
	{
		return (Date)args[1];
	}

	@Override
	public User getInitiatingUser() {
		return (User)args[2];
	}
}
