/*
 * Lets code that expects a FileOperationQueue work against a queue in another process by calling a
 * RemoteFileOperationQueue. Items returned are wrapped as RemoteItem or RemoteDirectoryItem,
 * chosen by whether the remote object is a directory. Each of their methods makes a remote call in
 * turn. getNext and the two wait methods poll the remote side once a second and check the caller's
 * pauser between tries, so a pause or abort is noticed within about a second. RemoteException is
 * an IOException, so methods declaring IOException let it pass unchanged.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.SimpleImmutableEntry;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Client-side FileOperationQueue over a RemoteFileOperationQueue. Items come back wrapped as
 * BackupItems. Methods that cannot throw IOException report a failed remote call as
 * IllegalStateException.
 */
public class RemoteFileOperationQueueProxy implements FileOperationQueue
{
	private static final long serialVersionUID = 2809436497406383525L;
	/**
	 * In milliseconds, this is both the wait passed to the remote getNext and the sleep between
	 * polls in the wait loops.
	 */
	private static final long kPollMS = 1000;
	private RemoteFileOperationQueue queue;
	/**
	 * Transient, so it is not serialized with the proxy; setLogger builds it again, and the
	 * constructor calls it.
	 */
	private transient Logger logger;

	public RemoteFileOperationQueueProxy(RemoteFileOperationQueue queue)
	{
		this.queue = queue;
		setLogger();
	}

	public RemoteFileOperationQueue getQueue()
	{
		return queue;
	}

	public void setLogger()
	{
		logger = Logger.getLogger(getClass());
	}

	/**
	 * Logs the failure and returns the exception rather than throwing it. Callers write throw
	 * remoteFailure(e), so the compiler sees the method end there.
	 */
	static RuntimeException remoteFailure(RemoteException e)
	{
		Logger.getLogger(RemoteFileOperationQueueProxy.class).error(new ErrorLogMessage("Remote queue call failed"), e);
		return new IllegalStateException("Remote queue call failed", e);
	}

	/**
	 * A remote directory becomes a RemoteDirectoryItem so BackupItemDirectory methods work on it.
	 * Any other item becomes a RemoteItem, and null stays null.
	 */
	static BackupItem wrap(RemoteBackupItem remoteItem) throws RemoteException
	{
		if (remoteItem == null)
			return null;
		if (remoteItem instanceof RemoteBackupItemDirectory)
			return new RemoteDirectoryItem((RemoteBackupItemDirectory) remoteItem);
		return new RemoteItem(remoteItem);
	}

	public BackupItem getNext(PauserControlleeIF controllingThread) throws AbortedException, IOException
	{
		while (true)
		{
			try
			{
				// Waits up to kPollMS on the remote side. A null means nothing arrived yet, so the
				// loop checks the pauser and asks again. QueueEmptyException means the queue is
				// finished and drained, which the proxy reports as null. A RemoteException leaves
				// the loop as an IOException.
				RemoteBackupItem nextItem = queue.getNext(kPollMS);
				if (nextItem != null)
					return wrap(nextItem);
			} catch (QueueEmptyException e)
			{
				return null;
			}
			controllingThread.checkPauseAndAbort();
		}
	}

	public BackupItem peekForward(long itemsToSkip) throws IOException
	{
		return wrap(queue.peekForward(itemsToSkip));
	}

