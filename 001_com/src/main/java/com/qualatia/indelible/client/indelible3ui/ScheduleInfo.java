/*
 * Pairs a scheduled execution plan with the operation set ID it belongs to and answers the plan's
 * next execution time.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.oid.OperationSetID;

import java.util.Date;

class ScheduleInfo
{
	private ScheduledExecutionPlan	plan;
	private OperationSetID operationSetID;
	
	ScheduleInfo(ScheduledExecutionPlan plan, OperationSetID operationSetID)
	{
		this.plan = plan;
		this.operationSetID = operationSetID;
	}
	
	public ScheduledExecutionPlan getPlan()
	{
		return plan;
	}
	
	public OperationSetID getOperationSetID()
	{
		return operationSetID;
	}
	
	public Date getNextExecutionTime()
	{
		// Worked out again from the current clock on each call, so repeated calls can differ.
		return plan.getNextExecutionTime(new Date());
	}
}
