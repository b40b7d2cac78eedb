/*
 * Callback that receives each integer status ExecutorMonitorManager polls from the executor.
 */
package com.qualatia.indelible.client;

public interface ExecutorStatusMonitor
{
	void setExecutorStatus(int status);
}
