/*
 * Serializable status record for one plan run that collects per-action statuses in arrival order
 * and keeps running totals of warnings and errors. Each addActionStatus call adds that action's
 * counts to the totals, so the has-methods reflect every status added so far; the start and finish
 * times stay null until their setters are called.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;

import java.util.ArrayList;
import java.util.Date;

public class ExecutionPlanStatus extends SimpleIndelibleObject
{
	static final long serialVersionUID = -3505685357924105816L;
	private ExecutionPlanStatusID statusID;
	private ExecutionPlanID planID;
	private String planName;
	private Date planStarted, planFinished;
	private ArrayList actionStatuses;
	private int numWarnings, numErrors;

	public ExecutionPlanStatus(ExecutionPlanStatusID statusID, ExecutionPlanID planID, String planName)
	{
		this.statusID = statusID;
		this.planID = planID;
		this.planName = planName;
		this.actionStatuses = new ArrayList();
	}

	public Date getPlanFinished()
	{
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

	public ExecutionPlanID getPlanID()
	{
		return planID;
	}

	public String getPlanName()
	{
		return planName;
	}

	public boolean hasProblems()
	{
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
	
	/**
	 * Example: adding statuses with 2 warnings and 0 errors, then 0 warnings and 1 error, gives
	 * totals of 2 and 1, so hasProblems, hasErrors and hasWarnings all return true; a null status
	 * throws before anything changes.
	 */
	public void addActionStatus(ExecutionActionStatus statusToAdd)
	{
		numWarnings += statusToAdd.getNumberWarnings();
		numErrors += statusToAdd.getNumberErrors();
		actionStatuses.add(statusToAdd);
	}

	/**
	 * Returns a new array in insertion order, so callers cannot alter the stored list through it.
	 */
	public ExecutionActionStatus[] getStatuses()
	{
		ExecutionActionStatus[] returnStatuses = new ExecutionActionStatus[actionStatuses.size()];
		returnStatuses = (ExecutionActionStatus[])actionStatuses.toArray(returnStatuses);
		return returnStatuses;
	}
}
