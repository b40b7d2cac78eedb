/*
 * Keeps ExecutionPlanStatus objects in the directory named by its property.
 * createExecutionPlanStatus allocates an ID, builds the status and stores it. getStatuses returns
 * the current user's statuses sorted by start. getStatusesByBackupSet builds on getStatuses, so
 * its lists inherit that order. getLogFileForExecutionPlanStatus looks up a stored status and
 * opens its tree log as a new remote object.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.BackupExecutionActionStatus;
import com.qualatia.indelible.client.ExecutionActionStatus;
import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.SynchronizationExecutionActionStatus;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFile;
import com.qualatia.indelible.client.logging.remote.IndelibleTreeLogFileRemote;
import com.qualatia.indelible.client.logging.remote.IndelibleTreeLogFileRemoteImpl;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ExecutionPlanStatusStorageImpl extends ObjectStorageCore<ExecutionPlanStatus> implements ExecutionPlanStatusStorage
{
	private static final long serialVersionUID = -2268236587745932410L;

	public ExecutionPlanStatusStorageImpl(ObjectIDFactory inOIDFactory, MonitoredProperties initProperties) throws RemoteException
	{
		// If the property is absent, getProperty returns null and new File(null) throws
		// NullPointerException, so the storage cannot be built without it.
		super(inOIDFactory, new File(initProperties.getProperty("com.qualatia.indelible.client.ExecutionPlanStatusStorageDirName")));
	}

	public synchronized ExecutionPlanStatus createExecutionPlanStatus(ExecutionPlan executionPlan, FilePath summaryLogFilePath,
			FilePath verboseLogFilePath, FilePath treeLogFilePath, Date planStarted, boolean dontNotifyUser) throws RemoteException, IOException
	{
		// The method is synchronized, so two runs started at once allocate IDs and store their
		// statuses one after the other.
		ExecutionPlanStatusID statusID = (ExecutionPlanStatusID)getNewOID(ExecutionPlanStatus.class);
		ExecutionPlanStatus newStatus = new ExecutionPlanStatus(statusID, (ExecutionPlanID)executionPlan.getOID(), executionPlan.getName(),
				summaryLogFilePath, verboseLogFilePath, treeLogFilePath, planStarted, dontNotifyUser);
		// A run's status belongs to its plan's user, also where a subprocess engine, as root, creates it
		newStatus.setOwner(executionPlan.getOwner());
		logger.info(new InfoLogMessage("Creating execution plan status {0} for {1}", statusID, executionPlan.getName()));
		// The status is stored before it is returned, so a later getStatuses for the owner already
		// includes it.
		createObject(newStatus);
		return newStatus;
	}

	public ExecutionPlanStatus [] getStatuses() throws RemoteException, IOException
	{
		// Only the caller's own statuses are included, so both listing methods show one user's
		// runs.
		ArrayList<ExecutionPlanStatus> statuses = getObjectsForCurrentUser();
		sortByStart(statuses);
		return statuses.toArray(new ExecutionPlanStatus[statuses.size()]);
	}

	public HashMap<OperationSetID, ArrayList<ExecutionPlanStatus>> getStatusesByBackupSet() throws RemoteException, IOException
	{
		HashMap<OperationSetID, ArrayList<ExecutionPlanStatus>> returnMap = new HashMap<OperationSetID, ArrayList<ExecutionPlanStatus>>();
		// Statuses are visited in start order and only ever appended, so each list in the map
		// stays oldest first.
		for (ExecutionPlanStatus curStatus:getStatuses())
		{
			for (ExecutionActionStatus curActionStatus:curStatus.getStatuses())
			{
				// Actions that are neither backup nor synchronization actions, or that carry no
				// set ID, add nothing to the map.
				OperationSetID setID = null;
				if (curActionStatus instanceof BackupExecutionActionStatus)
					setID = ((BackupExecutionActionStatus)curActionStatus).getBackupSetID();
				else if (curActionStatus instanceof SynchronizationExecutionActionStatus)
					setID = ((SynchronizationExecutionActionStatus)curActionStatus).getSynchronizeSetID();
				if (setID == null)
					continue;
				ArrayList<ExecutionPlanStatus> setStatuses = returnMap.get(setID);
				if (setStatuses == null)
				{
					setStatuses = new ArrayList<ExecutionPlanStatus>();
					returnMap.put(setID, setStatuses);
				}
				// A run with two actions on the same set would otherwise be listed twice. The
				// check scans the list, so its cost grows with the set's history.
				if (!setStatuses.contains(curStatus))
					setStatuses.add(curStatus);
			}
		}
		return returnMap;
	}

	public IndelibleTreeLogFileRemote getLogFileForExecutionPlanStatus(ObjectID statusID) throws RemoteException, IOException
	{
		ExecutionPlanStatus status = retrieveObject(statusID);
		FilePath treeLogFilePath = status.getTreeLogFilePath();
		// Statuses created without a tree log path have nothing to open, and the caller gets
		// FileNotFoundException, an IOException.
		if (treeLogFilePath == null)
			throw new FileNotFoundException("Execution plan status " + statusID + " has no tree log file");
		// Each call opens the file anew and exports a separate remote object, so two viewers of
		// one status get independent iterators.
		return new IndelibleTreeLogFileRemoteImpl(new IndelibleTreeLogFile(treeLogFilePath));
	}

	private static void sortByStart(ArrayList<ExecutionPlanStatus> statuses)
	{
		// Collections.sort is stable, so statuses with equal start times keep the order that
		// getObjectsForCurrentUser gave them.
		Collections.sort(statuses, new Comparator<ExecutionPlanStatus>()
		{
			public int compare(ExecutionPlanStatus status1, ExecutionPlanStatus status2)
			{
				Date start1 = status1.getPlanStarted(), start2 = status2.getPlanStarted();
				if (start1 == null || start2 == null)
					return start1 == null ? (start2 == null ? 0 : -1) : 1;
				return start1.compareTo(start2);
			}
		});
	}
}
