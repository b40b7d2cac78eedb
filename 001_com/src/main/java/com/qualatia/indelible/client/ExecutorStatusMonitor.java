/*
 * Callback through which ExecutorMonitorManager hands each polled engine status to a listener.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.EngineStatus;

public interface ExecutorStatusMonitor
{
    public void setExecutorStatus(EngineStatus status);
}
