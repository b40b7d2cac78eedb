/*
 * Builds and starts a one-off compare plan for the item picked in the selector model against a
 * chosen backup destination and source. runCompare returns at once; a new thread creates an
 * immediate plan holding one CompareExecutionAction, names and saves it, then polls the executor.
 * Once a plan with that name is running and exposes its compare root, a CompareInfo goes to
 * completed(); any Throwable goes to failed() instead. The storage, executor, destination and
 * source setters must be called before runCompare.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.CompareExecutionAction;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStorageIF;
import com.qualatia.indelible.client.operationqueue.RemoteBackupItemDirectory;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.Volume;
import com.qualatia.util.async.AsyncCompletion;
import com.qualatia.util.async.ComboFutureBase;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.WarnLogMessage;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class CompareToModel
{
    private VolumeDirectorySelectorModel selectorModel;
    
    // This is the backup destination that we will compare to
    private BackupDest compareBackupDestination; 
    /**
     * Passed to the compare action as the secondary source.
     */
    private BackupSrc compareBackupSource;
    private ExecutionPlanStorageIF executionPlanStorage;
    private ExecutorControl executorControl;
    private boolean compareData;
    public CompareToModel()
    {
        selectorModel = new VolumeDirectorySelectorModel();
    }
    public VolumeDirectorySelectorModel getSelectorModel()
    {
        return selectorModel;
    }
    public void setExecutionPlanStorage(
            ExecutionPlanStorageIF executionPlanStorage)
    {
        this.executionPlanStorage = executionPlanStorage;
    }
    public void setExecutorControl(ExecutorControl executorControl)
    {
        this.executorControl = executorControl;
    }
    public void setCompareBackupDestination(BackupDest sourceBackupDestination)
    {
        this.compareBackupDestination = sourceBackupDestination;
    }

    /**
     * The completion handler is called on the new thread, not on the caller's.
     */
    public void runCompare(AsyncCompletion<CompareInfo, Void> completionHandler)
    {
        new ComboFutureBase<CompareInfo>();
        Thread startCompareThread = new Thread(new Runnable()
        {
			@Override
			public void run() {
				runCompareBackground(completionHandler);
			}
        });
        startCompareThread.start();
    }

	private void runCompareBackground(AsyncCompletion<CompareInfo, Void> completionHandler) {
    	try
    	{
    		Logger.getLogger(getClass()).warn(new WarnLogMessage("Setting up for runRestore"));
    		ImmediateExecutionPlan execPlan = executionPlanStorage.createImmediateExecutionPlan();
    		CompareExecutionAction compareAction = new CompareExecutionAction();
    		// A Volume selection compares the volume from its root. Any other selection is cast to
    		// ClientFile; a failing cast is caught below and reported through failed().
    		Object selectedObject = selectorModel.getSelected();
    		Volume compareVolume;
    		FilePath primaryFilePath;
    		if (selectedObject instanceof Volume)
    		{
    			compareVolume = (Volume)selectedObject;
    			primaryFilePath = compareVolume.getRoot().getFilePath();
    		}
    		else
    		{
    			ClientFile compareFile = (ClientFile)selectedObject;
    			primaryFilePath = compareFile.getFilePath();
    			compareVolume = compareFile.getVolume();
    		}
    		compareAction.setPrimaryFilePath(primaryFilePath);
    		compareAction.setSecondaryBackupDest(compareBackupDestination);
    		compareAction.setSecondaryBackupSrc(compareBackupSource);
    		compareAction.setCompareData(compareData);
    		// The plan name is what the wait loop matches against; for example a destination named
    		// "Archive" and path "/Data" give "Compare Archive with /Data".
    		String comparePlanName = MessageFormat.format(Internationalization.__("Compare {0} with {1}"), compareBackupDestination.getName(), primaryFilePath);
    		execPlan.setName(comparePlanName);
    		execPlan.appendExecutionAction(compareAction);
    		execPlan.setReadyToExecute(true);
    		execPlan.setExecutionInitiatorUser(MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());
    		// The plan runs as the current user when the local destination's root or the compared
    		// volume is on a network file system.
    		boolean mustAccessAsUser = false;
    		if (compareBackupDestination instanceof LocalFSBackupDest)
    			if (mustAccessAsUser(((LocalFSBackupDest)compareBackupDestination).getRoot()))
    				mustAccessAsUser = true;
    		if (mustAccessAsUser(compareVolume))
    			mustAccessAsUser = true;
    		
    		
    		if (mustAccessAsUser)
    			execPlan.setExecuteAsUser(MVCFactory.getMVCFactory().getSecurityManager().getCurrentUser());
    		executionPlanStorage.updateExecutionPlan(execPlan, true);
    		// Polls every 500 ms. Any running plan with the same name also ends this wait. A plan
    		// that has ended is gone from storage, so retrieving it throws and failed() is called.
    		while (!comparePlanName.equals(executorControl.getExecutingPlanName()))
    		{
    			executionPlanStorage.retrieveExecutionPlan((ExecutionPlanID)execPlan.getOID());
    			Thread.sleep(500);
    		}
    		RemoteBackupItemDirectory compareRoot = null;
    		// The plan can be running before its action exposes the compare root, so polling
    		// continues until the root appears or the plan has ended.
    		while (compareRoot == null)
    		{
    			compareRoot = (RemoteBackupItemDirectory)executorControl.getExecutingPlanInfo();
    			if (compareRoot == null)
    			{
    				executionPlanStorage.retrieveExecutionPlan((ExecutionPlanID)execPlan.getOID());
    				Thread.sleep(500);	// Wait until the execution action is actually started
    			}
    		}
    		// Pairs the result tree with the plan so CompareResultsModel can check whether this
    		// plan is still executing.
    		CompareInfo compareInfo = new CompareInfo(compareRoot, execPlan);
    		completionHandler.completed(compareInfo, null);
    	}
    	catch (Throwable t)
    	{
    		Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught unexpected exception"), t);
    		completionHandler.failed(t, null);
    	}

	}
	/**
	 * A file needs user access exactly when its volume does.
	 */
	boolean mustAccessAsUser(ClientFile checkFile)
    {
    	return mustAccessAsUser(checkFile.getVolume());
    }

	/**
	 * True only for the "afpfs" and "smbfs" file system types.
	 */
	boolean mustAccessAsUser(Volume checkVolume)
	{
		if (!checkVolume.getFsType().equals("afpfs") && !checkVolume.getFsType().equals("smbfs"))
		{
			return false;
		}
		return true;
	}

	public void setCompareBackupSource(BackupSrc compareBackupSource) {
		this.compareBackupSource = compareBackupSource;
	}
	/**
	 * Copied into the compare action when runCompare builds the plan.
	 */
	public void setCompareData(boolean compareData) {
		this.compareData = compareData;
	}
	
	public boolean isCompareData() {
		return compareData;
	}
	public void removeAllListeners() {
		selectorModel.removeAllListeners();
	}

}
