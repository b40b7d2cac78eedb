/*
 * Stores operation sets as files in the directory named by a startup property, building on
 * ObjectStorageCore, and serves them over RMI. Writes pass through updateOperationSet or
 * storeAsID, which assign the ID and owner as needed, rename the set when another of the user's
 * sets already has its name, and ask FastStartManager to disable fast start for it. Apart from
 * duplicateOperationSet, each public method logs any Throwable and rethrows it wrapped in a
 * RemoteException. Stored files are read back by deserializeFromFile, which deletes files it
 * cannot read.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.OperationSetDisplayInfo;
import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.util.exceptions.FeatureNotSupportedException;
import com.qualatia.util.jdk14keycompat.PublicKeyWorkaroundInputStream;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OperationSetStorageImpl extends ObjectStorageCore implements OperationSetStorage
{
	private static final long serialVersionUID = -7163344548339965951L;

	public OperationSetStorageImpl(ObjectIDFactory inOidFactory, Properties initProperties) throws IOException
	{
		// If the property is unset, getProperty returns null and the File constructor throws
		// NullPointerException, so the property must be present.
		super(inOidFactory, new File(initProperties.getProperty("com.qualatia.indelible.client.OperationSetStorageDirName")));

		logger = Logger.getLogger(OperationSetStorageImpl.class);
	}
	
	/**
	 * Overwrites an existing set. If nothing is stored under id, the FileNotFoundException thrown
	 * here reaches the caller wrapped in a RemoteException. Before it is renamed and written, the
	 * incoming set is given id and the caller as owner, dropping whatever it carried.
	 */
	public synchronized OperationSet storeAsID(OperationSetID id, OperationSet updateSet) throws RemoteException, IOException
	{
		try
		{
			if (retrieveObject(id) == null)
			{
				throw new FileNotFoundException("No operation set file for "+updateSet.getOID());
			}
			
			setObjectID(updateSet, id);
			updateSet.setOwner(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
			logger.info(new InfoLogMessage("Creating new operation set {0}", new Serializable[]{updateSet.getOID()}));
			testAndFixConflictedName(updateSet);
			try
			{
				FastStartManager.getFastStartManager().disableFastStart(updateSet);
			} catch (FeatureNotSupportedException e)
			{
				// This is okay - just means that this OS does not support fast start
			}
			updateObject(updateSet);
			logger.info(new InfoLogMessage("Updated operation set {0}", new Serializable[]{updateSet.getOID()}));
			return updateSet;
		} catch (Throwable e)
		{
			logger.error(new ErrorLogMessage("Caught error/exception in updateOperationSet"), e);
			throw new RemoteException("Caught error/exception in updateOperationSet", e);
		}
	}

	/**
	 * Appends #1, #2 and so on to the original name until a full pass over the current user's sets
	 * finds no other set with that name. The entry with the set's own ID is skipped. Because the
	 * name can change mid-scan, a later pass checks earlier entries again. Example: the user has A
	 * and A#1 and a new set is named A. The first pass moves A to A#1 and then to A#2, the second
	 * pass finds no clash, and the set becomes A#2.
	 */
	private void testAndFixConflictedName(OperationSet updateSet) throws RemoteException, IOException
	{
		OperationSetDisplayInfo[] curSets = getOperationSetsForUser();
		boolean conflict = false;
		int tagNum = 1;
		String origName = updateSet.getName();
		String curName = origName;
		do
		{
			conflict = false;
			for (int curSetNum = 0; curSetNum < curSets.length; curSetNum++)
			{
				if(!curSets[curSetNum].getID().equals(updateSet.getOID()) && curSets[curSetNum].getName().equals(curName))
				{
					conflict = true;
					String newName = origName + "#"+tagNum;
					logger.info(new InfoLogMessage(Internationalization.__("Conflict on name {0} changing to {1}"), new Serializable[]{updateSet.getName(), newName}));
					curName = newName;
					tagNum ++;
				}
			}
		}
		while(conflict);
		if(!origName.equals(curName))
			updateSet.setName(curName);
	}

	/**
	 * A set with an ID is updated when retrieveObject finds it, and it is created under that same
	 * ID when retrieveObject returns null or throws FileNotFoundException. A set without an ID
	 * gets a new one and the caller as owner. Only this path sets the owner, so an update keeps
	 * the owner the set arrives with.
	 */
	public synchronized OperationSet updateOperationSet(OperationSet updateSet) throws RemoteException, IOException
	{
		boolean create = false;
		try
		{
			if (updateSet.getOID() != null)
			{
				try
				{
					if (retrieveObject(updateSet.getOID()) == null)
						create = true;
				} catch (FileNotFoundException e)
				{
					create = true;
				}
			}
			else
			{
				setObjectID(updateSet);
				updateSet.setOwner(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
				logger.info(new InfoLogMessage("Creating new operation set {0}", new Serializable[]{updateSet.getOID()}));
				create = true;
			}
			testAndFixConflictedName(updateSet);

			if (create)
				createObject(updateSet);
			else
				updateObject(updateSet);
			try
			{
				FastStartManager.getFastStartManager().disableFastStart(updateSet);
			} catch (FeatureNotSupportedException e)
			{
				// This is okay - just means that this OS does not support fast start
			}
			logger.info(new InfoLogMessage("Updated operation set {0}", new Serializable[]{updateSet.getOID()}));
			return updateSet;
		} catch (Throwable e)
		{
			logger.error(new ErrorLogMessage("Caught error/exception in updateOperationSet"), e);
			throw new RemoteException("Caught error/exception in updateOperationSet", e);
		}
	}
	
	/**
	 * A null from retrieveObject is passed through. Any other failure, including a stored object
	 * of another type, comes back as a RemoteException.
	 */
	public OperationSet retrieveOperationSet(OperationSetID id) throws RemoteException, IOException
	{
		try
		{
			return (OperationSet) retrieveObject(id);
		} catch (Throwable e)
		{
			logger.error(new ErrorLogMessage("Caught error/exception in retrieveOperationSet"), e);
			throw new RemoteException("Caught error/exception in updateOperationSet", e);
		}
	}
	
	/**
	 * Builds one display entry of ID and name per set of the current user; if there are none, the
	 * array has length zero. testAndFixConflictedName calls this while the instance lock is
	 * already held, which Java's reentrant monitors allow.
	 */
	public synchronized OperationSetDisplayInfo [] getOperationSetsForUser() throws RemoteException, IOException
	{
		try
		{
			OperationSetDisplayInfo returnInfo[] = null;
			ArrayList<OperationSet> operationSetObjects = getObjectsForCurrentUser();
			returnInfo = new OperationSetDisplayInfo[operationSetObjects.size()];
			for (int curOperationSetNum = 0; curOperationSetNum < operationSetObjects.size(); curOperationSetNum++)
			{
				OperationSet curOperationSet = operationSetObjects.get(curOperationSetNum);
				returnInfo[curOperationSetNum] = new OperationSetDisplayInfo((OperationSetID) curOperationSet.getOID(), curOperationSet.getName());
			}
			return returnInfo;
		} catch (Throwable e)
		{
			logger.error(new ErrorLogMessage("Caught error/exception in getOperationSetsForUser"), e);
			throw new RemoteException("Caught error/exception in updateOperationSet", e);
		}
	}

	public synchronized void deleteOperationSet(OperationSetID deleteID) throws RemoteException, IOException
	{
		try
		{
			deleteObject(deleteID);
		} catch (Throwable e)
		{
			logger.error(new ErrorLogMessage("Caught error/exception in deleteOperationSet"), e);
			throw new RemoteException("Caught error/exception in deleteOperationSet", e);
		}
	}

	/**
	 * The clone has its ID cleared, so updateOperationSet treats it as new. It gets a fresh ID and
	 * the caller as owner, and it is renamed because the original still holds the name. For
	 * example, Report becomes Report#1, or Report#2 if Report#1 exists.
	 */
	public synchronized OperationSet duplicateOperationSet(OperationSetID setToDuplicateID) throws RemoteException, IOException
	{
		OperationSet setToDuplicate = (OperationSet) retrieveOperationSet(setToDuplicateID).clone();
        setObjectID(setToDuplicate, null);
        return updateOperationSet(setToDuplicate);
	}

	/**
	 * A missing class, a read error or an object of another type counts as corruption: the file is
	 * deleted and null is returned. A FileNotFoundException from opening the stream is raised
	 * before the try, so it propagates and nothing is deleted.
	 */
	@Override
	protected OperationSet deserializeFromFile(File objectFile) throws RemoteException, IOException
	{
        FileInputStream executionPlanIS = new FileInputStream(objectFile);
        ObjectInputStream deserializer = null;
        OperationSet returnObject;
		try
		{
			// Both constructors read the stream header, so an empty or truncated file already
			// fails here and is deleted by the IOException handler.
			if (System.getProperty("java.version").startsWith("1.4"))
				deserializer = new ObjectInputStream(executionPlanIS);
			else
				deserializer = new PublicKeyWorkaroundInputStream(executionPlanIS);
			returnObject = (OperationSet) deserializer.readObject();
			returnObject.setLogger();
		} catch (ClassNotFoundException e)
		{
			returnObject = null;
			objectFile.delete();
			logger.error(new ErrorLogMessage("deserialized object class not found - message = {0}", new Serializable[]{e.getLocalizedMessage()}));
		}
		catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Plan {0} is corrupted...deleting", new Serializable[]{objectFile.getName()}), e);
			// The plan could not be read back in, so remove the file
			objectFile.delete();
			returnObject = null;
		}
		catch (ClassCastException e)
		{
			logger.error(new ErrorLogMessage("Plan {0} is corrupted...deleting", new Serializable[]{objectFile.getName()}), e);
			// The plan could not be read back in, so remove the file
			objectFile.delete();
			returnObject = null;
		}
		finally
		{
			// Closing the ObjectInputStream closes the file stream too. The raw stream is closed
			// directly only when no wrapper was built.
			if (deserializer != null)
				deserializer.close();
			else
				executionPlanIS.close();
		}
		return returnObject;
	}
}
