/*
 * Serializable snapshot pairing an engine status with a batch of log messages; the message array
 * is stored and returned as passed, without copying.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.logging.LogMessage;

import java.io.Serializable;

public class ExecutorStatusInfo implements Serializable
{
	static final long serialVersionUID = -3144906251469116855L;
	protected LogMessage messages[];
    protected EngineStatus status;
    
    public ExecutorStatusInfo(EngineStatus inStatus, LogMessage inMessages[])
    {
        messages = inMessages;
        status = inStatus;
    }
    
    public LogMessage[] getMessages()
    {
        return messages;
    }

    public EngineStatus getStatus()
    {
        return status;
    }
}
