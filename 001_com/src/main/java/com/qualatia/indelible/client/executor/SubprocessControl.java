/*
 * Remote RMI interface for controlling a subprocess executor: pause, resume and abort its current
 * plan, and fetch its monitor plus the running plan's info and status.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlanStatus;
import com.qualatia.util.pauseabort.AbortReason;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SubprocessControl extends Remote
{
	public void pauseExecutor() throws RemoteException;
	public void resumeExecutor() throws RemoteException;
	public void abortCurrentPlan(AbortReason abortReason) throws RemoteException;
	public ExecutorMonitor getExecutorMonitor() throws RemoteException;
	public Object getExecutingPlanInfo() throws RemoteException;
	public ExecutionPlanStatus getExecutingPlanStatus() throws RemoteException;
}
