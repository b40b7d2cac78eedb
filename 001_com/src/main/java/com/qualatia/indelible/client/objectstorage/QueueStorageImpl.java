/*
 * Stores queue objects in an object storage directory and keeps their data files in a queueFiles
 * subdirectory under it. The constructor builds both paths from the QueueStorageDir property and
 * makes sure the subdirectory exists. It then runs cleanupDirectory, which drops temporary or
 * unreadable queue objects and any queue file that has no retrievable object behind it.
 * createQueue gives each new FileQueue an ID, a file path derived from that ID and an owner before
 * storing it. deleteObject uses the same ID-to-path rule to find the file again.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.client.operationqueue.FileQueue;
import com.qualatia.indelible.client.operationqueue.Queue;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.QueueID;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class QueueStorageImpl extends ObjectStorageCore
	implements QueueStorage
{
    private static final long serialVersionUID = -754396032977719007L;
    
    protected File queueDir;
	
	private static final String kQueueDirName = "queueFiles";

	private static final String kQueueFileSuffix = ".queue";
	
	protected FilePath queueDirPath;
	private Logger logger = Logger.getLogger(getClass());

	/**
	 * Maps Queue.class to QueueID in the ID factory; createQueue asks that factory for new IDs by
	 * Queue.class.
	 */
	public static void initMapping()
	{
		ObjectIDFactory.addMapping(Queue.class, QueueID.class);
	}
	
	public QueueStorageImpl(ObjectIDFactory oidFactory, MonitoredProperties properties) throws IOException
	{
		// The super constructor receives the directory named by the property, and
		// objectStorageDir, used on the next line, is read only after that call.
		super(oidFactory, new File(properties.getProperty("com.qualatia.indelible.client.QueueStorageDir")));
		queueDirPath = FilePath.getFilePath(objectStorageDir).getChild(kQueueDirName);
		queueDir = new File(queueDirPath.toString());
		// The result of mkdirs is not used; the isDirectory test that follows catches both a
		// failed creation and an existing plain file with that name.
		if (!queueDir.exists())
			queueDir.mkdirs();
		if (!queueDir.isDirectory())
			throw new IOException(queueDir.getAbsolutePath()+" is not a directory");
		// Cleanup runs last because its second pass lists queueDir, which has to exist by then.
		cleanupDirectory();
	}
	
	/**
	 * Two passes: the first runs over objectStorageDir for stored queue objects, the second over
	 * queueDir for queue data files.
	 */
	private void cleanupDirectory() throws RemoteException, IOException
	{
		File [] allFiles = objectStorageDir.listFiles();
		ObjectFileFilter fileFilter = new ObjectFileFilter();
		for (int curFileNum = 0; curFileNum < allFiles.length; curFileNum++)
		{
			File curFile = allFiles[curFileNum];
			boolean deleteFile = false;
			// A file the filter accepts is kept only if its name parses to an ID that retrieves as
			// a non-temporary FileQueue. A parse failure, an IOException, a null result or any
			// other object type marks it for deletion.
			if (fileFilter.accept(curFile))
			{
				try
				{
					ObjectID curID = getIDFromFileName(curFile.getName());
					IndelibleObject curObject = retrieveObject(curID);
					if (curObject instanceof FileQueue)
					{
						if (((FileQueue)curObject).isTemporary())
							deleteFile = true;
					}
					else
					{
						// This shouldn't happen
						deleteFile = true;
					}
				}
				catch (java.lang.IllegalArgumentException e)
				{
					deleteFile = true;
				} catch (IOException e) 
				{
					deleteFile = true;
				}
			}
			else
			{
				// A file the filter rejects is deleted, unless it is the queueFiles subdirectory,
				// which lives inside the same directory.
				if (curFile.equals(queueDir))
					continue;
				// This shouldn't happen
				deleteFile = true;
			}
			if (deleteFile)
				curFile.delete();
		}
		File [] oldQueueFiles = queueDir.listFiles();
		for (int curOldQueueNum = 0; curOldQueueNum < oldQueueFiles.length; curOldQueueNum++)
		{
			File curQueueFile = oldQueueFiles[curOldQueueNum];
			ObjectID queueID = getQueueIDForFile(curQueueFile);
			boolean delete = false;
			if (queueID == null)
			{
				logger.error(new ErrorLogMessage("Removing non-queue file {0} from queue directory {1}", curQueueFile.getName(), queueDir.getAbsolutePath()));
				delete = true;
			}
			else
			{
				IndelibleObject queueObject = null;
				try
				{
					// An IOException leaves queueObject null, so the file is treated as orphaned,
					// exactly as when no object exists for the ID.
					queueObject = retrieveObject(queueID);
				} catch (IOException e)
				{
					// Do nothing, will delete
				}
				if (queueObject == null)
				{
					logger.error(new ErrorLogMessage("Removing orphaned queue file {0}", curQueueFile.getName()));
					delete = true;
				}
			}
			if (delete)
				if (!curQueueFile.delete())
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not delete file {0} from queue dir {1}", curQueueFile.getName(), queueDir.getAbsolutePath()));
				}
		}
	}
	
	/**
	 * Reverses getFilePathForQueueID: it strips the last .queue from the name and parses the rest,
	 * so "x.queue.queue" yields the ID string "x.queue". It returns null for a name without the
	 * suffix or with an ID that does not parse.
	 */
	private ObjectID getQueueIDForFile(File queueFile)
	{
		String queueFileName = queueFile.getName();
		if (!queueFileName.endsWith(kQueueFileSuffix))
			return null;
		String objectIDStr = queueFileName.substring(0, queueFileName.lastIndexOf(kQueueFileSuffix));
		ObjectID returnID = null;
		try
		{
			returnID = ObjectIDFactory.reconstituteFromString(objectIDStr);
		} catch (IllegalArgumentException e)
		{
			return null;
		}
		return returnID;
	}
	
	public FileQueue createPersistentQueue() throws IOException
	{
		return createQueue(false);
	}
	
	public FileQueue createTemporaryQueue() throws IOException
	{
		return createQueue(true);
	}
	
	/**
	 * Returns null without storing anything if the calling user cannot be found; otherwise the
	 * queue is stored through createObject and returned. The same ID names both the object and its
	 * queue file, which is how cleanup and deletion later match them.
	 */
	protected FileQueue createQueue(boolean temporary) throws IOException
	{
		ObjectID newOID = oidFactory.getNewOID(Queue.class);
		FilePath queuePath = getFilePathForQueueID(newOID);
		FileQueue newQueue = new FileQueue(queuePath, temporary);
		((SimpleIndelibleObject)newQueue).setOID(newOID);
		try
		{
			newQueue.setOwner(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got user not found exception creating queue"), e);
			return null;
		}

		createObject(newQueue);
		return newQueue;
	}
	
	private FilePath getFilePathForQueueID(ObjectID queueID)
	{
		return queueDirPath.getChild(queueID.toString()+kQueueFileSuffix);
			
	}
	
	/**
	 * A null ID throws IllegalArgumentException. An unknown ID, a FileNotFoundException or an
	 * object the caller does not own returns false and changes nothing. Any other failure during
	 * lookup is logged and rethrown as RemoteException. On success the cache entry is dropped and
	 * lastTimeChanged is stamped.
	 */
	@Override
	public boolean deleteObject(ObjectID deleteObjID) throws RemoteException,
			IOException 
	{
		if (deleteObjID == null)
			throw new IllegalArgumentException("Can't delete a null ID");
		try
		{
			IndelibleObject removeObject = retrieveObject(deleteObjID);
			if (removeObject == null)
				return false;
			if (!(isOwner(removeObject)))
				return false;
			logger.info(new InfoLogMessage("Deleted execution plan {0}", deleteObjID));
			cache.remove(deleteObjID);
			lastTimeChanged = System.currentTimeMillis();
		} catch (FileNotFoundException e){
			return false;
		} catch (Throwable t)
		{
			logger.error(new ErrorLogMessage("Caught exception/error in deleteExecutionPlan"), t);
			throw new RemoteException("caught exception/error in deleteExecutionPlan");
		}
		// This method reaches the queue file only after the ownership check has passed, so it
		// removes no file for a caller who does not own the queue.
		FilePath queueFilePath = getFilePathForQueueID(deleteObjID);
		ClientFile deleteFile = SystemInfo.getSystemInfo().getClientFileForPath(queueFilePath);
		deleteFile.delete();
		return true;
	}

	/**
	 * Deletes the children before the directory itself, since a non-empty directory cannot be
	 * deleted. The return value reports only whether the top-level delete succeeded.
	 */
	private boolean removeFileOrDir(File removeFile) 
	{
		if (removeFile.isDirectory())
		{
			File [] children = removeFile.listFiles();
			for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
			{
				File curChild = children[curChildNum];
				if (curChild.isFile())
					curChild.delete();
				else
					removeFileOrDir(curChild);
			}
		}
		return removeFile.delete();
	}
		
}
