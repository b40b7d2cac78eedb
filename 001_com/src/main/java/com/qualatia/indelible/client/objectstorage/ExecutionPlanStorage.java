/*
 * Declares the RMI-facing contract for execution plan storage, so every method also throws
 * RemoteException. Its first group creates, updates, fetches, lists and deletes plans by
 * ExecutionPlanID. The later group exposes the generic object operations keyed by ObjectID, plus a
 * property search taking a PropertyMatcher. ExecutionPlanStorageImpl implements it by forwarding
 * each call to a local ExecutionPlanStorageIF.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanDisplayInfo;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

public interface ExecutionPlanStorage extends Remote
{
	public ScheduledExecutionPlan createScheduledExecutionPlan()
	throws RemoteException, IOException;
	public ImmediateExecutionPlan createImmediateExecutionPlan()
	throws RemoteException, IOException;
	public void updateExecutionPlan(ExecutionPlan newInfo, boolean deleteIfNotInUse)
	throws RemoteException, IOException;
	public ExecutionPlan retrieveExecutionPlan(ExecutionPlanID id)
	throws RemoteException, IOException;
	public ExecutionPlanDisplayInfo [] getExecutionPlansForUser()
	throws RemoteException, IOException;
	public void deleteExecutionPlan(ExecutionPlanID deleteID)
	throws RemoteException, IOException;

	public ExecutionPlan [] getExecutionPlans()
	throws RemoteException, IOException;
	
	/**
	 * Declares only RemoteException, so implementations must get this value without file I/O.
	 */
	public long getLastChangedTime()
	throws RemoteException;

	/**
	 * These generic methods work on ObjectID rather than ExecutionPlanID and return lists instead
	 * of arrays.
	 */
	public abstract void updateObject(ExecutionPlan newInfo)
			throws RemoteException, IOException;

	public abstract ExecutionPlan retrieveObject(ObjectID id)
			throws RemoteException, IOException;

	public abstract boolean deleteObject(ObjectID deleteID)
			throws RemoteException, IOException;

	public abstract ArrayList<ExecutionPlan> getObjectsForCurrentUser()
			throws RemoteException, IOException;

	public abstract ArrayList<ExecutionPlan> getObjects()
			throws RemoteException, IOException;

	public abstract ArrayList<ExecutionPlan> searchForPropertyMatches(
			String propertyName, PropertyMatcher matcher)
			throws RemoteException, IOException;
}
