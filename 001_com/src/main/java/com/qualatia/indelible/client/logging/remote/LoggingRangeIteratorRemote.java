/*
 * Mirrors LoggingRangeIterator without remove, adding RemoteException to every method.
 * IndelibleTreeLogFileProxy.RemoteIterator adapts this interface back to the local one for the log
 * viewer.
 */
package com.qualatia.indelible.client.logging.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Remote form of LoggingRangeIterator. Events come back as serialized copies.
 */
public interface LoggingRangeIteratorRemote extends Remote
{
	public boolean hasNext() throws RemoteException;

	public LoggingEvent next() throws RemoteException;

	public void setNextEventIndex(long nextEvent) throws RemoteException;

	public LoggingEvent getEventAtIndex(long eventIndex) throws RemoteException;

	public long getNumMessages() throws RemoteException;

	public long getEventIndex() throws RemoteException;
}
