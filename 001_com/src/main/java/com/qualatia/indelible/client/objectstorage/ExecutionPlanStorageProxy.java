/*
 * Every method is a single pass-through call with no caching or conversion, so results are exactly
 * what the executor returns. A RemoteException reaches the caller as an IOException, or as a
 * RemoteException where that is all the method declares. The proxy holds no state apart from the
 * remote reference.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanDisplayInfo;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ObjectID;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Client-side adapter that presents the executor's remote ExecutionPlanStorage as an
 * ExecutionPlanStorageIF; every call goes to the executor.
 */
public class ExecutionPlanStorageProxy implements ExecutionPlanStorageIF
{
	/**
	 * The only state; calls on one proxy share this one connection to the executor's storage.
	 */
	private ExecutionPlanStorage remoteStorage;

	public ExecutionPlanStorageProxy(ExecutionPlanStorage remoteStorage)
	{
		this.remoteStorage = remoteStorage;
	}

	public ScheduledExecutionPlan createScheduledExecutionPlan() throws IOException
	{
		// The plan's ID and stored record are created on the executor, and the caller receives the
		// result of that call.
		return remoteStorage.createScheduledExecutionPlan();
	}

	public ImmediateExecutionPlan createImmediateExecutionPlan() throws IOException
	{
		return remoteStorage.createImmediateExecutionPlan();
	}

	public void updateExecutionPlan(ExecutionPlan newInfo, boolean deleteIfNotInUse) throws IOException
	{
		// deleteIfNotInUse is passed through as given; what it does is decided by the executor's
		// storage.
		remoteStorage.updateExecutionPlan(newInfo, deleteIfNotInUse);
	}

	public ExecutionPlan retrieveExecutionPlan(ExecutionPlanID id) throws IOException
	{
		return remoteStorage.retrieveExecutionPlan(id);
	}

	public ExecutionPlanDisplayInfo[] getExecutionPlansForUser() throws IOException
	{
		return remoteStorage.getExecutionPlansForUser();
	}

	public ExecutionPlan[] getExecutionPlans() throws IOException
	{
		return remoteStorage.getExecutionPlans();
	}

	public void deleteExecutionPlan(ExecutionPlanID deleteID) throws IOException
	{
		remoteStorage.deleteExecutionPlan(deleteID);
	}

	public long getLastChangedTime() throws RemoteException
	{
		// Declares only RemoteException, matching the remote method, so this call reports failure
		// only as a remote failure.
		return remoteStorage.getLastChangedTime();
	}

	public void updateObject(ExecutionPlan updateObject) throws RemoteException, IOException
	{
		// These ObjectStorageIF methods are forwarded the same way, so generic storage callers and
		// plan-specific callers reach the same remote storage.
		remoteStorage.updateObject(updateObject);
	}

	public ExecutionPlan retrieveObject(ObjectID retrieveID) throws RemoteException, IOException
	{
		return remoteStorage.retrieveObject(retrieveID);
	}

	public boolean deleteObject(ObjectID deleteID) throws RemoteException, IOException
	{
		return remoteStorage.deleteObject(deleteID);
	}

	public ArrayList<ExecutionPlan> getObjectsForCurrentUser() throws RemoteException, IOException
	{
		return remoteStorage.getObjectsForCurrentUser();
	}

	public ArrayList<ExecutionPlan> getObjects() throws RemoteException, IOException
	{
		return remoteStorage.getObjects();
	}

	public ArrayList<ExecutionPlan> searchForPropertyMatches(String propertyName, PropertyMatcher searchForValue) throws RemoteException, IOException
	{
		// searchForValue is an argument of a remote call, so under RMI it must be serializable or
		// itself a remote object.
		return remoteStorage.searchForPropertyMatches(propertyName, searchForValue);
	}
}
