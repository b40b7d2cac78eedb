package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.util.pauseabort.PauseAbort;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Abstract base for initiators, which hand execution plans to execution engines.
 * 
 */
public abstract class Initiator implements Runnable
{
	Vector<ExecutionEngine> executionEngines;
	Thread myThread = new Thread(this, "Initiator");
	PauseAbort myPauser;
	protected Logger logger;
	
	public Initiator(Logger inLogger) 
	{
		myThread.setDaemon(true);
		executionEngines = new Vector<ExecutionEngine>();
		this.logger = inLogger;
		myPauser = new PauseAbort(logger);
	}
	
	public void start()
	{
		myThread.start();
	}
	
	public void suspend()
	{
		myPauser.pause();
	}
	
	public void resume()
	{
		myPauser.resume();
	}
	
	/**
	 * Attempt to queue the plan for execution.
	 * @param newExecPlan
	 * @return true if the plan was queued
	 */
	public synchronized boolean addExecutionPlan(ExecutionPlan newExecPlan)
	{
		boolean returnVal = queuePlan(newExecPlan);
		return returnVal;
	}
	/**
	 * Add an engine that can execute plans to the execution list
	 * @param runEngine
	 */
	public synchronized void addExecutionEngine(ExecutionEngine runEngine)
	{
		executionEngines.add(runEngine);
	}
	/**
	 * Selects the "least busy" engine and queues the plan to be executed on it
	 * @param planToExecute
	 */
	void selectEngineAndExecute(ExecutionPlan planToExecute)
	{
		int minimumBusy = Integer.MAX_VALUE;
		ExecutionEngine leastBusyEngine = null;
		int curExecutionEngineNum;
		for (curExecutionEngineNum = 0; curExecutionEngineNum < executionEngines.size(); curExecutionEngineNum++)
		{
			ExecutionEngine curExecutionEngine = executionEngines.elementAt(curExecutionEngineNum);
			if (curExecutionEngine.howBusy() < minimumBusy)
			{
				leastBusyEngine = curExecutionEngine;
				minimumBusy = curExecutionEngine.howBusy();
			}
		}
		leastBusyEngine.queuePlan(planToExecute);
	}
	
	public abstract boolean canProcessPlan(ExecutionPlan checkPlan);
	
	public abstract void removeExecutionPlan(ExecutionPlan planToRemove);
	abstract boolean queuePlan(ExecutionPlan execPlanToQueue);
}
