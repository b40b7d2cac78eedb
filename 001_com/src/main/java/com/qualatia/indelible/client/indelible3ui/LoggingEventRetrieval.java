/*
 * Runnable holding a concurrent queue of LoggingEventFuture requests, created empty in the
 * constructor.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.util.concurrent.ConcurrentLinkedQueue;

class LoggingEventRetrieval implements Runnable
{
	private ConcurrentLinkedQueue<LoggingEventFuture> retrieveQueue;
	
	public LoggingEventRetrieval()
	{
		retrieveQueue = new ConcurrentLinkedQueue<LoggingEventFuture>();
	}
	public LoggingEventFuture getEvent(int eventNum)
	{
		return null;
	}
	@Override
	public void run()
	{
	}
}
