package com.qualatia.util.async;

/**
 * Receives the outcome of an asynchronous operation: completed() with its result, or failed()
 * with what went wrong. The attachment is whatever the caller handed in with the request.
 */
public interface AsyncCompletion<V, A>
{
	public void completed(V result, A attachment);

	public void failed(Throwable exc, A attachment);
}
