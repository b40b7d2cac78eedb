/*
 * Holds an ordered list of execution actions and runs them in order on the client, recording each
 * action's outcome in a plan status object that is created and saved again and again through
 * ObjectStorage. execute creates the status and a performance-info reader, then for each action
 * checks pause and abort, runs the action, logs its completion status and calls the action's
 * onSuccess or onError, appends the status and saves it. A non-successful action ends the run
 * unless that action allows continuing after errors. Finally execute stamps the finish time and
 * calls the plan's abstract onSuccess or onError. The action being run and the current status can
 * be read through getPlanInfo and getPlanStatus.
 */
package com.qualatia.indelible.client;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.ExecutionAction.ExecutionActionCompletionStatus;
import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.ListIterator;
import java.util.Vector;

/**
 * An ExecutionPlan represents a list of steps that execute on the client
 */

public abstract class ExecutionPlan extends SimpleIndelibleObject
{
	static final long serialVersionUID = 3681848584145192220L;
	/**
	 * Registers ExecutionPlanID as the ID type for ExecutionPlan objects in ObjectIDFactory.
	 */
	public static void initMapping()
	{
		ObjectIDFactory.addMapping(ExecutionPlan.class, ExecutionPlanID.class);
	}
	/**
	 * The order of this list is the order execute runs the actions in, and it is the index used by
	 * insertExecutionAction and getExecutionAction.
	 */
	Vector<ExecutionAction<?>>executionActions;
	String name;
	User executeAsUser;
	User executionInitiatorUser;
	/**
	 * execute checks stop before starting each action and ends the loop once it is true.
	 */
	boolean pause, stop;
	/**
	 * The action execute is running, or the last one it ran; it is assigned under the plan's lock
	 * and read by getPlanInfo.
	 */
	private ExecutionAction<?> currentAction;
	/**
	 * Transient, so it is not serialized with the plan; it is null until execute creates a status.
	 */
	private transient ExecutionPlanStatus curPlanStatus;
	private boolean dontNotifyUser;
	
	public ExecutionPlan()
	{
		super();
		executionActions = new Vector<ExecutionAction<?>>();
		// The default name starts with "Unnamed", which makes getName derive a display name
		// instead.
		name = __("Unnamed Execution Plan");
		pause = false;
		stop = false;
		setLogger();
	}

	public synchronized void appendExecutionAction(ExecutionAction<?> appendAction)
	{
		executionActions.add(appendAction);
	}
	
	public synchronized ExecutionAction<?>[] listExecutionActions()
	{
		// Returns a copy taken under the plan's lock, so callers cannot change the plan's own list
		// through the array.
		ExecutionAction<?>[] returnActions = new ExecutionAction[executionActions.size()];
		return executionActions.toArray(returnActions);
	}
	
	public synchronized void insertExecutionAction(int index, ExecutionAction<?> insertAction)
	{
		// Vector.add throws ArrayIndexOutOfBoundsException unless 0 <= index <= size.
		executionActions.add(index, insertAction);
	}
	public synchronized ExecutionAction<?> getExecutionAction(int index)
	{
		return executionActions.get(index);
	}
	public void setName(String newName)
	{
		name = newName;
	}
	
	public String getName()
	{
		// Unnamed plans take the name of the first action's backup set, for example "Docs" when
		// that action backs up a set named "Docs". A plan whose first action is not a backup with
		// a set is reported as damaged.
		if (name.startsWith(__("Unnamed")) || name.startsWith("Unnamed"))	// Build a better name
		{
			ExecutionAction<?>[] actions = new ExecutionAction[executionActions.size()];
			actions = executionActions.toArray(actions);
			if (actions != null && actions.length > 0 && actions[0] instanceof BackupExecutionAction)
			{
				BackupExecutionAction curBackupAction = (BackupExecutionAction)actions[0];
				BackupSet curBackupSet = curBackupAction.getBackupSet();
				if (curBackupSet != null)
					return curBackupSet.getName();
			}
			return __("Damaged execution plan");
		}
		return name;
	}
	
	public void setExecuteAsUser(User newExecuteAsUser)
	{
		executeAsUser = newExecuteAsUser;
	}
	
	public User getExecuteAsUser()
	{
		// executeAsUser is honoured only when the plan's owner is the admin user; for any other
		// owner the owner is returned.
		if (executeAsUser != null && owner.equals(SystemInfo.getSystemInfo().getAdminUser()))
			return executeAsUser;
		return owner;
	}
	
