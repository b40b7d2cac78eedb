/*
 * Abstract ordered list of execution actions that runs them in sequence and then reports the
 * outcome of the whole run to the subclass through onSuccess or onError. execute works on a
 * snapshot of the actions and checks the pauser before each one. It logs to both the passed logger
 * and the plan's own logger, and after each action runs it calls that action's own onSuccess or
 * onError. A failed action ends the run unless that action allows continuing after errors, and an
 * abort from the pauser marks the whole plan failed. The action list is guarded by the object's
 * lock, while the name, run-as user and initiator are plain fields whose getters apply fallbacks.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class ExecutionPlan extends SimpleIndelibleObject 
{
    static final long serialVersionUID = 3681848584145192220L;
	/**
	 * Holds ExecutionAction objects in the order execute runs them; the action at index 0 is also
	 * the source of a derived name in getName.
	 */
	Vector executionActions;
	String name;
	User executeAsUser;
	User executionInitiatorUser;
	/**
	 * execute stops starting new actions once stop is true.
	 */
	boolean pause, stop;
	
	public ExecutionPlan()
	{
		super();
		executionActions = new Vector();
		name = Localizable.getString("ExecutionPlan.22");  // NOTE - Call this localized so that it gets properly looked up later
		pause = stop = false;
		setLogger();
	}
	
    public synchronized void appendExecutionAction(ExecutionAction appendAction)
	{
		executionActions.add(appendAction);
	}
	
    public synchronized ExecutionAction [] listExecutionActions()
	{
		// Copying into a new array inside the lock gives callers a snapshot that later appends or
		// inserts do not change; an empty plan yields a zero-length array.
		ExecutionAction returnActions[] = new ExecutionAction[executionActions.size()];
		return (ExecutionAction [])executionActions.toArray(returnActions);
	}
	
    public synchronized void insertExecutionAction(int index, ExecutionAction insertAction)
	{
		// index may range from 0 to the current size, and later actions shift up by one;
		// Vector.add throws ArrayIndexOutOfBoundsException outside that range.
		executionActions.add(index, insertAction);
	}
	
    public synchronized ExecutionAction getExecutionAction(int index)
	{
		return (ExecutionAction)executionActions.get(index);
	}
	
	public void setName(String newName)
	{
		name = newName;
	}
	
	/**
	 * The plan counts as unnamed when name matches the ExecutionPlan.22 text in any registered
	 * bundle, so a default stored under one locale is still recognized under another; an explicit
	 * name is returned unchanged.
	 */
	public String getName()
	{
		Set bundles = Localizable.getResourceBundles();
		boolean unnamed = false;
		Iterator bundleIterator = bundles.iterator();
		while(bundleIterator.hasNext())
		{
			ResourceBundle curBundle = (ResourceBundle)bundleIterator.next();
			if (name.equals(curBundle.getString("ExecutionPlan.22")))
			{
				unnamed = true;
			}
		}
		if (!unnamed)
			return name;
		
		// We don't have an explicit name yet, but if this is a backup execution plan, we can derive one
		ExecutionAction actions[] = new ExecutionAction[executionActions.size()];
		actions = (ExecutionAction [])executionActions.toArray(actions);
		
		// Only a first action of type BackupExecutionAction can supply a name, taken from its
		// backup set; an empty plan, another first action type or a null set falls through to the
		// fixed fallback text.
		if (actions != null && actions.length > 0)	// For now, just support backup sets
		{
			if (actions[0] instanceof BackupExecutionAction)
			{
				BackupExecutionAction curBackupAction = (BackupExecutionAction)actions[0];
				BackupSet curBackupSet = curBackupAction.getBackupSet();
				if (curBackupSet != null)
				return curBackupSet.getName();
			}
		}
		return "Damaged execution plan";
	}
	
	public void setExecuteAsUser(User newExecuteAsUser)
	{
		this.executeAsUser = newExecuteAsUser;
	}
	
	/**
	 * The stored run-as user only takes effect when the plan's owner equals the system admin user;
	 * for any other owner, or when none is set, the owner itself is returned, so a non-admin plan
	 * runs as its owner.
	 */
	public User getExecuteAsUser()
	{
		if (executeAsUser != null && owner.equals(SystemInfo.getSystemInfo().getAdminUser()))
			return executeAsUser;
		return owner;
	}
	
	public boolean equals(Object checkObject)
	{
		// The Class object is looked up once and cached in a static field; isAssignableFrom then
		// accepts instances of any ExecutionPlan subclass, and two plans are equal only when their
		// OIDs are equal.
		if (executionPlanClass == null)
			executionPlanClass = classForName("com.qualatia.indelible.client.ExecutionPlan");
		
		if (executionPlanClass.isAssignableFrom(checkObject.getClass()))
		{
			ExecutionPlan checkPlan = (ExecutionPlan)checkObject;
			if (checkPlan.getOID().equals(getOID()))
				return true;
		}
		
		return false;
	}
	
	public void execute(Logger curLogger, ExecutionEngine engine, String verboseLogFilePath, String summaryLogFilePath, ExecutionEnginePauseAbort pauser) 
	{
		boolean executionPlanSuccess = true;
		try
		{
			ExecutionAction actions[] = listExecutionActions();	// Work on a snapshot so changes to the list don't affect this run
			// stop is tested before each action; a loop that completes or breaks still reaches the
			// pause check after it.
			for (int curExecutionAction = 0; (!stop) && (curExecutionAction < actions.length); curExecutionAction++)
			{
				// An AbortedException thrown here skips the remaining actions and goes to the
				// outer catch, which marks the plan failed.
				pauser.checkPauseAndAbort();
				logger.info(new InfoLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.1", new Serializable []{new Integer(curExecutionAction), getName()}));
				boolean completedSuccessfully = false;
				ExecutionAction currentAction;
				synchronized(this)
				{
					currentAction = actions[curExecutionAction];
				}
				try
				{
					completedSuccessfully = currentAction.execute(curLogger, engine, getExecutionInitiatorUser(), verboseLogFilePath, summaryLogFilePath, pauser);
				}
				catch (AbortedException ex)
				{
					// An abort raised inside the action fails the plan but leaves
					// completedSuccessfully false, so the action's onError still runs and the loop
					// breaks unless the action continues after errors.
					logger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.2", new Serializable []{getName()}));
					executionPlanSuccess = false;
				}
				catch (Exception ex)
				{
					// Ordinary exceptions are logged to both loggers with the action index and
					// plan name, and count as a failed action.
					completedSuccessfully = false;
					curLogger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.3", new Serializable []{new Integer(curExecutionAction), getName()}), ex);
					logger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.3", new Serializable []{new Integer(curExecutionAction), getName()}), ex);
				}
				catch (OutOfMemoryError mem)
				{
					// OutOfMemoryError is not an Exception, so it reaches this handler, which
					// prints a message and ends the whole VM with status -1 instead of moving to
					// the next action.
					System.err.println("Out of memory - exiting");
					System.exit(-1);
				}
				catch (Throwable err)
				{
					completedSuccessfully = false;
					err.printStackTrace();
					// This block traps unusual errors so that they don't terminate the planner
					curLogger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.3", new Serializable []{new Integer(curExecutionAction), getName()}), err);
					logger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.3", new Serializable []{new Integer(curExecutionAction), getName()}), err);
				}
				try
				{
					// The action's own hook runs only after its result is known; the index in
					// these messages is zero-based because curExecutionAction starts at 0.
					if (completedSuccessfully)
					{
						curLogger.info(new InfoLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.13", new Serializable []{new Integer(curExecutionAction), getName()} ));
						logger.info(new InfoLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.13", new Serializable []{new Integer(curExecutionAction), getName()}));
						currentAction.onSuccess(curLogger);
					}
					else
					{
						curLogger.info(new InfoLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.17", new Serializable []{new Integer(curExecutionAction), getName()}));
						curLogger.info(new InfoLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.17", new Serializable []{new Integer(curExecutionAction), getName()}));
						currentAction.onError(curLogger);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// If we have a failure after we've already succeeded we won't mark the action as successful.
					// And if the action is not just going to continue after an error we're going to bail
					completedSuccessfully = false;
				}
				catch (Error err)
				{
					err.printStackTrace();
					// If we have a failure after we've already succeeded we won't mark the action as successful.
					// And if the action is not just going to continue after an error we're going to bail
					completedSuccessfully = false;
				}
				// Example: with three actions where action 1 fails and does not continue after
				// errors, action 2 never runs and the plan ends in onError; if action 1 allows
				// continuing, action 2 runs and the plan can still end in onSuccess because
				// executionPlanSuccess is left true.
				if (completedSuccessfully == false && currentAction.getContinueAfterError() == false)
				{
					executionPlanSuccess = false;
					break;	// We're going to bail
				}
				
			}
			// A final check after the loop, so an AbortedException raised here after the last
			// action still sends the plan to onError.
			pauser.checkPauseAndAbort();
		}
		catch(AbortedException abort)
		{
			logger.error(new ErrorLogMessage("com.qualatia.indelible.client.logMessages", "ExecutionPlan.2", new Serializable []{getName()}));
			executionPlanSuccess = false;
		}

		// Exactly one subclass hook runs per execute call, after all actions; exceptions thrown by
		// these hooks are not caught here.
		if (executionPlanSuccess)
		{
			onSuccess();
		}
		else
		{
			onError();
		}
		
	}
	
	public abstract void onSuccess();
	
	public abstract void onError();
	
	/**
	 * Returns true as soon as any action asks for its own log file; an empty plan returns false.
	 */
	public boolean logToOwnFile()
	{
		Iterator actionsIterator = executionActions.iterator();
		while (actionsIterator.hasNext())
		{
			ExecutionAction curAction = (ExecutionAction)actionsIterator.next();
			if (curAction.logToOwnFile())
				return true;
		}
		return false;
	}
	public User getExecutionInitiatorUser() {
		// With no initiator set, the system admin user is reported, and execute passes this value
		// to every action.
		if (executionInitiatorUser == null)
			return SystemInfo.getSystemInfo().getAdminUser();
		return executionInitiatorUser;
	}

	public void setExecutionInitiatorUser(User executionInitatorUser) {
		this.executionInitiatorUser = executionInitatorUser;
	}

    static Class executionPlanClass;
    
    /**
     * Wraps ClassNotFoundException in a NoClassDefFoundError with the original as its cause, so
     * callers such as equals need no checked-exception handling.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

}
