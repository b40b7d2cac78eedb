package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.iGeekLogger;

import java.util.Enumeration;

import org.apache.log4j.Category;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logger of an execution's phases. Besides the STATUS level it tells the tree log appenders which
 * file the following messages are about (setWorkingFile). Remote appenders pass that on as an event
 * carrying the working file properties, which callAppenders on the receiving side turns back into a
 * setWorkingFile call.
 */
public class IndelibleLogger extends iGeekLogger
{
	static final String kWorkingFileProperty = "indelible.workingFile";
	static final String kWorkingFileStatusProperty = "indelible.workingFileStatus";
	static final String kWorkingFileIsDirectoryProperty = "indelible.workingFileIsDirectory";

	public IndelibleLogger(String name)
	{
		super(name);
	}

	/**
	 * Hands the working file to the tree log and remote appenders of this logger and, while
	 * additivity allows, of its parents.
	 */
	public void setWorkingFile(FilePath workingPath, FileBackupStatus status, boolean isDirectory)
	{
		for (Category curCategory = this; curCategory != null; curCategory = curCategory.getParent())
		{
			Enumeration<?> appenders = curCategory.getAllAppenders();
			while (appenders.hasMoreElements())
			{
				Object curAppender = appenders.nextElement();
				if (curAppender instanceof IndelibleTreeLogAppender)
					((IndelibleTreeLogAppender)curAppender).setWorkingFile(workingPath, status, isDirectory);
				else if (curAppender instanceof IndelibleRemoteAppender)
					((IndelibleRemoteAppender<?>)curAppender).sendWorkingFile(this, workingPath, status, isDirectory);
			}
			if (!curCategory.getAdditivity())
				break;
		}
	}

	@Override
	public void callAppenders(LoggingEvent event)
	{
		String workingPath = event.getProperty(kWorkingFileProperty);
		if (workingPath != null)
		{
			String statusNum = event.getProperty(kWorkingFileStatusProperty);
			setWorkingFile(FilePath.getFilePath(workingPath), statusNum != null ? FileBackupStatus.getStatusForNum(Integer.parseInt(statusNum)) : null,
					Boolean.parseBoolean(event.getProperty(kWorkingFileIsDirectoryProperty)));
			return;
		}
		super.callAppenders(event);
	}

	/**
	 * The event that carries a setWorkingFile call to a remote logger.
	 */
	static LoggingEvent createWorkingFileEvent(IndelibleLogger logger, FilePath workingPath, FileBackupStatus status, boolean isDirectory)
	{
		LoggingEvent event = new LoggingEvent(IndelibleLogger.class.getName(), logger, org.apache.log4j.Level.OFF, "", null);
		event.setProperty(kWorkingFileProperty, workingPath.toString());
		if (status != null)
			event.setProperty(kWorkingFileStatusProperty, Integer.toString(status.getOperationNum()));
		event.setProperty(kWorkingFileIsDirectoryProperty, Boolean.toString(isDirectory));
		return event;
	}
}
