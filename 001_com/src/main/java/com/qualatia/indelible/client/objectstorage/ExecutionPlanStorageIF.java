/*
 * Defines the local, non-RMI contract for execution plan storage, layered on the generic
 * ObjectStorageIF for ExecutionPlan. It carries the same plan operations as ExecutionPlanStorage
 * without RemoteException. ExecutionPlanStorageCore implements it, and ExecutionPlanStorageImpl
 * holds one and forwards to it.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanDisplayInfo;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.oid.ExecutionPlanID;

import java.io.IOException;

public interface ExecutionPlanStorageIF extends ObjectStorageIF<ExecutionPlan>
{
	public ScheduledExecutionPlan createScheduledExecutionPlan()
	throws IOException;
	public ImmediateExecutionPlan createImmediateExecutionPlan()
	throws IOException;
	public void updateExecutionPlan(ExecutionPlan newInfo, boolean deleteIfNotInUse)
	throws IOException;
	public ExecutionPlan retrieveExecutionPlan(ExecutionPlanID id)
	throws IOException;
	public ExecutionPlanDisplayInfo [] getExecutionPlansForUser()
	throws IOException;
	/**
	 * Unlike getExecutionPlansForUser, which returns display info for the current user's plans,
	 * this returns full plan objects.
	 */
	public ExecutionPlan [] getExecutionPlans()
	throws IOException;
	public void deleteExecutionPlan(ExecutionPlanID deleteID)
	throws IOException;
}
