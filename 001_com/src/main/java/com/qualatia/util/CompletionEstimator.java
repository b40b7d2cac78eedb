package com.qualatia.util;

import java.io.Serializable;

/**
 * Estimates the time left for a job measured in several quantities at once (e.g. files and
 * bytes). Each quantity is extrapolated linearly from the rate since the estimator was made; the
 * slowest one gives the estimate.
 */
public class CompletionEstimator implements Serializable
{
	private static final long serialVersionUID = -4209468617208353167L;

	private final long[] totalItems;
	private final long startTime;
	private long[] itemsCompleted;
	private long lastUpdateTime;

	public CompletionEstimator(long[] totalItems)
	{
		this.totalItems = totalItems.clone();
		itemsCompleted = new long[totalItems.length];
		startTime = System.currentTimeMillis();
		lastUpdateTime = startTime;
	}

	public long[] getTotalItems()
	{
		return totalItems;
	}

	public synchronized void setItemsCompleted(long[] completed, long updateTime)
	{
		itemsCompleted = completed.clone();
		lastUpdateTime = updateTime;
	}

	/**
	 * Milliseconds left, or -1 while some quantity has made no progress yet.
	 */
	public synchronized long getEstimatedTimeRemaining()
	{
		long elapsed = lastUpdateTime - startTime;
		long remaining = 0;
		for (int curItem = 0; curItem < totalItems.length; curItem++)
		{
			long left = totalItems[curItem] - itemsCompleted[curItem];
			if (left <= 0)
				continue;
			if (itemsCompleted[curItem] <= 0 || elapsed <= 0)
				return -1;
			remaining = Math.max(remaining, (long)((double)left * elapsed / itemsCompleted[curItem]));
		}
		return remaining;
	}
}
