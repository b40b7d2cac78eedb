/*
 * Holds a log file with its name and its start and end times.
 */
package com.qualatia.indelible.client.executor;

import java.io.File;
import java.util.Date;

public class LogFileInfo implements Comparable<LogFileInfo>
{
	private File logFile;
	private String name;
	private Date start;
	private Date end;
	
	public LogFileInfo(File inLogFile, String inName, Date inStart, Date inEnd)
	{
		logFile = inLogFile;
		name = inName;
		start = inStart;
		end = inEnd;
	}
	
	public Date getEnd()
	{
		return end;
	}
	public File getLogFile()
	{
		return logFile;
	}
	public String getName()
	{
		return name;
	}
	public Date getStart()
	{
		return start;
	}

	@Override
	public int compareTo(LogFileInfo o) 
	{
		// Negating the start comparison sorts newest first: a log that started later compares as
		// smaller and comes before an earlier one.
		return -start.compareTo(o.start);
	}

}
