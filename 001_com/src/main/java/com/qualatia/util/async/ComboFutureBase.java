/*
 * A Future that is also the completion handler of its own operation. completed(), failed() and
 * cancel() each set the outcome under the object's lock, and only the first of them counts. They
 * then wake every thread blocked in get().
 */
package com.qualatia.util.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that is also the completion handler of the operation it stands for: the operation
 * reports through completed()/failed(), and waiters collect the outcome through get().
 */
public class ComboFutureBase<V> implements Future<V>, AsyncCompletion<V, Object>
{
	private boolean done, cancelled;
	private V result;
	private Throwable failure;

	public ComboFutureBase()
	{
	}

	public synchronized void completed(V newResult, Object attachment)
	{
		// Once done, later reports are dropped, so a late completed() can't overwrite a failure or
		// a cancel.
		if (done)
			return;
		result = newResult;
		done = true;
		notifyAll();
	}

	public synchronized void failed(Throwable exc, Object attachment)
	{
		if (done)
			return;
		failure = exc;
		done = true;
		notifyAll();
	}

	/**
	 * mayInterruptIfRunning is not used. Cancelling only marks the future done.
	 */
	public synchronized boolean cancel(boolean mayInterruptIfRunning)
	{
		if (done)
			return false;
		cancelled = true;
		done = true;
		notifyAll();
		return true;
	}

	public synchronized boolean isCancelled()
	{
		return cancelled;
	}

	public synchronized boolean isDone()
	{
		return done;
	}

	public synchronized V get() throws InterruptedException, ExecutionException
	{
		while (!done)
			wait();
		return outcome();
	}

	public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
	{
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		// The loop re-checks done after every wake-up and waits only for the time still left, so a
		// spurious wake-up doesn't end the wait early. A timeout of 0 on an unfinished future
		// throws at once.
		while (!done)
		{
			long remaining = deadline - System.nanoTime();
			if (remaining <= 0)
				throw new TimeoutException();
			TimeUnit.NANOSECONDS.timedWait(this, remaining);
		}
		return outcome();
	}

	private V outcome() throws ExecutionException
	{
		// Cancellation is checked before failure, so a cancelled future always throws
		// CancellationException.
		if (cancelled)
			throw new CancellationException();
		if (failure != null)
			throw new ExecutionException(failure);
		return result;
	}
}
