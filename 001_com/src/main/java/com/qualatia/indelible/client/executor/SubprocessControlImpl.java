/*
 * Serves the SubprocessControl calls by passing pause, resume and abort to the pauser and plan
 * queries to the engine.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.util.pauseabort.AbortReason;
import com.qualatia.util.pauseabort.PauserControllerIF;

import java.rmi.RemoteException;

public class SubprocessControlImpl extends ControlImplBase implements SubprocessControl
{
	PauserControllerIF pauser;
	ExecutionEngine engine;
	/**
	 * Holds the last non-null result of getExecutingPlanInfo; a null result leaves it unchanged.
	 */
	Object handedOutInfo;
	public SubprocessControlImpl(PauserControllerIF inPauser, ExecutionEngine inEngine) throws RemoteException
	{
		pauser = inPauser;
		engine = inEngine;
	}

	/**
	 * The running plan's info (a compare's results), which the executor hands on to the front ends.
	 */
	public Object getExecutingPlanInfo() throws RemoteException
	{
		Object info = engine.getExecutingPlanInfo();
		if (info != null)
			handedOutInfo = info;
		return info;
	}

	public ExecutionPlanStatus getExecutingPlanStatus() throws RemoteException
	{
		return engine.getExecutionPlanStatus();
	}
	public void pauseExecutor() throws RemoteException
	{
		pauser.pause();
	}

	@Override
	public void resumeExecutor() throws RemoteException 
	{
		pauser.resume();
	}

	@Override
	public void abortCurrentPlan(AbortReason abortReason)
			throws RemoteException 
	{
		pauser.abort(abortReason);
	}

}
