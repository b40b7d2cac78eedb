package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;

import java.io.Serializable;
import java.util.Date;

public class SynchronizationCompletedWithErrorsMessage extends
		CompletedWithErrorsMessage {
	private static final long serialVersionUID = 4786216195379365738L;

	public SynchronizationCompletedWithErrorsMessage(OperationSet finishedSet, Date completedTime,
			long filesSelected, long filesCopied, long bytesCopied, int numberOfErrors,
			int numConflicts, FilePath verboseLogFilePath, FilePath summaryLogFilePath,
			boolean wasAborted, boolean failed, OperationFailureReason reason, User initiatingUser) {
		// The text uses only {0} to {6}. Slots 7 to 12 (log paths, aborted and failed flags,
		// reason, user) are kept only for the getters. Counts are boxed as Long and Integer, and
		// each getter casts to that same type.
		super(Internationalization.__("{0} finished at {1} - {2} files selected, {3} files synchronized, {4} bytes copied\n{5} errors occured, {6} files had conflicts"), new Serializable[]{finishedSet, completedTime, new Long(filesSelected), new Long(filesCopied), new Long(bytesCopied), new Integer(numberOfErrors), new Integer(numConflicts), verboseLogFilePath, summaryLogFilePath, Boolean.valueOf(wasAborted), Boolean.valueOf(failed), reason, initiatingUser});
	}
	
	/**
	 * Each getter reads the slot fixed by the constructor's array order. Reordering the array
	 * means updating every index below.
	 */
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

	public int getNumberOfErrors()
	{
		return (Integer) args[5];
	}

	public int getNumberOfConflicts()
	{
		return (Integer) args[6];
	}
	
	public FilePath getVerboseLogFilePath()
	{
		return (FilePath) args[7];
	}

	public FilePath getSummaryLogFilePath()
	{
		return (FilePath) args[8];
	}
	
	public boolean wasAborted()
	{
		return (Boolean)args[9];
	}
	
	@Override
	public boolean failed()
	{
		return (Boolean)args[10];
	}
	
	@Override
	public OperationFailureReason getReason()
	{
		return (OperationFailureReason)args[11];
	}

	@Override
	public User getInitiatingUser()
	{
		return (User)args[12];
	}
}
