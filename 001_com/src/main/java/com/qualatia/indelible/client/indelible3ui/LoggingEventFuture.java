/*
 * Future for one log entry that another thread completes with setEvent or that a caller cancels.
 * done flips once, guarded by the object's monitor. Whichever of setEvent and cancel comes first
 * wins, and notifyAll wakes every waiting get. A cancelled future makes get throw
 * CancellationException.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.spi.LoggingEvent;

/**
 * A request for one log entry, by number, that is filled in later by a retrieval thread.
 */
class LoggingEventFuture implements Future<LoggingEvent>
{
	private int eventNum;
	private LoggingEvent event;
	private boolean done, cancelled;

	public LoggingEventFuture(int eventNum)
	{
		this.eventNum = eventNum;
	}

	public int getEventNum()
	{
		return eventNum;
	}

	public synchronized void setEvent(LoggingEvent event)
	{
		// After completion or cancellation a late event is dropped, so the first outcome stands.
		if (done)
			return;
		this.event = event;
		done = true;
		notifyAll();
	}

	@Override
	public synchronized boolean cancel(boolean mayInterruptIfRunning)
	{
		if (done)
			return false;
		// mayInterruptIfRunning is ignored, since nothing here runs; cancelling only marks the
		// future finished.
		cancelled = done = true;
		notifyAll();
		return true;
	}

	@Override
	public synchronized boolean isCancelled()
	{
		return cancelled;
	}

	@Override
	public synchronized boolean isDone()
	{
		return done;
	}

	@Override
	public synchronized LoggingEvent get() throws InterruptedException, ExecutionException
	{
		// Looping on done guards against wakeups that come before completion.
		while (!done)
			wait();
		return getResult();
	}

	@Override
	public synchronized LoggingEvent get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		// The absolute deadline lets each wait use only the time left; with a 2 s timeout and a
		// wakeup after 0.5 s, the next wait is 1.5 s.
		long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
		while (!done)
		{
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0)
				throw new TimeoutException();
			wait(remaining);
		}
		return getResult();
	}

	private LoggingEvent getResult()
	{
		if (cancelled)
			throw new CancellationException();
		// A null event passed to setEvent is returned as null.
		return event;
	}
}
