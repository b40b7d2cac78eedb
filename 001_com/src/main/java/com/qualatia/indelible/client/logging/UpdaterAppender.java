package com.qualatia.indelible.client.logging;

import com.qualatia.util.logging.iGeekLoggingEvent;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Passes iGeek message objects to a target. No layout is needed because the message object is
 * forwarded rather than formatted text.
 */
public class UpdaterAppender extends AppenderSkeleton {
	LogMessageTarget target;
	
	public UpdaterAppender(LogMessageTarget inTarget)
	{
		target = inTarget;
	}
	@Override
	public void close() 
	{
		
	}

	@Override
	public boolean requiresLayout() 
	{
		return false;
	}

	@Override
	protected void append(LoggingEvent event) 
	{
		// Plain log4j events carry no message object and are ignored.
		if (event instanceof iGeekLoggingEvent)
		{
			iGeekLoggingEvent idEvent = (iGeekLoggingEvent)event;
			target.updateFromMessage(idEvent.igeekMessage);
		}
	}

}
