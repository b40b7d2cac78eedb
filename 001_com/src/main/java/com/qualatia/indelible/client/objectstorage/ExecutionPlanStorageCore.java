/*
 * Stores execution plans and keeps a set of registered initiators in step with them. Persistent
 * plans go through the ObjectStorageCore superclass, which writes them to files, while transient
 * plans live only in an in-memory list that retrieval, listing and deletion check as well.
 * Creating, updating or registering an initiator offers plans to each initiator whose
 * canProcessPlan accepts them, and deletion withdraws them again. Listing and cleanup delete
 * unhealthy plans once they have gone unchanged past a time limit. All the shared state is guarded
 * by synchronized methods on this instance.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanDisplayInfo;
import com.qualatia.indelible.client.ImmediateExecutionPlan;
import com.qualatia.indelible.client.ScheduledExecutionPlan;
import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.client.executor.Initiator;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

public class ExecutionPlanStorageCore extends ObjectStorageCore<ExecutionPlan> implements ExecutionPlanStorageIF
{
	File executionPlanStorageDir;
	/**
	 * Filled only by addInitiator, and consulted on every add, update and delete, where only
	 * initiators whose canProcessPlan returns true are told.
	 */
	Vector<Initiator> initiators;
	/**
	 * Checked before stored plans in retrieveObject, skipped by updateToFile, and appended
	 * unfiltered to getExecutionPlans.
	 */
	Vector<ExecutionPlan> transientPlans;		// These are plans that are not saved persistently
	
	/**
	 * 5 * 60 * 1000 = 300000 ms, used only by getExecutionPlansForUser; getExecutionPlans and
	 * cleanup use a 120000 ms limit instead.
	 */
	private static final long kGraceTimeForCreation = 5 * 60 * 1000;		// Give five minutes of grace in case we're creating a plan
	private static final long serialVersionUID = -6273672060618359793L;

	public ExecutionPlanStorageCore(ObjectIDFactory inOidFactory, Properties initProperties)
	throws IOException
	{
		// If the property is absent, getProperty returns null and new File(null) throws
		// NullPointerException.
		super(inOidFactory, new File(initProperties.getProperty("com.qualatia.indelible.client.ExecutionPlanStorageDirName")));
		initiators = new Vector<Initiator>();
		transientPlans = new Vector<ExecutionPlan>();
		// Runs while initiators is still empty, so the plans it deletes are withdrawn from no
		// initiator.
		cleanup();
	}

	public synchronized ScheduledExecutionPlan createScheduledExecutionPlan()
			throws IOException
	{
		ScheduledExecutionPlan returnPlan = new ScheduledExecutionPlan();
		return (ScheduledExecutionPlan) handlePlanCreation(returnPlan);
	}

	public synchronized ImmediateExecutionPlan createImmediateExecutionPlan()
			throws IOException
	{
		ImmediateExecutionPlan returnPlan = new ImmediateExecutionPlan();
		return (ImmediateExecutionPlan) handlePlanCreation(returnPlan);
	}

	/**
	 * Assigns the ID, stamps the socket-authenticated user as owner, offers the plan to
	 * initiators, writes it to its file and bumps lastTimeChanged. If no user is found it returns
	 * null before anything is logged or saved, and the create methods pass that null through their
	 * casts.
	 */
	synchronized ExecutionPlan handlePlanCreation(ExecutionPlan newPlan)
			throws IOException
	{
		setObjectID(newPlan);
		
		try
		{
			newPlan.setOwner(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
		} catch (UserNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		logger.info(new InfoLogMessage("Creating execution plan {0}", new Serializable[]{newPlan.getOID()}));
		// Initiators are told before the file is written, so if serializeToFile throws they
		// already hold a plan that was never saved.
		notifyInitiatorsAdd(newPlan);
		File executionPlanFile = getObjectFile((ExecutionPlanID)newPlan.getOID());
		serializeToFile(executionPlanFile, newPlan);
		
		lastTimeChanged = System.currentTimeMillis();
		return newPlan;
	}
	
	/**
	 * Unlike handlePlanCreation, no owner is set here and nothing is written to disk; the plan
	 * exists only in transientPlans.
	 */
	public synchronized ExecutionPlan addTransientExecutionPlan(ExecutionPlan newPlan)
	{
		setObjectID(newPlan);
		transientPlans.add(newPlan);
		notifyInitiatorsAdd(newPlan);
		return newPlan;
	}

	public synchronized void updateExecutionPlan(ExecutionPlan newInfo,
			boolean deleteIfNotInUse) throws IOException
	{
		// Updates from a non-owner are dropped without an error.
		if (isOwner(newInfo) == false)
			return;
		newInfo.setLogger();
		// Initiators that held the stored plan but can't run the new one (all its dates or all its
		// events removed) drop it, so the old schedule neither fires nor is saved back.
		if (newInfo instanceof ScheduledExecutionPlan)
		{
			// The stored version must be read before notifyInitiatorsAdd runs, because that
			// version is the one initiators currently hold.
			ExecutionPlan storedPlan = retrieveObject(newInfo.getOID());
			for (Initiator curInitiator:initiators)
			{
				if (curInitiator.canProcessPlan(storedPlan) && !curInitiator.canProcessPlan(newInfo))
					curInitiator.removeExecutionPlan(storedPlan);
			}
		}
		// True if at least one accepting initiator returned true from addExecutionPlan.
		boolean inUse = notifyInitiatorsAdd(newInfo);
		// For example, with deleteIfNotInUse true and no initiator taking the plan, it is deleted
		// instead of saved.
		if (inUse == false && deleteIfNotInUse == true)
			deleteExecutionPlan((ExecutionPlanID)newInfo.getOID());
		else
			updateObject(newInfo);
	}

	@Override
	public ExecutionPlan retrieveExecutionPlan(ExecutionPlanID id)
			throws IOException
	{
		return retrieveObject(id);
	}

	/**
	 * Because transient plans are searched first, an ID present in both places yields the
	 * transient plan.
	 */
	public synchronized ExecutionPlan retrieveObject(ObjectID id)
	throws RemoteException, IOException
	{
		for (ExecutionPlan checkPlan:transientPlans)
		{
			if (checkPlan.getOID().equals(id))
			{
				return checkPlan;
			}
		}
		
		return super.retrieveObject(id);
	}
	
	private boolean isTransientPlan(ObjectID id)
	{
		for (ExecutionPlan checkPlan:transientPlans)
		{
			if (checkPlan.getOID().equals(id))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void updateToFile(IndelibleObject updateInfo) throws IOException
	{
		// Keeps transient plans off disk even when a generic update reaches them.
		if (!isTransientPlan(updateInfo.getOID()))
		{
			super.updateToFile(updateInfo);
		}
	}

	public synchronized ExecutionPlanDisplayInfo[] getExecutionPlansForUser()
			throws IOException
	{
		ArrayList<ExecutionPlanDisplayInfo>returnInfoList = new ArrayList<ExecutionPlanDisplayInfo>();
		ExecutionPlanDisplayInfo[] returnInfo = null;

		ArrayList<ExecutionPlan> executionPlans = getObjectsForCurrentUser();
		for (int curExecutionPlanNum = 0; curExecutionPlanNum < executionPlans.size(); curExecutionPlanNum++)
		{
			ExecutionPlan curExecutionPlan = executionPlans.get(curExecutionPlanNum);
			// For example, an unhealthy plan last changed 6 minutes ago (over 300000 ms) is
			// deleted and not listed, while one changed 1 minute ago is still listed during its
			// creation grace time.
			if (System.currentTimeMillis() - getObjectLastChangedTime(curExecutionPlan) > kGraceTimeForCreation && !curExecutionPlan.isHealthy())
				deleteExecutionPlan((ExecutionPlanID)curExecutionPlan.getOID());
			else
				returnInfoList.add(new ExecutionPlanDisplayInfo((ExecutionPlanID) curExecutionPlan.getOID(), curExecutionPlan.getName()));
		}
		returnInfo = new ExecutionPlanDisplayInfo[returnInfoList.size()];
		return returnInfoList.toArray(returnInfo);
	}
	
	/*
	 * Returns ALL execution plans
	 */
	public synchronized ExecutionPlan [] getExecutionPlans()
	throws IOException
	{			
		ArrayList<ExecutionPlan>returnInfoList = new ArrayList<ExecutionPlan>();
		ExecutionPlan[] returnInfo = null;
		ArrayList<ExecutionPlan> objects = getObjects();
		for (int curExecutionPlanNum = 0; curExecutionPlanNum < objects.size(); curExecutionPlanNum++)
		{
			ExecutionPlan curExecutionPlan = objects.get(curExecutionPlanNum);
			// Unhealthy plans unchanged for two minutes are removed
			if (System.currentTimeMillis() - getObjectLastChangedTime(curExecutionPlan) > 120000L && !curExecutionPlan.isHealthy())
			{
				deleteExecutionPlan((ExecutionPlanID)curExecutionPlan.getOID());
				curExecutionPlan = null;
			}
			if (curExecutionPlan != null)
			{
				returnInfoList.add(curExecutionPlan);
			}
		}
		// Transient plans come after stored ones and skip the health and age check.
		returnInfoList.addAll(transientPlans);
		returnInfo = new ExecutionPlan[returnInfoList.size()];
		return returnInfoList.toArray(returnInfo);
	}

	/**
	 * Registers the initiator before listing plans, so any plan getExecutionPlans deletes as stale
	 * is also withdrawn from it. Each surviving plan it can process is then offered to it. A
	 * failure only prints a stack trace, and the initiator stays registered.
	 */
	public synchronized void addInitiator(Initiator newInitiator)
	{
		initiators.add(newInitiator);
		// Add any plans that match
		try
		{
			ExecutionPlan[] executionPlans = getExecutionPlans();
			for (int curExecutionPlanNum = 0; curExecutionPlanNum < executionPlans.length; curExecutionPlanNum++)
			{
				ExecutionPlan curPlan = executionPlans[curExecutionPlanNum];
				if (newInitiator.canProcessPlan(curPlan))
				{
					newInitiator.addExecutionPlan(curPlan);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Offers the plan to every initiator that can process it, without stopping at the first
	 * acceptance, and reports whether any of them accepted it.
	 */
	synchronized boolean notifyInitiatorsAdd(ExecutionPlan newPlan)
	{
		boolean planInUse = false;
		for (int curInitiatorNum = 0; curInitiatorNum < initiators.size(); curInitiatorNum++)
		{
			Initiator curInitiator = initiators.elementAt(curInitiatorNum);
			if (curInitiator.canProcessPlan(newPlan))
			{
				if (curInitiator.addExecutionPlan(newPlan))
					planInUse = true;
			}
		}
		return planInUse;
	}

	synchronized void notifyInitiatorsDelete(ExecutionPlan removePlan)
	{
		for (int curInitiatorNum = 0; curInitiatorNum < initiators.size(); curInitiatorNum++)
		{
			Initiator curInitiator = initiators.elementAt(curInitiatorNum);
			if (curInitiator.canProcessPlan(removePlan))
				curInitiator.removeExecutionPlan(removePlan);
		}
	}

	/**
	 * A transient plan is removed from memory only when the caller owns it. Because of the
	 * short-circuit, deleteObject is not tried once that removal succeeds. Initiators are notified
	 * only if one of the two removals succeeded.
	 */
	public synchronized void deleteExecutionPlan(ExecutionPlanID deleteID)
			throws IOException
	{
		ExecutionPlan removePlan = retrieveExecutionPlan(deleteID);
		if ((isTransientPlan(deleteID) && isOwner(removePlan) && transientPlans.remove(removePlan)) || deleteObject(deleteID))
			notifyInitiatorsDelete(removePlan);
	}
	
	/**
	 * Deletes stored plans that are unhealthy and unchanged for more than 120000 ms (two minutes),
	 * logging an error for each one.
	 */
	synchronized void cleanup()
	throws IOException
	{
		ArrayList<ExecutionPlan> objects = getObjects();
		for (int curExecutionPlanNum = 0; curExecutionPlanNum < objects.size(); curExecutionPlanNum++)
		{
			ExecutionPlan curExecutionPlan = objects.get(curExecutionPlanNum);
			if (System.currentTimeMillis() - getObjectLastChangedTime(curExecutionPlan) > 120000L && !curExecutionPlan.isHealthy())
			{
				logger.error(new ErrorLogMessage("Execution plan {0}({1}) has errors, removing", curExecutionPlan.getName(), curExecutionPlan.getOID()));
				deleteExecutionPlan((ExecutionPlanID)curExecutionPlan.getOID());
			}
		}
	
	}

	
}
