/*
 * Server-side adapter that exposes a local IndelibleTreeLogFileIF through the
 * IndelibleTreeLogFileRemote interface. Each method forwards its arguments unchanged to the
 * wrapped object. Item, path, count and root lookups return the local result as is, while every
 * range query wraps the local result in a new LoggingRangeIteratorRemoteImpl. The class holds no
 * state besides the wrapped log file and adds no caching or checks of its own.
 */
package com.qualatia.indelible.client.logging.remote;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.logging.IndelibleTreeLogFileIF;
import com.qualatia.indelible.client.logging.TreeLogFileItem;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Level;

public class IndelibleTreeLogFileRemoteImpl extends IndelibleUnicastRemoteObject implements
		IndelibleTreeLogFileRemote 
{
	private static final long serialVersionUID = -1471722745494790802L;
	/**
	 * The log file every call delegates to; set once by the constructor and never reassigned here.
	 */
	private IndelibleTreeLogFileIF localTreeLogFile;
	
	public IndelibleTreeLogFileRemoteImpl(IndelibleTreeLogFileIF localTreeLogFile) throws RemoteException
	{
		super();
		// The argument is not checked for null, so a null log file fails only on the first
		// forwarded call.
		this.localTreeLogFile = localTreeLogFile;
	}
	
	@Override
	public TreeLogFileItem getChild(TreeLogFileItem parent, String childName)
			throws IOException, RemoteException 
	{
		// Returns the local item object directly; under RMI a result that is not itself a remote
		// object reaches the caller as a copy, so client-side changes do not come back here.
		return localTreeLogFile.getChild(parent, childName);
	}

	@Override
	public TreeLogFileItem getLogFileItemForPath(FilePath getPath)
			throws IOException, RemoteException
	{
		return localTreeLogFile.getLogFileItemForPath(getPath);
	}

	@Override
	public LoggingRangeIteratorRemote getLoggingRangesForFile(
			TreeLogFileItem item) throws IOException, RemoteException
	{
		// Every call creates a new wrapper object around the local iterator, even when asked twice
		// for the same item.
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getLoggingRangesForFile(item));
	}

	@Override
	public LoggingRangeIteratorRemote getLoggingRangesForItem(
			TreeLogFileItem item, Level level) throws IOException, RemoteException
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getLoggingRangesForItem(item, level));
	}

	@Override
	public LoggingRangeIteratorRemote getDescendentRangesForItem(
			TreeLogFileItem item) throws IOException, RemoteException 
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getDescendentRangesForItem(item));
	}

	@Override
	public LoggingRangeIteratorRemote getDescendentRangesForItem(
			TreeLogFileItem item, Level level) throws IOException, RemoteException 
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getDescendentRangesForItem(item, level));
	}

	@Override
	public LoggingRangeIteratorRemote getLoggingRangesForFileAndPhase(
			TreeLogFileItem item, int logPhase, Level level)
			throws IOException, RemoteException 
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getLoggingRangesForFileAndPhase(item, logPhase, level));
	}

	@Override
	public LoggingRangeIteratorRemote getDescendentRangesForFileAndPhase(
			TreeLogFileItem item, int logPhase, Level level) throws IOException, RemoteException 
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getDescendentRangesForFileAndPhase(item, logPhase, level));
	}

	@Override
	public TreeLogFileItem getRoot() throws IOException, RemoteException
	{
		return localTreeLogFile.getRoot();
	}

	@Override
	public TreeLogFileItem[] getRootsForLevel(Level level) throws RemoteException 
	{
		// Compiles only because the local getRootsForLevel declares no checked IOException,
		// matching this method's narrower throws clause.
		return localTreeLogFile.getRootsForLevel(level);
	}

	@Override
	public int getTotalEntries() throws RemoteException 
	{
		return localTreeLogFile.getTotalEntries();
	}

	@Override
	public LoggingRangeIteratorRemote getLoggingRangesForPhase(int logPhase)
			throws RemoteException 
	{
		// Phase queries take an int phase and no item; the result is wrapped per call like the
		// other range methods.
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getLoggingRangesForPhase(logPhase));
	}

	@Override
	public LoggingRangeIteratorRemote getLoggingRangesForPhase(int logPhase,
			Level level) throws RemoteException 
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getLoggingRangesForPhase(logPhase, level));
	}

	@Override
	public LoggingRangeIteratorRemote getCompleteLoggingRange()
			throws RemoteException
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getCompleteLoggingRange());
	}

	@Override
	public LoggingRangeIteratorRemote getCompleteLoggingRange(Level level)
			throws RemoteException 
	{
		return new LoggingRangeIteratorRemoteImpl(localTreeLogFile.getCompleteLoggingRange(level));
	}

	@Override
	public FilePath getLogDirPath() throws RemoteException {
		// The local path object is returned as is, the same way as getRoot and getChild.
		return localTreeLogFile.getLogDirPath();
	}

}
