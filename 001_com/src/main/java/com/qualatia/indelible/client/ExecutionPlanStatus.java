/*
 * Records one run of an execution plan: the plan's ID and name, start and finish times, the three
 * log file paths, and the per-action statuses in the order they were added. ExecutionPlan.execute
 * creates it through storage, calls addActionStatus after each action and sets the finish time at
 * the end. The error count accumulates from each added status, and getBackupDests gathers the
 * destinations of all of them.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.FilePath;

import java.util.ArrayList;
import java.util.Date;

/**
 * Status of a ExecutionPlan. 
 * @see ExecutionPlan
 */


public class ExecutionPlanStatus extends SimpleIndelibleObject
{
	static final long serialVersionUID = -3505685357924105816L;
	/**
	 * Registers ExecutionPlanStatusID as the ID type for ExecutionPlanStatus objects in
	 * ObjectIDFactory.
	 */
	public static void initMapping()
	{
		ObjectIDFactory.addMapping(ExecutionPlanStatus.class, ExecutionPlanStatusID.class);
	}
	private ExecutionPlanID planID;
	private String planName;
	private Date planStarted, planFinished;
	private ArrayList<ExecutionActionStatus> actionStatuses;
	private int numWarnings;
	private int numErrors;
	private FilePath summaryLogFilePath;
	private FilePath verboseLogFilePath;
	private FilePath treeLogFilePath;
	private boolean dontNotifyUser;

	public ExecutionPlanStatus(ExecutionPlanStatusID statusID, ExecutionPlanID planID, String planName, FilePath summaryLogFilePath, FilePath verboseLogFilePath, FilePath treeLogFilePath, Date planStarted, boolean dontNotifyUser)
	{
		// oid is inherited and set directly to the ID supplied by the creator.
		this.oid = statusID;
		this.planID = planID;
		this.planName = planName;
		this.actionStatuses = new ArrayList<ExecutionActionStatus>();
		this.summaryLogFilePath = summaryLogFilePath;
		this.verboseLogFilePath = verboseLogFilePath;
		this.treeLogFilePath = treeLogFilePath;
		this.planStarted = planStarted;
		this.dontNotifyUser = dontNotifyUser;
	}
	

	public Date getPlanFinished()
	{
		// Null until setPlanFinished is called, so an unfinished run shows "f:null" in toString.
		return planFinished;
	}


	public void setPlanFinished(Date planFinished)
	{
		this.planFinished = planFinished;
	}


	public Date getPlanStarted()
	{
		return planStarted;
	}


	public void setPlanStarted(Date planStarted)
	{
		this.planStarted = planStarted;
	}


	public int getNumErrors()
	{
		return numErrors;
	}
	
	public int getNumWarnings()
	{
		return numWarnings;
	}

	/**
	 * 
	 * @return The ExecutionPlanID of the plan that corresponds to this plan status
	 */
	public ExecutionPlanID getPlanID()
	{
		return planID;
	}


	/**
	 * 
	 * @return The name of the plan that corresponds to this plan status
	 */
	public String getPlanName()
	{
		return planName;
	}

	public boolean hasProblems()
	{
		// True when the errors and warnings together exceed zero.
		return numErrors + numWarnings > 0;
	}
	
	public boolean hasErrors()
	{
		return numErrors > 0;
	}
	
	public boolean hasWarnings()
	{
		return numWarnings > 0;
	}
	
	
	public void addActionStatus(ExecutionActionStatus statusToAdd)
	{
		// A running total. For example, adding statuses with 2 and 3 errors gives 5, and adding
		// the same status twice counts it twice.
		numErrors += statusToAdd.getNumberErrors();
		actionStatuses.add(statusToAdd);
	}
	
	public ExecutionActionStatus [] getStatuses()
	{
		// Returns a copy, so callers cannot change the stored list through the array.
		ExecutionActionStatus[] returnStatuses = new ExecutionActionStatus[actionStatuses.size()];
		returnStatuses = actionStatuses.toArray(returnStatuses);
		return returnStatuses;
	}

	public FilePath getSummaryLogFilePath()
	{
		return summaryLogFilePath;
	}

	public FilePath getVerboseLogFilePath()
	{
		return verboseLogFilePath;
	}

	/**
	 * @return the treeLogFilePath
	 */
	public FilePath getTreeLogFilePath()
	{
		return treeLogFilePath;
	}


	public boolean isDontNotifyUser()
	{
		return dontNotifyUser;
	}


	public BackupDest[] getBackupDests()
	{
		ArrayList<BackupDest>returnDestsList = new ArrayList<BackupDest>();
		// Concatenates each status's destinations in action order and keeps duplicates.
		for (ExecutionActionStatus curStatus:actionStatuses)
		{
			for (BackupDest addDest:curStatus.getBackupDest())
				returnDestsList.add(addDest);
		}
		BackupDest[] returnDests = returnDestsList.toArray(new BackupDest[returnDestsList.size()]); 

		return returnDests;
	}


	public String toString()
	{
		// Gives the plan name, the ID in parentheses, the start and finish times and the error
		// count.
		return planName+" ("+planID+") "+"s:"+planStarted+" f:"+planFinished+" errors = "+numErrors;
	}

}
