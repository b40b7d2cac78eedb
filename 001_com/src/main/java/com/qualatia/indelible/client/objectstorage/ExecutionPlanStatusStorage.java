package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.indelible.client.logging.remote.IndelibleTreeLogFileRemote;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public interface ExecutionPlanStatusStorage extends ObjectStorageIF<ExecutionPlanStatus>
{
	/**
	 * Creates and stores the status of a run of executionPlan that starts at planStarted.
	 */
	public ExecutionPlanStatus createExecutionPlanStatus(ExecutionPlan executionPlan, FilePath summaryLogFilePath, FilePath verboseLogFilePath,
			FilePath treeLogFilePath, Date planStarted, boolean dontNotifyUser) throws RemoteException, IOException;

	/**
	 * The statuses of the current user, oldest start first.
	 */
	public ExecutionPlanStatus [] getStatuses() throws RemoteException, IOException;

	/**
	 * The statuses of the current user, by the ID of each backup or synchronization set that one
	 * of their actions worked on; each list oldest start first.
	 */
	public HashMap<OperationSetID, ArrayList<ExecutionPlanStatus>> getStatusesByBackupSet() throws RemoteException, IOException;

	/**
	 * Opens the tree log file of the status with the given ID.
	 */
	public IndelibleTreeLogFileRemote getLogFileForExecutionPlanStatus(ObjectID statusID) throws RemoteException, IOException;
}
