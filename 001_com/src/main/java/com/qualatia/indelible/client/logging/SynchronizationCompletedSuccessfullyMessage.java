package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class SynchronizationCompletedSuccessfullyMessage extends
		CompletedMessage {
	private static final long serialVersionUID = -3996308216471490071L;

	public SynchronizationCompletedSuccessfullyMessage(
			OperationSet completedSet, Date completedTime, long filesSelected, long filesCopied, long bytesCopied, User initiatingUser) {
		// The order of this array sets the getters' indices: set, time, three counts boxed as
		// Long, then the user. The user at index 5 has no placeholder in the text and is kept only
		// for getInitiatingUser.
		super(Internationalization.__("{0} finished at {1} - {2} files selected, {3} files copied, {4} bytes copied"), new Serializable[]{completedSet, completedTime, new Long(filesSelected), new Long(filesCopied), new Long(bytesCopied), initiatingUser});
	}
	
	public OperationSet getCompletedSet()
	{
		return (OperationSet) args[0];
	}

	public Date getCompletedTime()
	{
		return (Date) args[1];
	}
	
	public long getFilesSelected()
	{
		// Unboxes the Long stored by the constructor, so the slot must hold a Long.
		return (Long) args[2];
	}
	
	public long getFilesCopied()
	{
		return (Long) args[3];
	}
	
	public long getBytesCopied()
	{
		return (Long) args[4];
	}

	@Override
	public User getInitiatingUser()
	{
		return (User) args[5];
	}
}
