/*
 * Completion message for removing destination info when errors occurred. It stores the
 * destination, the time, the aborted and failed flags, the failure reason and the user as
 * arguments, and the getters read them back by fixed position.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class RemoveDestinationInfoCompletedWithErrorsMessage extends
		CompletedWithErrorsMessage 
{
    private static final long serialVersionUID = 2230387022325605260L;

	public RemoveDestinationInfoCompletedWithErrorsMessage(BackupDest removeDest, Date completedTime, boolean wasAborted, boolean failed, OperationFailureReason reason, User initiatingUser) 
	{
		// The flags are boxed as Boolean at positions 2 and 3, and the reason and user follow at 4
		// and 5; the text uses only {0} and {1}.
		super(Internationalization.__("{0} finished at {1}"), new Serializable[]{removeDest, completedTime, new Boolean(wasAborted), new Boolean(failed), reason, initiatingUser});
	}

	public BackupDest getRemoveDest()
	{
		return (BackupDest)args[0];
	}
	
	public Date getCompletedTime()
	{
		return (Date)args[1];
	}

	public boolean wasAborted()
	{
		return ((Boolean)args[2]).booleanValue();
	}
	
	public boolean failed()
	{
		return ((Boolean)args[3]).booleanValue();
	}

	public OperationFailureReason getReason()
	{
		return (OperationFailureReason)args[4];
	}

	@Override
	public User getInitiatingUser() {
		return (User)args[5];
	}
}
