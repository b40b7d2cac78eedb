/*
 * Stores and reports the current status of each numbered execution engine.
 */
package com.qualatia.indelible.client.executor;

public interface EngineStatusMonitor 
{
	
	public void setEngineStatus(int executionEngineNum, EngineStatus status);
	public EngineStatus[] getEngineStatus(long timeoutMS);
}
