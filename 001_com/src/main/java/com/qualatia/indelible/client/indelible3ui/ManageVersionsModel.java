/*
 * Model for managing a destination's versions: it reads the version list from the parent
 * DestinationDetailModel's restore root. It queues an old-version cleanup for the selected
 * destination as an immediate execution plan. setSelectedDest fires kDestinationPropertyName, and
 * ManageVersionsController uses that event to refresh.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.OldVersionCleanupAction;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class ManageVersionsModel extends IndelibleChangeModel {
	private ExecutionPlanStorageIF eps;
	private BackupDest selectedDest;
	private DestinationDetailModel parent;
	public static final String kDestinationPropertyName = "destination";
	
	public ManageVersionsModel(DestinationDetailModel parent)
	{
		this.parent = parent;
	}
	
	public void setSelectedDest(BackupDest selectedDest)
	{
		BackupDest oldDestination = this.selectedDest;
		this.selectedDest = selectedDest;
		firePropertyChange(kDestinationPropertyName, oldDestination, selectedDest);
	}
	
	public VersionInfo [] getVersions()
	{
		// Returns an empty array, never null, when the parent has no versions, the root is null or
		// reading fails with an IOException.
		VersionInfo[] returnVersionDates = new VersionInfo[0];
		if (parent.hasVersions())
		{
			RestoreItemRoot root = (RestoreItemRoot) parent.getRoot();
			if (root != null)
				try {
					returnVersionDates = root.getVersions();
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
		}
		return returnVersionDates;
	}
	
	public void runCleanup()
	{
		// Create an execution plan holding the cleanup action for the selected destination and hand it to the plan storage

		OldVersionCleanupAction cleanupAction = new OldVersionCleanupAction();
		try {
			ImmediateExecutionPlan execPlan = eps.createImmediateExecutionPlan();
			cleanupAction.setDestinationToClean(selectedDest);
			execPlan.appendExecutionAction(cleanupAction);
			execPlan.setReadyToExecute(true);
			eps.updateExecutionPlan(execPlan, true);
		} catch (RemoteException e) {
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception RemoteException"), e);
		}
		catch (IOException e)
		{
			Logger exceptionLogger = Logger.getLogger(getClass());
			exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
		}
	}

	public void setExecutionPlanStorage(ExecutionPlanStorageIF newEPS) 
	{
		eps = newEPS;
	}
}
