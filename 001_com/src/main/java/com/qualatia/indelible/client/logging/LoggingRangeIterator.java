package com.qualatia.indelible.client.logging;

import java.util.Iterator;

import org.apache.log4j.spi.LoggingEvent;

public interface LoggingRangeIterator extends Iterator<LoggingEvent>
{
	@Override
	public LoggingEvent next();
	/**
	 * This could be the identifier for the logging event or could be used as an offset into a list.  Setting it is optional.
	 */
	public void setNextEventIndex(long nextEvent);
	
	public LoggingEvent getEventAtIndex(long eventIndex);
	
	/**
	 * Returns the number of messages for this particular iterator
	 */
	public long getNumMessages();
	
	/**
	 * Returns the current event index
	 */
	public long getEventIndex();
}
