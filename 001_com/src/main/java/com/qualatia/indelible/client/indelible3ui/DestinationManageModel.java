/*
 * Holds the destination chosen for management and answers the view's questions about it: whether
 * its info can be removed, whether it has a password, and its versioning and space figures.
 * Setting the destination also passes it to the owned ManageVersionsModel and fires the
 * destination property. Removal queues an immediate execution plan and then drops the destination
 * from OperationSetManager. A pass-phrase change reads the entered values from the
 * PassPhraseChangeModel and sends them to the ExecutorControl, so setExecutorControl must come
 * before the first getPassPhraseChangeModel, and that call must come before changePassPhrase.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.ExecutionAction;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.RemoveDestinationInfoAction;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.indeliblefs.exceptions.PermissionDeniedException;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class DestinationManageModel extends IndelibleChangeModel
{
	private BackupDest destination;
	/**
	 * Supplies the operation sets for the destination and is also handed to the
	 * ManageVersionsModel.
	 */
	private DestinationDetailModel parent;
	
	public final static String kDestinationPropertyName = "destination";
	
	private ExecutorControl executorControl;
	private PassPhraseChangeModel passPhraseChangeModel;
	private ManageVersionsModel manageVersionsModel;
	public DestinationManageModel(DestinationDetailModel parent)
	{
		super();
		this.parent = parent;
		manageVersionsModel = new ManageVersionsModel(parent);
	}
	
	public void setBackupDest(BackupDest destination)
	{
		BackupDest oldDestination = this.destination;
		this.destination = destination;
		// The versions model is updated before the event fires, so listeners find it already on
		// the new destination.
		manageVersionsModel.setSelectedDest(destination);
		firePropertyChange(kDestinationPropertyName, oldDestination, destination);
	}
	

	public boolean hasDeletableInfo() 
	{
		// Only LocalFSBackupDest destinations qualify; a null destination gives false.
		if (destination != null && destination instanceof LocalFSBackupDest)
			return true;
		return false;
	}
	
	public OperationSet[] getOperationSetsForDestination()
	{
		return parent.getOperationSetsForDestination();
	}	
	
	public boolean isCurrentSetRunningOrQueued()
	{
		return false;
	}
	
	public boolean jobExecuting()
	{
		return false;
	}
	
	public void removeDestinationInfo()
	{
		try
		{
			logger.info(Internationalization.__("Creating plan for immediate execution"));

			// The cast expects a LocalFSBackupDest, the only case hasDeletableInfo allows; any
			// other type throws ClassCastException, which the catch below logs.
			ExecutionAction action = new RemoveDestinationInfoAction((LocalFSBackupDest) destination);
			String setName = MessageFormat.format(Internationalization.__("Remove destination info for {0}"), destination.getName());
			// The destination is removed from the manager only if creating the plan did not throw.
			OperationSetManager.getOperationSetManager().createImmediateExecutionPlan(setName, action, null);
			OperationSetManager.getOperationSetManager().removeDestination(destination);
		} catch (Exception e) 
		{
			// Failures are only logged; the caller gets no indication.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
	}
	

	
	public void removeOperationSetsForDestination()
	{
		OperationSet [] removeSets = getOperationSetsForDestination();
		// Each set is removed on its own, so a failure is logged and the loop goes on with the
		// remaining sets.
		for (OperationSet curRemoveSet:removeSets)
		{
			try {
				OperationSetManager.getOperationSetManager().removeOperationSet(curRemoveSet);
			} catch (RemoteException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			} catch (UserNotFoundException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
	}

	public boolean hasPassword()
	{
		if (destination != null && destination instanceof LocalFSBackupDest)
		{
			return destination.getOptions().isPasswordProtected();	// Currently only supported for local destinations
		}
		return false;
	}
	
	public boolean showFreeSpace(){
		if (destination != null)
			return destination.freeSpaceAvailable();
		return false;
	}
	
	public boolean hasVersions()
	{
		// True when either the versioned or the versioned-removable option is set.
		if (destination != null && (destination.getOptions().isVersioned() || destination.getOptions().isVersionedRemovableDest()))
			return true ;
		return false;
	}
	
	/**
	 * Both space figures are 0 when no destination is set.
	 */
	public long getTotalSpace()
	{
		if (destination != null)
			return destination.getTotalSpace();
		return 0;
	}
	
	public long getFreeSpace()
	{
		if (destination != null)
			return destination.getFreeSpace();
		return 0;
	}
	
	public BackupDest getDestination()
	{
		return destination;
	}
	
	public ManageVersionsModel getManageVersionsModel()
	{
		return manageVersionsModel;
	}
	
	public PassPhraseChangeModel getPassPhraseChangeModel() 
	{
		// Created once and reused; it keeps the ExecutorControl present at the first call, so a
		// later setExecutorControl does not reach it.
		if (passPhraseChangeModel == null)
		{
			passPhraseChangeModel = new PassPhraseChangeModel();
			passPhraseChangeModel.setExecutorControl(executorControl);
		}
		// The old hint and keys are refreshed from the current destination on every call, so
		// destination must not be null here.
		passPhraseChangeModel.setOldHint(destination.getEncryptionHint());
		passPhraseChangeModel.setOldEncryptionKeys(destination.getEncryptionKeys());
		return passPhraseChangeModel;
	}

	public void changePassPhrase() throws RemoteException, PermissionDeniedException, IOException 
	{
		// Reads what the user entered into the model from getPassPhraseChangeModel; if that was
		// never called, passPhraseChangeModel is null and this throws.
		char[] oldPassPhrase = passPhraseChangeModel.getOldPassPhrase();
		char[] newPassPhrase = passPhraseChangeModel.getPassPhrase();
		String newHint = passPhraseChangeModel.getHint();
		executorControl.changePassword(destination, oldPassPhrase, newPassPhrase, newHint);
		// Local destinations then call readInfo to reload their stored info after the change.
		if (destination instanceof LocalFSBackupDest)
			((LocalFSBackupDest)destination).readInfo();
	}

	public void setExecutorControl(ExecutorControl executorControl) 
	{
		this.executorControl = executorControl;
	}
}