	public void setFinished()
	{
		try
		{
			queue.setFinished();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public BackupItemDirectory getRoot(int rootNum)
	{
		try
		{
			// The cast holds because wrap turns a remote directory into a RemoteDirectoryItem; a
			// missing root gives null.
			return (BackupItemDirectory) wrap(queue.getRoot(rootNum));
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public int getNumRoots()
	{
		try
		{
			return queue.getNumRoots();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public BackupItemDirectory[] getRoots()
	{
		try
		{
			RemoteBackupItemDirectory[] remoteRoots = queue.getRoots();
			// The array keeps the remote array's length and order, so index equals root number;
			// null entries stay null through wrap.
			BackupItemDirectory[] roots = new BackupItemDirectory[remoteRoots.length];
			for (int curRootNum = 0; curRootNum < roots.length; curRootNum++)
				roots[curRootNum] = (BackupItemDirectory) wrap(remoteRoots[curRootNum]);
			return roots;
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public int getNumQueuedObjects()
	{
		try
		{
			return queue.getNumQueuedObjects();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public boolean addFile(int rootNum, FilePath destPath, BackupItemOperation operation) throws IOException
	{
		return queue.addFile(rootNum, destPath, operation);
	}

	public boolean addFile(int rootNum, FilePath destPath, BackupItemOperation operation, Map<String, Serializable> propertiesToAdd)
			throws IOException
	{
		return queue.addFile(rootNum, destPath, operation, propertiesToAdd);
	}

	public boolean addDirectory(int rootNum, FilePath destPath, BackupItemOperation operation) throws IOException
	{
		return queue.addDirectory(rootNum, destPath, operation);
	}

	/**
	 * Polled here rather than passing the pauser to the executor.
	 */
	public void waitForQueueUnstall(PauserControlleeIF controllingThread) throws AbortedException
	{
		while (true)
		{
			try
			{
				int stallMark = queue.getStallMark();
				// A stall mark of zero or less means no limit and returns at once. Otherwise it
				// waits while more objects are queued than the mark. With a mark of 500 and 800
				// queued, it sleeps a second, checks the pauser and asks again, returning once 500
				// or fewer remain. The mark and the count come from two remote calls, so the count
				// can change between them.
				if (stallMark <= 0 || queue.getNumQueuedObjects() <= stallMark)
					return;
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
			sleep();
			controllingThread.checkPauseAndAbort();
		}
	}

	public void waitForStart(PauserControlleeIF controllingThread) throws AbortedException
	{
		while (true)
		{
			try
			{
				// Returns once at least startMark objects are queued, so a start mark of 0 or less
				// returns on the first try. With a mark of 100 and 40 queued, it sleeps and checks
				// again each second.
				if (queue.getNumQueuedObjects() >= queue.getStartMark())
					return;
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
			sleep();
			controllingThread.checkPauseAndAbort();
		}
	}

	private void sleep()
	{
		try
		{
			Thread.sleep(kPollMS);
		} catch (InterruptedException e)
		{
			// The interrupt is restored rather than dropped, so the thread still reads as
			// interrupted after the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}

	public BackupItem getItemByPath(int rootNum, FilePath filePath, boolean createPath, boolean createDirectory,
			boolean addNewItemsToList) throws IOException
	{
		return wrap(queue.getItemByPath(rootNum, filePath, createPath, createDirectory, addNewItemsToList));
	}

	public BackupItem getItemAtQueueOffset(long curQueueOffset) throws IOException
	{
		return wrap(queue.getItemAtQueueOffset(curQueueOffset));
	}

	public long getTotalItemsInQueue() throws IOException
	{
		return queue.getTotalItemsInQueue();
	}

	public long getCurQueueOffset() throws IOException
	{
		return queue.getCurQueueOffset();
	}

	public boolean isFinished()
	{
		try
		{
			return queue.isFinished();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public int getStallMark()
	{
		try
		{
			return queue.getStallMark();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public void setStallMark(int stallMark)
	{
		try
		{
			queue.setStallMark(stallMark);
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public int getStartMark()
	{
		try
		{
			return queue.getStartMark();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public void setStartMark(int startMark)
	{
		try
		{
			queue.setStartMark(startMark);
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public ObjectID getOID()
	{
		try
		{
			return queue.getOID();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public User getOwner()
	{
		try
		{
			return queue.getOwner();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public void setOwner(User owner)
	{
		try
		{
			queue.setOwner(owner);
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public long getCacheHits()
	{
		try
		{
			return queue.getCacheHits();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public long getCacheMisses()
	{
		try
		{
			return queue.getCacheMisses();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public long getTotalObjectsAdded()
	{
		try
		{
			return queue.getTotalObjectsAdded();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public Serializable getProperty(String propertyName)
	{
		try
		{
			return queue.getProperty(propertyName);
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public void setProperty(String propertyName, Serializable propertyValue)
	{
		try
		{
			queue.setProperty(propertyName, propertyValue);
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public void removeProperty(String propertyName)
	{
		try
		{
			queue.removeProperty(propertyName);
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public String[] listPropertyNames()
	{
		try
		{
			return queue.listPropertyNames();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public void open() throws IOException
	{
		queue.open();
	}

	public boolean isOpen()
	{
		try
		{
			return queue.isOpen();
		} catch (RemoteException e)
		{
			throw remoteFailure(e);
		}
	}

	public void close() throws IOException
	{
		queue.close();
	}

	/**
	 * A queue item seen through its remote object.
	 */
	static class RemoteItem extends ForklessBackupItem
	{
		/**
		 * Every getter below makes a remote call and nothing is cached on this side, so repeated
		 * calls may see new values.
		 */
		protected RemoteBackupItem remoteItem;
		/**
		 * Kept only in this proxy object and never sent to the remote item. It is lost when the
		 * item is wrapped again, as getParent, getChild and the queue methods do on each call.
		 */
		private Object transientInfo;

		RemoteItem(RemoteBackupItem remoteItem)
		{
			this.remoteItem = remoteItem;
		}

		public FilePath getBackupPartialPath()
		{
			try
			{
				return remoteItem.getBackupPartialPath();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public Long getIDObject()
		{
			try
			{
				// The cast needs the remote ID object to be a Long; another type fails with
				// ClassCastException.
				return (Long) remoteItem.getIDObject();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public BackupItemDirectory getParent()
		{
			try
			{
				// A root's parent is null and comes back as null. Any other parent arrives as a
				// remote directory, so wrap makes a RemoteDirectoryItem and the cast holds.
				return (BackupItemDirectory) wrap(remoteItem.getParent());
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public BackupItemOperation getOperation()
		{
			try
			{
				return remoteItem.getOperation();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public void setOperation(BackupItemOperation operation)
		{
			try
			{
				remoteItem.setOperation(operation);
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public int getRootNum()
		{
			try
			{
				return remoteItem.getRootNum();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public void finished()
		{
			try
			{
				remoteItem.finished();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public void setProperty(String propertyName, Serializable property) throws IOException
		{
			// These property methods declare IOException, so a RemoteException reaches the caller
			// as is instead of through remoteFailure.
			remoteItem.setProperty(propertyName, property);
		}

		public Serializable getProperty(String propertyName) throws IOException
		{
			return remoteItem.getProperty(propertyName);
		}

		public void removeProperty(String propertyName) throws IOException
		{
			remoteItem.removeProperty(propertyName);
		}

		public String[] getPropertyNames() throws IOException
		{
			return remoteItem.getPropertyNames();
		}

		public Object getTransientInfo()
		{
			return transientInfo;
		}

		public void setTransientInfo(Object transientInfo)
		{
			this.transientInfo = transientInfo;
		}

		public long getQueuePosition()
		{
			try
			{
				return remoteItem.getQueuePosition();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public String getName()
		{
			try
			{
				return remoteItem.getName();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public String getAbsolutePath()
		{
			try
			{
				return remoteItem.getAbsolutePath();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public FilePath getFilePath()
		{
			try
			{
				return remoteItem.getFilePath();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public boolean exists()
		{
			try
			{
				return remoteItem.exists();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public boolean isDirectory()
		{
			try
			{
				return remoteItem.isDirectory();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public boolean isFile()
		{
			try
			{
				return remoteItem.isFile();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public boolean isMountPoint()
		{
			try
			{
				return remoteItem.isMountPoint();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public long lastModified()
		{
			try
			{
				return remoteItem.lastModified();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public long length()
		{
			try
			{
				return remoteItem.length();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public long totalLength()
		{
			try
			{
				return remoteItem.totalLength();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public BackupItem getChild(String name) throws IOException
		{
			return wrap(remoteItem.getChild(name));
		}

		public String[] list() throws IOException
		{
			return remoteItem.list();
		}

		/**
		 * The "metadata" property, if the item has one.
		 */
		public ClientFileMetaData getMetaData() throws IOException
		{
			// Goes through getProperty, so it costs one remote call; a missing property or a value
			// of another type gives null.
			Serializable metaData = getProperty(LocalBackupItem.kMetaDataPropertyName);
			if (metaData instanceof ClientFileMetaData)
				return (ClientFileMetaData) metaData;
			return null;
		}
	}

	/**
	 * A queue directory seen through its remote object.
	 */
	static class RemoteDirectoryItem extends RemoteItem implements BackupItemDirectory
	{
		/**
		 * The same remote object as remoteItem, kept under its directory type so directory calls
		 * need no cast.
		 */
		private RemoteBackupItemDirectory remoteDirectory;

		RemoteDirectoryItem(RemoteBackupItemDirectory remoteDirectory)
		{
			super(remoteDirectory);
			this.remoteDirectory = remoteDirectory;
		}

		public int getNumAttachedChildren()
		{
			try
			{
				return remoteDirectory.getNumAttachedChildren();
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		public void removeChild(String childName)
		{
			try
			{
				remoteDirectory.removeChild(childName);
			} catch (RemoteException e)
			{
				throw remoteFailure(e);
			}
		}

		/**
		 * Turns the list form into the array form passed to the remote directory, and null stays
		 * null. The unchecked cast is needed because Java cannot create an array of a generic
		 * type.
		 */
		@SuppressWarnings("unchecked")
		private static SimpleImmutableEntry<String, Serializable>[] toArray(ArrayList<SimpleImmutableEntry<String, Serializable>> properties)
		{
			if (properties == null)
				return null;
			return properties.toArray((SimpleImmutableEntry<String, Serializable>[]) new SimpleImmutableEntry[properties.size()]);
		}

		public BackupItemDirectory createChildDirectory(String name, BackupItemOperation operation) throws IOException
		{
			// The remote result goes straight into a RemoteDirectoryItem without wrap, as the
			// created item is a directory by type.
			return new RemoteDirectoryItem(remoteDirectory.createChildDirectory(name, operation));
		}

		public BackupItemDirectory createChildDirectory(String name, BackupItemOperation operation,
				SimpleImmutableEntry<String, Serializable>[] properties) throws IOException
		{
			return new RemoteDirectoryItem(remoteDirectory.createChildDirectory(name, operation, properties));
		}

		public BackupItemDirectory createChildDirectory(String name, BackupItemOperation operation,
				ArrayList<SimpleImmutableEntry<String, Serializable>> properties) throws IOException
		{
			// The list is converted by toArray before the remote call; the array overloads pass
			// theirs straight through.
			return new RemoteDirectoryItem(remoteDirectory.createChildDirectory(name, operation, toArray(properties)));
		}

		public BackupItem createChild(String name, BackupItemOperation operation) throws IOException
		{
			// wrap picks the wrapper from the remote object's runtime type and passes null
			// through.
			return wrap(remoteDirectory.createChild(name, operation));
		}

		public BackupItem createChild(String name, BackupItemOperation operation,
				SimpleImmutableEntry<String, Serializable>[] properties) throws IOException
		{
			return wrap(remoteDirectory.createChild(name, operation, properties));
		}

		public BackupItem createChild(String name, BackupItemOperation operation,
				ArrayList<SimpleImmutableEntry<String, Serializable>> properties) throws IOException
		{
			return wrap(remoteDirectory.createChild(name, operation, toArray(properties)));
		}
	}
}
