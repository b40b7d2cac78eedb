/*
 * Process-wide registry of execution engines and their current status, reached through the static
 * instance. Engines are numbered in the order they register, and that number indexes both the
 * engine list and the status array. Engines report changes through setEngineStatus, which wakes
 * any thread blocked in the timed getEngineStatus. Control calls such as pause or abort look the
 * engine up by number under this object's lock, then call it outside the lock.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.ExecutionPlanStatus;

import java.util.ArrayList;

public class ExecutorStatus implements EngineStatusMonitor
{
	private EngineStatus [] executionEngineStatus;
	ArrayList<ExecutionEngine> engines = new ArrayList<ExecutionEngine>();
	static ExecutorStatus status = new ExecutorStatus();
	public static ExecutorStatus getExecutorStatus()
	{
		return status;
	}
	
	protected synchronized void addExecutionEngine(ExecutionEngine newEngine)
	{
		engines.add(newEngine);
		setNumExecutionEngines(engines.size());
		// Registering an engine rebuilds the status array at the new size with every slot set to
		// kIdle, which resets earlier engines' statuses as well; the third engine added gets
		// number 2 and a three-slot array.
		newEngine.setEngineNum(engines.size() - 1, this);
	}
	
	void setNumExecutionEngines(int numEngines)
	{
		executionEngineStatus = new EngineStatus[numEngines];
		for (int curEngineNum = 0; curEngineNum < numEngines; curEngineNum++)
		{
			executionEngineStatus[curEngineNum] = EngineStatus.kIdle;
		}
	}
	
	public synchronized void setEngineStatus(int engineNum, EngineStatus status)
	{
		executionEngineStatus[engineNum] = status;
		// Wakes every thread waiting in getEngineStatus(long).
		notifyAll();
	}
	
	public synchronized EngineStatus[] getEngineStatus(long timeout)
	{
		try {
			// A positive timeout waits up to that many milliseconds or until the next status
			// change; zero or less returns at once. An interrupt ends the wait early without an
			// error. The array returned is the live field, not a copy.
			if (timeout > 0)
			{
				wait(timeout);
			}
		} catch (InterruptedException e) {
			// Don't care
		}
		return executionEngineStatus;
	}
	
	public synchronized EngineStatus[] getEngineStatus() 
	{
		return executionEngineStatus;
	}
	
	public void pauseExecutionEngine(int engineNum)
	{
		ExecutionEngine pauseEngine;
		synchronized (this)
		{
			// ArrayList.get throws IndexOutOfBoundsException for a number no engine has. The
			// engine is called after the lock is released, so a slow pause does not hold up other
			// status calls.
			pauseEngine = engines.get(engineNum);
		}
		if (pauseEngine != null)
			pauseEngine.pause();
	}
	
	public void resumeExecutionEngine(int engineNum)
	{
		ExecutionEngine resumeEngine;
		synchronized (this)
		{
			resumeEngine = engines.get(engineNum);
		}
		if (resumeEngine != null)
			resumeEngine.resume();
	}
	
	public void abortExecutionEngine(int engineNum)
	{
		ExecutionEngine abortEngine;
		synchronized (this)
		{
			abortEngine = engines.get(engineNum);
		}
		if (abortEngine != null)
			abortEngine.abort();
	}
	
	public void setSubprocessControl(int engineNum, SubprocessControl subProcessControl)
	{
		ExecutionEngine setEngine;
		synchronized (this)
		{
			setEngine = engines.get(engineNum);
		}
		if (setEngine != null)
			setEngine.setSubprocessControl(subProcessControl);
	}
	
	public String getExecutingPlanName(int engineNum)
	{
		ExecutionEngine retrieveEngine;
		synchronized (this)
		{
			retrieveEngine = engines.get(engineNum);
		}
		if (retrieveEngine != null)
			return retrieveEngine.getExecutingPlanName();
		return "";
	}
	
	public ExecutionPlan getExecutingPlan(int engineNum)
	{
		ExecutionEngine retrieveEngine;
		synchronized (this)
		{
			retrieveEngine = engines.get(engineNum);
		}
		if (retrieveEngine != null)
			return retrieveEngine.getExecutingPlan();
		return null;
	}
	
	public Object [] getExecutingPlanInfo()
	{
		Object [] returnPlanInfo = new Object[engines.size()];
		ExecutionEngine [] enginesArray;
		synchronized (this)
		{
			enginesArray = engines.toArray(new ExecutionEngine[engines.size()]);
		}
		for (int curEngineNum = 0; curEngineNum < enginesArray.length; curEngineNum++)
		{
			returnPlanInfo[curEngineNum] = enginesArray[curEngineNum].getExecutingPlanInfo();
		}
		return returnPlanInfo;
	}
	
	public ExecutionPlanStatus[] getExecutionPlanStatuses()
	{
		ExecutionPlanStatus[] returnPlanStatus = new ExecutionPlanStatus[engines.size()];
		ExecutionEngine [] enginesArray;
		synchronized (this)
		{
			enginesArray = engines.toArray(new ExecutionEngine[engines.size()]);
		}
		for (int curEngineNum = 0; curEngineNum < enginesArray.length; curEngineNum++)
		{
			returnPlanStatus[curEngineNum] = enginesArray[curEngineNum].getExecutionPlanStatus();
		}
		return returnPlanStatus;
	}
}
