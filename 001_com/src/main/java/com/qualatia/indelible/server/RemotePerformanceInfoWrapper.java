/*
 * Gives a client a local PerformanceInfoReaderIF backed by a RemotePerformanceInfoReaderIF stub.
 * Every read method makes one remote call. If that call throws RemoteException, the method logs it
 * and returns a fixed default: 0 for counts, rates and times, an empty array for value ranges, and
 * null for the OID, the last value and the stats. The owner and property methods always throw
 * UnsupportedOperationException, so code that handles these readers generically must not call them
 * on this type.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.logging.exceptionmsgs.RemoteLogMessage;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.User;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * Read-only PerformanceInfoReaderIF over a reader exported by another process. A call that fails
 * remotely is logged and answers 0, an empty array or null. The stored-object side (owner and
 * properties) is not available remotely.
 */
public class RemotePerformanceInfoWrapper implements PerformanceInfoReaderIF
{
	private static final long serialVersionUID = 5519006712339201385L;
	/**
	 * Not transient, so a serialized wrapper carries the stub with it. It must be non-null: a null
	 * stub fails with NullPointerException, which no catch here handles, instead of returning the
	 * default answer.
	 */
	private RemotePerformanceInfoReaderIF remote;
	/**
	 * Transient, so a deserialized copy has no logger until setLogger is called again. Any remote
	 * failure before that would fail in the catch block.
	 */
	private transient Logger logger;

	public RemotePerformanceInfoWrapper(RemotePerformanceInfoReaderIF remote)
	{
		this.remote = remote;
		// Must run before any remote call, because every catch block logs through this logger.
		setLogger();
	}

	@Override
	public void setLogger()
	{
		logger = Logger.getLogger(getClass());
	}

	@Override
	public ObjectID getOID()
	{
		try
		{
			return remote.getOID();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		// A null OID here means the remote call failed; the caller cannot tell this apart from a
		// reader whose OID is null.
		return null;
	}

	@Override
	public User getOwner()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOwner(User newOwner)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Serializable getProperty(String propertyName)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void setProperty(String propertyName, Serializable property)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] listPropertyNames()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNumValues()
	{
		try
		{
			return remote.getNumValues();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		// Returning 0 on failure makes a failed call look like an empty reader, so a caller that
		// loops up to this count reads nothing.
		return 0;
	}

	@Override
	public PerformanceValue[] getPerformanceValues(int startOffset, int endOffset)
	{
		try
		{
			return remote.getPerformanceValues(startOffset, endOffset);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		// A new empty array rather than null, so callers can iterate without a null check.
		return new PerformanceValue[0];
	}

	@Override
	public PerformanceValue getLastValue()
	{
		try
		{
			return remote.getLastValue();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return null;
	}

	@Override
	public double getMaxMBPS()
	{
		try
		{
			return remote.getMaxMBPS();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public double getMaxFPS()
	{
		try
		{
			return remote.getMaxFPS();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public double getMaxFSPS()
	{
		try
		{
			return remote.getMaxFSPS();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public long getStartTime()
	{
		try
		{
			return remote.getStartTime();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		// A start time of 0 on failure is the epoch, so callers that compute elapsed time from it
		// get a very large value.
		return 0;
	}

	@Override
	public long getEndTime()
	{
		try
		{
			return remote.getEndTime();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public long getTotalBytesCopied()
	{
		try
		{
			return remote.getTotalBytesCopied();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public long getTotalFilesCopied()
	{
		try
		{
			return remote.getTotalFilesCopied();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public long getFilesScanned()
	{
		try
		{
			return remote.getFilesScanned();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public double getFSPS()
	{
		try
		{
			return remote.getFSPS();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public double getFPS()
	{
		try
		{
			return remote.getFPS();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public PerformanceStats waitForUpdate(long waitTimeMS)
	{
		try
		{
			return remote.waitForUpdate(waitTimeMS);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		// On failure this returns at once with null rather than after waitTimeMS, so a polling
		// loop that calls it repeatedly can spin while the remote side is unreachable.
		return null;
	}

	@Override
	public PerformanceStats getPerformanceStats()
	{
		try
		{
			return remote.getPerformanceStats();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return null;
	}

	@Override
	public long getTotalBytesToBeCopied()
	{
		try
		{
			return remote.getTotalBytesToBeCopied();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}

	@Override
	public long getTotalFilesToBeCopied()
	{
		try
		{
			return remote.getTotalFilesToBeCopied();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		return 0;
	}
}