	public boolean equals(Object checkObject)
	{
		// Equality rests only on the OID, so any two ExecutionPlan instances, subclasses included,
		// with equal OIDs are equal.
		if (checkObject != null && ExecutionPlan.class.isAssignableFrom(checkObject.getClass()))
		{
			ExecutionPlan checkPlan = (ExecutionPlan)checkObject;
			if (checkPlan.getOID().equals(getOID()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Executes the plan and returns the resulting plan status.
	 */
	public ExecutionPlanStatus execute(LocalLoggerGroup loggers, ExecutionEngine engine, FilePath verboseLogFilePath, FilePath summaryLogFilePath, FilePath treeLogFilePath, ExecutionEnginePauseAbort pauser)
	{
		// Decides which plan callback runs at the end. It becomes false on an abort, on a break
		// after a failed action, or on a storage error. An action that throws with
		// continueAfterError set leaves it true.
		boolean executionPlanSuccess = true;
		try
		{
			// If creating the status throws RemoteException, no action runs and the catch below
			// marks the plan failed.
			curPlanStatus = ObjectStorage.getExecutionPlanStatusStorage().createExecutionPlanStatus(this, summaryLogFilePath, verboseLogFilePath, treeLogFilePath, new Date(), dontNotifyUser);
			// The reader is keyed by the new status's OID and is handed to the pauser and to every
			// action. The finally block stops its updating.
			PerformanceInfo performanceInfo = (PerformanceInfo) ObjectStorage.getPerformanceInfoReaderStorage().createPerformanceInfoReader((ExecutionPlanStatusID) curPlanStatus.getOID());
			pauser.setPerformanceInfo(performanceInfo);
			performanceInfo.startUpdating();
			try
			{
				// Works on a snapshot, so actions added while the plan runs are not run by this
				// call.
				ExecutionAction[] actions = listExecutionActions();
				for (int curExecutionAction = 0; (stop == false) && curExecutionAction < actions.length; curExecutionAction++)
				{	// Wait for the pause to clear
					// Waits while paused. An abort throws AbortedException, which either the
					// per-action catch or the outer catch below handles.
					pauser.checkPauseAndAbort();
						
					InfoLogMessage executingActionMessage = new InfoLogMessage("Executing action {0} for {1}", //$NON-NLS-1$
								new Serializable[]{
									new Integer(curExecutionAction),
									getName()
									}
								);
						logger.info(executingActionMessage);
						loggers.getPreflightLogger().info(executingActionMessage);
					
					Date startTime = new Date();
					ExecutionActionStatus currentActionStatus;
					// Assigned under the plan's lock because getPlanInfo reads currentAction.
					synchronized(this)
					{
						currentAction = actions[curExecutionAction];
					}
					try
					{
						// Each action runs as the initiator user, which is the admin user when no
						// initiator has been set.
						currentActionStatus = currentAction.execute(loggers, engine, getExecutionInitiatorUser(), verboseLogFilePath, summaryLogFilePath, pauser, performanceInfo);
					}
					catch (AbortedException e)
					{
						ErrorLogMessage stoppedMessage = new ErrorLogMessage("{0} stopped", //$NON-NLS-1$
								new Serializable[]{getName()});
						currentActionStatus = createFailedStatus(startTime);
						logger.error(stoppedMessage);
						loggers.getPostflightLogger().error(stoppedMessage);
						executionPlanSuccess = false;
					}
					catch (Exception ex)
					{
						// An ordinary exception yields a failed status but does not mark the plan
						// failed here. The check after the status is recorded decides whether the
						// run stops.
						currentActionStatus = createFailedStatus(startTime);
						ErrorLogMessage actionCaughtExceptionMessage = new ErrorLogMessage("Action {0} for {1} caught exception", //$NON-NLS-1$
								new Integer(curExecutionAction),
								getName());
						loggers.getPostflightLogger().error(actionCaughtExceptionMessage, ex);
						logger.error(actionCaughtExceptionMessage, ex);
					}
					catch (OutOfMemoryError mem)
					{
						// Out of memory while running an action: exit the process
						currentActionStatus = null;
						System.err.println(__("Out of memory - exiting"));
						System.exit(1);
					}
					catch (Throwable err)
					{
						// Any other Throwable, caught after OutOfMemoryError, is handled like an
						// exception.
						currentActionStatus = createFailedStatus(startTime);
						err.printStackTrace();
						ErrorLogMessage actionCaughtExceptionMessage = new ErrorLogMessage("Action {0} for {1} caught exception", //$NON-NLS-1$
								new Integer(curExecutionAction),
								getName());
						loggers.getPostflightLogger().error(actionCaughtExceptionMessage, err);
						logger.error(actionCaughtExceptionMessage, err);
					}

					try
					{
						// Successful actions get an info message and their onSuccess call.
						// kFinishedWithErrors is logged as an error and any other status as fatal.
						// Both non-success paths call the action's onError.
						if (currentActionStatus.getCompletionStatus() == ExecutionActionCompletionStatus.kFinishedSuccessfully)
						{
							InfoLogMessage actionCompleteSuccessfullyMessage = new InfoLogMessage("Action {0} for {1} completed successfully", //$NON-NLS-1$
									new Serializable[]{
									new Integer(curExecutionAction),
									getName()
									}
									);
							loggers.getPostflightLogger().info(actionCompleteSuccessfullyMessage);
							logger.info(actionCompleteSuccessfullyMessage);
							currentAction.onSuccess(loggers.getPostflightLogger());
						}
						else
						{
							if (currentActionStatus.getCompletionStatus() == ExecutionActionCompletionStatus.kFinishedWithErrors)
							{
								InfoLogMessage actionCompletedWithErrorsMessage = new InfoLogMessage("Action {0} for {1} completed with errors", //$NON-NLS-1$
										new Serializable[]{
										new Integer(curExecutionAction),
										getName()
										}
										);
								loggers.getPostflightLogger().error(actionCompletedWithErrorsMessage);
								logger.error(actionCompletedWithErrorsMessage);
							}
							else
							{
								InfoLogMessage actionCompletedWithErrorsMessage = new InfoLogMessage("Action {0} for {1} failed", //$NON-NLS-1$
										new Serializable[]{
										new Integer(curExecutionAction),
										getName()
										}
										);
								loggers.getPostflightLogger().fatal(actionCompletedWithErrorsMessage);
								logger.fatal(actionCompletedWithErrorsMessage);
							}
							currentAction.onError(loggers.getPostflightLogger());
						}
					}
					catch (Exception ex)
					{
						// If logging or a callback throws, a successful status is downgraded to
						// kFinishedWithErrors so the problem shows in the plan status. Other
						// statuses are left as they are.
						ex.printStackTrace();
						if (currentActionStatus.getCompletionStatus() == ExecutionActionCompletionStatus.kFinishedSuccessfully)
							currentActionStatus.setCompletionStatus(ExecutionActionCompletionStatus.kFinishedWithErrors);
					}
					catch (Error err)
					{
						err.printStackTrace();
						if (currentActionStatus.getCompletionStatus() == ExecutionActionCompletionStatus.kFinishedSuccessfully)
							currentActionStatus.setCompletionStatus(ExecutionActionCompletionStatus.kFinishedWithErrors);
					}
					// The status is appended and saved after every action, so stored progress
					// follows the run action by action.
					curPlanStatus.addActionStatus(currentActionStatus);
					ObjectStorage.getExecutionPlanStatusStorage().updateObject(curPlanStatus);
						
					// For example, if action 0 ends kFinishedWithErrors and its continueAfterError
					// is false, the plan fails and actions 1 and up never run.
					if (currentActionStatus.getCompletionStatus() != ExecutionActionCompletionStatus.kFinishedSuccessfully 
							&& currentAction.getContinueAfterError() == false)
					{
						executionPlanSuccess = false;
						break;
					}
				}
				// A final check, so an abort requested during the last action is still reported as
				// a stop.
				pauser.checkPauseAndAbort();
			}
			catch (AbortedException e)
			{
				ErrorLogMessage stoppedMessage = new ErrorLogMessage("{0} stopped", //$NON-NLS-1$
						new Serializable[]{getName()});
				logger.error(stoppedMessage);
				loggers.getPostflightLogger().error(stoppedMessage);
				executionPlanSuccess = false;
			} 
			finally
			{
				performanceInfo.stopUpdating();
			}
			// Reached only when no RemoteException or IOException was thrown above.
			curPlanStatus.setPlanFinished(new Date());
			ObjectStorage.getExecutionPlanStatusStorage().updateObject(curPlanStatus);
		}
		catch (RemoteException e)
		{
			logger.error(new ErrorLogMessage("Plan {0} was unable to create a exection plan status", new Serializable[]{getName()})); //$NON-NLS-1$
			executionPlanSuccess = false;
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Plan {0} got IOException while updating status", new Serializable[]{getName()})); //$NON-NLS-1$
			executionPlanSuccess = false;
		}
		// The plan callback runs even when the status could not be created.
		if (executionPlanSuccess)
			onSuccess();
		else
			onError();
		// This may be null when status creation failed and no earlier run had set it.
		return curPlanStatus;
	}

	ExecutionActionStatus createFailedStatus(Date startTime)
	{
		ExecutionActionStatus returnStatus;
		// Builds a kFailed status running from startTime to now. If the plan's first action, not
		// necessarily the one that failed, is a backup action, the status is a backup status tied
		// to that action's backup set OID.
		if (getExecutionAction(0) instanceof BackupExecutionAction)
			returnStatus = new BackupExecutionActionStatus((OperationSetID) ((BackupExecutionAction)getExecutionAction(0)).getBackupSet().getOID(), 1, startTime, new Date(), null, 
					ExecutionActionCompletionStatus.kFailed, null, null);
		else
			returnStatus = new ExecutionActionStatus(1, startTime, new Date(), ExecutionActionCompletionStatus.kFailed, null);
		return returnStatus;
	}

	
	/**
	 * onSuccess is called when the plan has executed successfully
	 */
	public abstract void onSuccess();
	/**
	 * onError is called when the plan has failed
	 */
	public abstract void onError();
	
	/**
	 * logToOwnFile returns true if any of the execution actions in the plan will generate a log
	 */
	public boolean logToOwnFile()
	{
		// True as soon as one action logs to its own file; false for an empty plan.
		ListIterator<ExecutionAction<?>> curActionIterator = executionActions.listIterator();
		while (curActionIterator.hasNext())
		{
			ExecutionAction<?> curAction = curActionIterator.next();
			if (curAction.logToOwnFile())
				return true;
		}
		return false;
	}
	
	public boolean useTreeLogFile()
	{
		// True as soon as one action uses a tree log file; false for an empty plan.
		ListIterator<ExecutionAction<?>> curActionIterator = executionActions.listIterator();
		while (curActionIterator.hasNext())
		{
			ExecutionAction<?> curAction = curActionIterator.next();
			if (curAction.useTreeLogFile())
				return true;
		}
		return false;
		
	}
	
	/**
	 * getNumberOfLoggingPhases returns the maximum number of logging phases that any execution action will have
	 */
	
	public int getNumberOfLoggingPhases()
	{
		// Takes the maximum over all actions. For example, actions with 2, 3 and 1 phases give 3,
		// and an empty plan gives 0.
		int numPhases = 0;
		ListIterator<ExecutionAction<?>> curActionIterator = executionActions.listIterator();
		while (curActionIterator.hasNext())
		{
			ExecutionAction<?> curAction = curActionIterator.next();
			if (curAction.getNumberOfLoggingPhases() > numPhases)
				numPhases = curAction.getNumberOfLoggingPhases();
		}
		return numPhases;
	}
	
	public User getExecutionInitiatorUser()
	{
		// With no initiator set, the admin user stands in.
		if (executionInitiatorUser == null)
			return SystemInfo.getSystemInfo().getAdminUser();
		return executionInitiatorUser;
	}
	
	public void setExecutionInitiatorUser(User executionInitatorUser)
	{
		this.executionInitiatorUser = executionInitatorUser;
	}
	
	public Object getPlanInfo()
	{
		// Null until execute has picked an action.
		if (currentAction != null)
			return currentAction.getActionInfo();
		return null;
	}
	
	public ExecutionPlanStatus getPlanStatus()
	{
		return curPlanStatus;
	}
	
	public boolean isHealthy()
	{
		// An empty plan is unhealthy, as is a plan in which any single action reports itself
		// unhealthy.
		if (executionActions.size() == 0)
			return false;
		for (ExecutionAction<?> checkAction:executionActions)
		{
			if (!checkAction.isHealthy())
				return false;
		}
		return true;
	}
	
	public void setDontNotifyUser(boolean dontNotifyUser)
	{
		// The value is copied into the status when execute creates it, so changing it later does
		// not affect that run's status.
		this.dontNotifyUser = dontNotifyUser;
	}
	
	public boolean isDontNotifyUser()
	{
		return dontNotifyUser;
	}
}
