package com.qualatia.util;

import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Delivers events to the handlers added for the event's class (or a superclass of it), on the
 * checker's dispatch thread. With a null checker events are delivered on the sending thread.
 */
public class EventDeliverySupport
{
	private CheckCorrectDispatchThread checker;
	private Map<Class<? extends EventObject>, List<EventHandler>> handlers = new LinkedHashMap<Class<? extends EventObject>, List<EventHandler>>();

	public EventDeliverySupport(CheckCorrectDispatchThread inChecker)
	{
		checker = inChecker;
	}

	public synchronized void addEventHandler(Class<? extends EventObject> eventType, EventHandler eventHandler)
	{
		List<EventHandler> typeHandlers = handlers.get(eventType);
		if (typeHandlers == null)
		{
			typeHandlers = new ArrayList<EventHandler>();
			handlers.put(eventType, typeHandlers);
		}
		if (!typeHandlers.contains(eventHandler))
			typeHandlers.add(eventHandler);
	}

	public synchronized void removeEventHandler(Class<? extends EventObject> eventType, EventHandler eventHandler)
	{
		List<EventHandler> typeHandlers = handlers.get(eventType);
		if (typeHandlers != null)
		{
			typeHandlers.remove(eventHandler);
			if (typeHandlers.isEmpty())
				handlers.remove(eventType);
		}
	}

	private synchronized List<EventHandler> getHandlers(EventObject event)
	{
		ArrayList<EventHandler> returnHandlers = new ArrayList<EventHandler>();
		for (Map.Entry<Class<? extends EventObject>, List<EventHandler>> curEntry:handlers.entrySet())
		{
			if (curEntry.getKey().isInstance(event))
				returnHandlers.addAll(curEntry.getValue());
		}
		return returnHandlers;
	}

	/**
	 * Waits until every handler has had the event; a failure of a handler is thrown to the sender.
	 */
	public void sendEvent(EventObject eventToSend)
	{
		final List<EventHandler> sendTo = getHandlers(eventToSend);
		if (sendTo.isEmpty())
			return;
		SynchronousEventProcessor processor = new SynchronousEventProcessor(checker, eventToSend, false)
		{
			@Override
			public void fireEvent(EventObject eventToFire)
			{
				for (EventHandler curHandler:sendTo)
					curHandler.handleEvent(eventToFire);
			}

			@Override
			public void fireVetoableEvent(EventObject eventToFire)
			{
				fireEvent(eventToFire);
			}
		};
		try
		{
			processor.deliver(true);
		}
		catch (PropertyVetoException e)
		{
			throw new InternalError("Veto from a non-vetoable event");
		}
	}

	/**
	 * As sendEvent, but a failure of a handler is logged instead of thrown.
	 */
	public void sendEventNoError(EventObject eventToSend)
	{
		try
		{
			sendEvent(eventToSend);
		}
		catch (Throwable t)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception sending event"), t);
		}
	}
}
