/*
 * RemoteException is a subclass of IOException, so methods that declare IOException let a remote
 * failure pass out unchanged, while the rest catch it and route it through remoteFailed. Each
 * range query wraps the returned LoggingRangeIteratorRemote in a RemoteIterator. That means every
 * hasNext, next or index call on the result is a separate remote call, and the iteration position
 * lives on the executor side. The only state the proxy holds is the one remote reference, so each
 * proxy method is exactly one remote call.
 */
package com.qualatia.indelible.client.logging.remote;

import com.qualatia.indelible.client.logging.IndelibleTreeLogFileIF;
import com.qualatia.indelible.client.logging.LoggingRangeIterator;
import com.qualatia.indelible.client.logging.TreeLogFileItem;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Local IndelibleTreeLogFileIF over a tree log served by the executor. Remote range iterators are
 * wrapped so that the log viewer can use them like local ones. Where the local interface declares
 * no IOException, a failed remote call is logged and thrown as an IllegalStateException.
 */
public class IndelibleTreeLogFileProxy implements IndelibleTreeLogFileIF
{
	/**
	 * Every proxy method forwards to this reference and holds no cached results, so each call
	 * reflects the log as the executor currently sees it.
	 */
	private IndelibleTreeLogFileRemote remoteLogFile;

	public IndelibleTreeLogFileProxy(IndelibleTreeLogFileRemote remoteLogFile)
	{
		this.remoteLogFile = remoteLogFile;
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw remoteFailed(e)" and
	 * the compiler sees that the method ends there. It logs under this class's logger first and
	 * keeps the RemoteException as the cause.
	 */
	static IllegalStateException remoteFailed(RemoteException e)
	{
		Logger.getLogger(IndelibleTreeLogFileProxy.class).error(new ErrorLogMessage("Remote log call failed"), e);
		return new IllegalStateException("Remote log call failed", e);
	}

	@Override
	public TreeLogFileItem getChild(TreeLogFileItem parent, String childName) throws IOException
	{
		// Any RemoteException leaves through the declared IOException unwrapped. TreeLogFileItem
		// is Serializable, so parent is sent to the executor and the child returned from it.
		return remoteLogFile.getChild(parent, childName);
	}

	@Override
	public TreeLogFileItem getLogFileItemForPath(FilePath getPath) throws IOException
	{
		return remoteLogFile.getLogFileItemForPath(getPath);
	}

	@Override
	public LoggingRangeIterator getLoggingRangesForFile(TreeLogFileItem item) throws IOException
	{
		// The wrapper lets the log viewer treat the result as a LoggingRangeIterator, even though
		// each step of the iteration crosses to the executor.
		return new RemoteIterator(remoteLogFile.getLoggingRangesForFile(item));
	}

	@Override
	public LoggingRangeIterator getLoggingRangesForItem(TreeLogFileItem item, Level level) throws IOException
	{
		return new RemoteIterator(remoteLogFile.getLoggingRangesForItem(item, level));
	}

	@Override
	public LoggingRangeIterator getDescendentRangesForItem(TreeLogFileItem item) throws IOException
	{
		return new RemoteIterator(remoteLogFile.getDescendentRangesForItem(item));
	}

	@Override
	public LoggingRangeIterator getDescendentRangesForItem(TreeLogFileItem item, Level level) throws IOException
	{
		return new RemoteIterator(remoteLogFile.getDescendentRangesForItem(item, level));
	}

	@Override
	public LoggingRangeIterator getLoggingRangesForFileAndPhase(TreeLogFileItem file, int phase, Level level) throws IOException
	{
		return new RemoteIterator(remoteLogFile.getLoggingRangesForFileAndPhase(file, phase, level));
	}

	@Override
	public LoggingRangeIterator getDescendentRangesForFileAndPhase(TreeLogFileItem file, int phase, Level level) throws IOException
	{
		return new RemoteIterator(remoteLogFile.getDescendentRangesForFileAndPhase(file, phase, level));
	}

	@Override
	public TreeLogFileItem getRoot() throws IOException
	{
		return remoteLogFile.getRoot();
	}

	@Override
	public TreeLogFileItem[] getRootsForLevel(Level level)
	{
		try
		{
			// The interface method declares no checked exception, so a remote failure can only
			// leave as the IllegalStateException built by remoteFailed.
			return remoteLogFile.getRootsForLevel(level);
		}
		catch (RemoteException e)
		{
			throw remoteFailed(e);
		}
	}

	@Override
	public int getTotalEntries()
	{
		try
		{
			return remoteLogFile.getTotalEntries();
		}
		catch (RemoteException e)
		{
			throw remoteFailed(e);
		}
	}

	@Override
	public LoggingRangeIterator getLoggingRangesForPhase(int phase)
	{
		try
		{
			// The remote call that fetches the iterator can fail here. A failure during later
			// iteration surfaces from the RemoteIterator methods instead.
			return new RemoteIterator(remoteLogFile.getLoggingRangesForPhase(phase));
		}
		catch (RemoteException e)
		{
			throw remoteFailed(e);
		}
	}

	@Override
	public LoggingRangeIterator getLoggingRangesForPhase(int phase, Level level)
	{
		try
		{
			return new RemoteIterator(remoteLogFile.getLoggingRangesForPhase(phase, level));
		}
		catch (RemoteException e)
		{
			throw remoteFailed(e);
		}
	}

	@Override
	public LoggingRangeIterator getCompleteLoggingRange()
	{
		try
		{
			return new RemoteIterator(remoteLogFile.getCompleteLoggingRange());
		}
		catch (RemoteException e)
		{
			throw remoteFailed(e);
		}
	}

	@Override
	public LoggingRangeIterator getCompleteLoggingRange(Level level)
	{
		try
		{
			return new RemoteIterator(remoteLogFile.getCompleteLoggingRange(level));
		}
		catch (RemoteException e)
		{
			throw remoteFailed(e);
		}
	}

	@Override
	public FilePath getLogDirPath()
	{
		try
		{
			return remoteLogFile.getLogDirPath();
		}
		catch (RemoteException e)
		{
			throw remoteFailed(e);
		}
	}

	/**
	 * LoggingRangeIterator over a remote one.
	 */
	static class RemoteIterator implements LoggingRangeIterator
	{
		/**
		 * All cursor state is held by this remote object, and RemoteIterator adds none of its own.
		 */
		private LoggingRangeIteratorRemote remoteIterator;

		RemoteIterator(LoggingRangeIteratorRemote remoteIterator)
		{
			this.remoteIterator = remoteIterator;
		}

		@Override
		public boolean hasNext()
		{
			try
			{
				// Each call is a round trip, so a loop over hasNext and next costs two remote
				// calls per event. A connection lost mid-loop ends the loop with an
				// IllegalStateException.
				return remoteIterator.hasNext();
			}
			catch (RemoteException e)
			{
				throw remoteFailed(e);
			}
		}

		@Override
		public LoggingEvent next()
		{
			try
			{
				return remoteIterator.next();
			}
			catch (RemoteException e)
			{
				throw remoteFailed(e);
			}
		}

		@Override
		public void setNextEventIndex(long nextEvent)
		{
			try
			{
				// Only forwards the index. The position it sets is kept by the remote iterator, so
				// the next call to next is answered from there.
				remoteIterator.setNextEventIndex(nextEvent);
			}
			catch (RemoteException e)
			{
				throw remoteFailed(e);
			}
		}

		@Override
		public LoggingEvent getEventAtIndex(long eventIndex)
		{
			try
			{
				// Fetches a single event by index without going through this wrapper's own state,
				// since it has none.
				return remoteIterator.getEventAtIndex(eventIndex);
			}
			catch (RemoteException e)
			{
				throw remoteFailed(e);
			}
		}

		@Override
		public long getNumMessages()
		{
			try
			{
				return remoteIterator.getNumMessages();
			}
			catch (RemoteException e)
			{
				throw remoteFailed(e);
			}
		}

		@Override
		public long getEventIndex()
		{
			try
			{
				return remoteIterator.getEventIndex();
			}
			catch (RemoteException e)
			{
				throw remoteFailed(e);
			}
		}

		@Override
		public void remove()
		{
			// LoggingRangeIteratorRemote has no remove method, so removal cannot be forwarded and
			// is always refused.
			throw new UnsupportedOperationException();
		}
	}
}
