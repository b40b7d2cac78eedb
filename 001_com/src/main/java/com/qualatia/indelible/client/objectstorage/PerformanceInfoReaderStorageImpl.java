/*
 * Keeps PerformanceInfo objects in an in-memory HashMap keyed by their PerformanceInfoID, so the
 * contents last only as long as this instance. createPerformanceInfoReader adds an entry with an
 * ID from the factory, and updateObject replaces the entry for an object's ID.
 * getPerformanceInfoReaderForExecutionPlanStatusID finds an entry by scanning the values.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.PerformanceInfoID;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.indelible.server.PerformanceInfoReaderIF;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PerformanceInfoReaderStorageImpl implements PerformanceInfoReaderStorage
{
	private static final long serialVersionUID = -8615365480813074127L;
	private ObjectIDFactory oidFactory;
	/**
	 * HashMap is not synchronized itself, so every method here that touches the map holds the
	 * instance lock.
	 */
	private HashMap<PerformanceInfoID, PerformanceInfo>storage;
	private long lastChangedTime;
	
	public PerformanceInfoReaderStorageImpl(ObjectIDFactory oidFactory) throws RemoteException
	{
		storage = new HashMap<PerformanceInfoID, PerformanceInfo>();
		this.oidFactory = oidFactory;
	}
	
	/**
	 * Each call adds a new entry, even for a status ID that is already present, so several readers
	 * can share one status ID.
	 */
	public synchronized PerformanceInfoReaderIF createPerformanceInfoReader(ExecutionPlanStatusID executionPlanStatusID) throws RemoteException, IOException
	{
		PerformanceInfoID newInfoID = (PerformanceInfoID)oidFactory.getNewOID(PerformanceInfo.class);
		PerformanceInfo returnInfo = new PerformanceInfo(newInfoID, executionPlanStatusID);
		storage.put(newInfoID, returnInfo);
		return returnInfo;
	}

	public long getLastChangedTime() throws RemoteException
	{
		return lastChangedTime;
	}

	public synchronized void updateObject(IndelibleObject newInfo) throws RemoteException, IOException
	{
		// Both the key and the value are cast, so an object whose ID is not a PerformanceInfoID,
		// or that is not a PerformanceInfo, throws ClassCastException. An existing entry under the
		// same ID is replaced.
		storage.put((PerformanceInfoID)newInfo.getOID(), (PerformanceInfo) newInfo);
	}
	
	public synchronized void updateObject(PerformanceInfoReaderIF newInfo) throws RemoteException, IOException
	{
		storage.put((PerformanceInfoID)newInfo.getOID(), (PerformanceInfo) newInfo);
	}

	public synchronized PerformanceInfoReaderIF retrieveObject(ObjectID id) throws RemoteException, IOException
	{
		return storage.get(id);
	}

	public synchronized boolean deleteObject(ObjectID deleteID) throws RemoteException, IOException
	{
		// Returns true only if an entry existed under deleteID.
		return (storage.remove(deleteID) != null);
	}

	public ArrayList<PerformanceInfoReaderIF> getObjectsForCurrentUser() throws RemoteException, IOException
	{
		return null;
	}

	public synchronized ArrayList<PerformanceInfoReaderIF> getObjects() throws RemoteException, IOException
	{
		// The values are copied into a new list, so later changes to the map do not alter it; the
		// PerformanceInfo objects themselves are shared.
		ArrayList<PerformanceInfoReaderIF> returnList = new ArrayList<PerformanceInfoReaderIF>(storage.values());
		return returnList;
	}

	public ArrayList<PerformanceInfoReaderIF> searchForPropertyMatches(
			String propertyName, PropertyMatcher valueToSearchWith)
			throws RemoteException, IOException
	{
		return null;
	}

	/**
	 * Scans every entry and returns the first whose status ID equals the argument, or null if none
	 * does. When several entries share the ID, which one is returned follows HashMap iteration
	 * order and is not fixed.
	 */
	public synchronized PerformanceInfoReaderIF getPerformanceInfoReaderForExecutionPlanStatusID(
			ExecutionPlanStatusID executionPlanStatusID)
			throws RemoteException
	{
		Collection<PerformanceInfo> curInfos = storage.values();
		for (PerformanceInfo curInfo : curInfos)
		{
			if (curInfo.getExecutionPlanStatusID().equals(executionPlanStatusID))
				return curInfo;
		}
		return null;
	}

}
