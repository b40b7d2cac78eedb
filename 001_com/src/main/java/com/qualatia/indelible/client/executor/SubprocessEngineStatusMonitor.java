/*
 * Keeps each engine's status locally and reports it to the executor over RMI. setEngineStatus
 * grows the array on demand, stores the status and then forwards it; a RemoteException is logged,
 * leaving the local copy updated. getEngineStatus ignores its timeout and returns the internal
 * array itself.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.ErrorLogMessage;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class SubprocessEngineStatusMonitor implements EngineStatusMonitor
{
    ExecutorControl execControl;
    EngineStatus status [] = new EngineStatus[1];
    
    public SubprocessEngineStatusMonitor(ExecutorControl inExecControl)
    {
        execControl = inExecControl;
    }
    
    @Override
    public synchronized void setEngineStatus(int engineNum, EngineStatus inStatus)
    {
        // Example: with length 1, engine 3 needs index 3, so an array of 4 is made and slot 0 is
        // copied over; slots 1 and 2 stay null.
        if (engineNum+1 > status.length)
        {
            EngineStatus newStatus[] = new EngineStatus[engineNum+1];
            System.arraycopy(status, 0, newStatus, 0, status.length);
            status = newStatus;
        }
        try
        {
            status[engineNum] = inStatus;
            execControl.setEngineStatus(engineNum, inStatus);
        } catch (RemoteException e)
        {
            Logger exceptionLogger = Logger.getLogger(getClass());
            exceptionLogger.error(new ErrorLogMessage("Caught exception RemoteException"),e);
        }
    }

    @Override
    public EngineStatus [] getEngineStatus(long timeout)
    {
        return status;
    }

}
