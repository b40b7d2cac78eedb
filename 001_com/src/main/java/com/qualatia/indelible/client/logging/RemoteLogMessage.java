/*
 * Serializable holder that keeps a log4j priority, a message object and an optional throwable
 * together; each field is set once in the constructor and only read afterwards.
 */
package com.qualatia.indelible.client.logging;

import java.io.Serializable;

import org.apache.log4j.Priority;

public class RemoteLogMessage implements Serializable
{
	private static final long serialVersionUID = 3150004762378717929L;
	private Priority priority;
	private Object message;
	private Throwable throwable;
	
	public RemoteLogMessage(Priority priority, Object message, Throwable throwable)
	{
		this.priority = priority;
		this.message = message;
		this.throwable = throwable;
	}
	
	public Priority getPriority()
	{
		return priority;
	}
	
	public Object getMessage()
	{
		return message;
	}
	
	public Throwable getThrowable()
	{
		return throwable;
	}
}
