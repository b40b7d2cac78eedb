/*
 * Exposes an ExecutionPlanStorageIF over RMI by forwarding each ExecutionPlanStorage call
 * unchanged to a wrapped core and returning its result. It holds no state apart from that core,
 * and it adds no checks or conversions of its own. Calls that create, update, list for a user or
 * delete are synchronized on this wrapper, while the others are not, so those calls rely on the
 * core's own locking.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanDisplayInfo;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

public class ExecutionPlanStorageImpl extends IndelibleUnicastRemoteObject implements ExecutionPlanStorage 
{
	private ExecutionPlanStorageIF core;
	
	private static final long serialVersionUID = -279338939491078744L;

	/**
	 * The core must be non-null, because every method dereferences it without a check.
	 */
	public ExecutionPlanStorageImpl(ExecutionPlanStorageIF core) throws IOException
	{
		this.core = core;
	}

	public synchronized ScheduledExecutionPlan createScheduledExecutionPlan()
			throws RemoteException, IOException
	{
		return core.createScheduledExecutionPlan();
	}

	public synchronized ImmediateExecutionPlan createImmediateExecutionPlan()
			throws RemoteException, IOException
	{
		return core.createImmediateExecutionPlan();
	}

	public synchronized void updateExecutionPlan(ExecutionPlan newInfo,
			boolean deleteIfNotInUse) throws RemoteException, IOException
	{
		core.updateExecutionPlan(newInfo, deleteIfNotInUse);
	}

	/**
	 * Not synchronized on this wrapper; with ExecutionPlanStorageCore as the core, retrieveObject
	 * locks the core and checks transient plans first.
	 */
	public ExecutionPlan retrieveExecutionPlan(ExecutionPlanID id)
			throws RemoteException, IOException
	{
		return core.retrieveExecutionPlan(id);
	}

	public synchronized ExecutionPlanDisplayInfo[] getExecutionPlansForUser()
			throws RemoteException, IOException
	{
		return core.getExecutionPlansForUser();
	}
	
	public synchronized void deleteExecutionPlan(ExecutionPlanID deleteID)
	throws RemoteException, IOException
	{
		core.deleteExecutionPlan(deleteID);
	}

	public long getLastChangedTime() throws RemoteException
	{
		return core.getLastChangedTime();
	}

	/**
	 * Goes straight to the core's updateObject, so the owner check and initiator notification done
	 * by ExecutionPlanStorageCore.updateExecutionPlan are not applied on this path.
	 */
	public void updateObject(ExecutionPlan newInfo) throws RemoteException,
			IOException
	{
		core.updateObject(newInfo);
	}

	public ExecutionPlan retrieveObject(ObjectID id) throws RemoteException,
			IOException
	{
		return core.retrieveObject(id);
	}

	public boolean deleteObject(ObjectID deleteID) throws RemoteException,
			IOException
	{
		return core.deleteObject(deleteID);
	}

	public ArrayList<ExecutionPlan> getObjectsForCurrentUser()
			throws RemoteException, IOException
	{
		return core.getObjectsForCurrentUser();
	}

	public ArrayList<ExecutionPlan> getObjects() throws RemoteException,
			IOException
	{
		return core.getObjects();
	}

	public ArrayList<ExecutionPlan> searchForPropertyMatches(
			String propertyName, PropertyMatcher matcher)
			throws RemoteException, IOException
	{
		return core.searchForPropertyMatches(propertyName, matcher);
	}

	/**
	 * With ExecutionPlanStorageCore as the core, this call can delete stale unhealthy plans as a
	 * side effect before returning.
	 */
	public ExecutionPlan[] getExecutionPlans() throws RemoteException,
			IOException
	{
		return core.getExecutionPlans();
	}

}
