/*
 * Server-side ExecutorMonitor: addMessage buffers log messages and each getStatus call drains them
 * as one batch. Before draining, getStatus blocks for up to the requested wait, either inside the
 * executor status object or, when that is null, on this object's own monitor. Only the second kind
 * of wait can be ended early by addMessage's notifyAll, which fires once the buffer grows past the
 * client threshold or past 90% of the cap. After close, getStatus fails; release hands the monitor
 * back to its parent.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.ExecutionPlan;
import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessage;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ExecutorMonitorImpl extends IndelibleUnicastRemoteObject implements ExecutorMonitor
{
    /**
     * Guarded by synchronizing on the list itself, not on this object.
     */
    protected ArrayList<LogMessage>messageQueue;
	static final long serialVersionUID = -1879700294338316232L;
    static final int kMaxMessages = 1000;
    /**
     * (int)(1000 * .9) = 900 messages.
     */
    static final int kSendThreshold = (int)(kMaxMessages * .9);
    /**
     * Starts at 0, so until a client sets a threshold, every added message passes the size check
     * and sends a notification.
     */
    protected int sendThreshold;
    private ExecutorStatus executorStatus;
    private long lastStatusReadTime;
    private ControlImplBase parent;
    private boolean closed = false;
    
    public ExecutorMonitorImpl(ExecutorStatus executorStatus, ControlImplBase parent) throws RemoteException
    {
        messageQueue = new ArrayList<LogMessage>();
        this.parent = parent;
        this.executorStatus = executorStatus;
        lastStatusReadTime = System.currentTimeMillis();
    }

    @Override
	public ExecutorStatusInfo getStatus(long waitForStatusChangeMax) throws IOException
    {
    	if (closed)
    		throw new ExecutorMonitorClosedException();
        EngineStatus returnStatus;
        lastStatusReadTime = System.currentTimeMillis();
        long waitStartTime = lastStatusReadTime;
        if (executorStatus != null)
        {
        	EngineStatus [] status = executorStatus.getEngineStatus(waitForStatusChangeMax);
        	ExecutionPlan executingPlan = executorStatus.getExecutingPlan(0);
        	// Only engine 0 is reported. The result is idle when no plan runs or the plan asks not
        	// to notify the user, even if the engine is busy.
        	if (executingPlan == null || executingPlan.isDontNotifyUser())
        		returnStatus = EngineStatus.kIdle;
        	else
        		returnStatus = status[0];
        }
        else
        {
            returnStatus = EngineStatus.kIdle;
        	synchronized (this)
        	{
        		try
        		{
        			// Wakes on timeout or on addMessage's notifyAll. A wait of 0 would block until
        			// notified.
        			wait(waitForStatusChangeMax);
        		} catch (InterruptedException e)
        		{
        			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        		}
        	}
        }
        long waited = System.currentTimeMillis() - waitStartTime;
        // Logs when the call took more than 25,000 ms (24 * 1000 + 1000).
        if (waited > 24 * 1000 + 1000)
        	Logger.getLogger(getClass()).error(new ErrorLogMessage("Waited too long - {0}", waited));	
        	
        lastStatusReadTime = System.currentTimeMillis();
        LogMessage [] messages;
        // Copying and clearing under one lock means a message added concurrently lands in this
        // batch or the next, never neither.
        synchronized(messageQueue)
        {
            messages = new LogMessage[messageQueue.size()];
            messages = messageQueue.toArray(messages);
            messageQueue.clear();
        }
        ExecutorStatusInfo returnInfo = new ExecutorStatusInfo(returnStatus, messages);
        return returnInfo;
    }
    @Override
    public void setMessageSendThreshold(int messageSendThreshold)
            throws RemoteException
    {
        sendThreshold = messageSendThreshold;
    }
    
    public void addMessage(LogMessage addMessage)
    {
        synchronized(messageQueue)
        {
            // Drops the oldest message once the size is over 1000, so the list never exceeds 1001
            // entries after an add.
            if (messageQueue.size() > kMaxMessages)
                messageQueue.remove(0);
            messageQueue.add(addMessage);
        }
        // The size is read after the lock is released, so it can already be stale when compared.
        if (messageQueue.size() > sendThreshold || messageQueue.size() > kSendThreshold)
        {
        	synchronized(this)
        	{
        		notifyAll();
        	}
        }
    }

	public long getLastStatusReadTime()
	{
		return lastStatusReadTime;
	}
	
	@Override
	public void release() throws RemoteException
	{
		parent.releaseExecutorMonitor(this);
	}
	
	public void close()
	{
		closed = true;
	}
}
