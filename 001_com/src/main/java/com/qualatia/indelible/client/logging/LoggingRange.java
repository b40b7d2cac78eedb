/*
 * Serializable range of message numbers with start included and finish excluded; the constructor
 * rejects start greater than finish, so an empty range with equal ends is allowed.
 */
package com.qualatia.indelible.client.logging;

import java.io.Serializable;

public class LoggingRange implements Serializable 
{
	private static final long serialVersionUID = 1992819723890855455L;
	private long start, finish;
	
	public LoggingRange(long start, long finish)
	{
		if (start > finish)
			throw new IllegalArgumentException("Cannot have backwards ranges - start "+start+" is > "+finish);
		this.start = start;
		this.finish = finish;
	}

	public long getStart() {
		return start;
	}

	public long getFinish() {
		return finish;
	}
	
	/**
	 * Half-open test: for the range 5 to 8, the values 5, 6 and 7 are in range and 8 is not.
	 */
	public boolean inRange(int checkNum)
	{
		if (checkNum >= getStart() && checkNum < getFinish())
			return true;
		return false;
	}
	
	public long getNumMessages()
	{
		return finish - start;
	}

	@Override
	public String toString() {
		return "Range from "+start+" to "+finish;
	}

	/**
	 * No order check here, so callers must keep finish at or above start.
	 */
	protected void setFinish(long finish) {
		this.finish = finish;
	}
}
