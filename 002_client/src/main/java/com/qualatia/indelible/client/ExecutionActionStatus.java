/*
 * Serializable record of one action's run, holding its warning and error counts, start and finish
 * times and log file. Every value is set once by the constructor and only read back through
 * getters, and ExecutionPlanStatus.addActionStatus adds its counts into the plan totals.
 */
package com.qualatia.indelible.client;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class ExecutionActionStatus implements Serializable
{
	private int numberWarnings, numberErrors;
	private Date startedTime, finishedTime;
	private File logFile;
	static final long serialVersionUID = 5495197104414708881L;
	
	public ExecutionActionStatus(int numberWarnings, int numberErrors, Date startedTime, Date finishedTime, File logFile)
	{
		this.numberWarnings = numberWarnings;
		this.numberErrors = numberErrors;
		this.startedTime = startedTime;
		this.finishedTime = finishedTime;
		this.logFile = logFile;
	}

	public Date getFinishedTime()
	{
		return finishedTime;
	}

	public File getLogFile()
	{
		return logFile;
	}

	public int getNumberErrors()
	{
		return numberErrors;
	}

	public int getNumberWarnings()
	{
		return numberWarnings;
	}

	public Date getStartedTime()
	{
		return startedTime;
	}
}
