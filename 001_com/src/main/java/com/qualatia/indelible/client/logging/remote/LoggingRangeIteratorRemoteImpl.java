/*
 * Runs on the executor side, where its methods receive the calls that
 * IndelibleTreeLogFileProxy.RemoteIterator makes. Every method is synchronized on this object, so
 * remote calls that arrive on different threads take turns on the single local iterator. For
 * example, one caller's setNextEventIndex cannot land between another caller's hasNext and next.
 */
package com.qualatia.indelible.client.logging.remote;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.logging.LoggingRangeIterator;

import java.rmi.RemoteException;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Exports a local LoggingRangeIterator, handing every call straight to it.
 */
public class LoggingRangeIteratorRemoteImpl extends IndelibleUnicastRemoteObject implements LoggingRangeIteratorRemote
{
	private static final long serialVersionUID = -5790126405870211863L;
	/**
	 * The iterator that holds the actual position; only the synchronized methods below touch it.
	 */
	private LoggingRangeIterator localIterator;

	public LoggingRangeIteratorRemoteImpl(LoggingRangeIterator localIterator) throws RemoteException
	{
		super();
		this.localIterator = localIterator;
	}

	@Override
	public synchronized boolean hasNext() throws RemoteException
	{
		return localIterator.hasNext();
	}

	@Override
	public synchronized LoggingEvent next() throws RemoteException
	{
		return localIterator.next();
	}

	@Override
	public synchronized void setNextEventIndex(long nextEvent) throws RemoteException
	{
		localIterator.setNextEventIndex(nextEvent);
	}

	@Override
	public synchronized LoggingEvent getEventAtIndex(long eventIndex) throws RemoteException
	{
		return localIterator.getEventAtIndex(eventIndex);
	}

	@Override
	public synchronized long getNumMessages() throws RemoteException
	{
		return localIterator.getNumMessages();
	}

	@Override
	public synchronized long getEventIndex() throws RemoteException
	{
		return localIterator.getEventIndex();
	}
}
