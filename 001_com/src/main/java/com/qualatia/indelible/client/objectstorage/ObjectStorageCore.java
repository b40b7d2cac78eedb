/*
 * Stores each object as a Java-serialized file named after its ID in a single directory, and keeps
 * weak references to loaded objects in a cache keyed by ID. Reads go through retrieveObject, which
 * checks the cache first and reloads from disk when the reference is empty. Create, update and
 * delete write or remove the file, refresh the cache entry, and record the time of the change.
 * Ownership checks compare each object's owner with the socket-authenticated user, and the admin
 * user may act for any owner. Most public methods synchronize on the instance, and because Java
 * monitors are reentrant they can call one another safely.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.IndelibleUnicastRemoteObject;
import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class ObjectStorageCore<E extends IndelibleObject> extends IndelibleUnicastRemoteObject implements ObjectStorageIF<E> 
{
	private static final long	serialVersionUID	= -5920552096652490492L;
	protected ObjectIDFactory oidFactory;
	protected File objectStorageDir;
	/**
	 * Values are weak references, so the garbage collector may clear an entry whose object is no
	 * longer referenced elsewhere; the key stays and the next retrieve reloads the object from its
	 * file.
	 */
	protected HashMap<ObjectID, WeakReference<E>> cache;
	protected Logger logger;
	
	public ObjectStorageCore(ObjectIDFactory inOIDFactory, File inObjectStorageDir) throws RemoteException
	{
		logger = Logger.getLogger(getClass());
		this.oidFactory = inOIDFactory;
		this.objectStorageDir = inObjectStorageDir;
		logger.debug(new DebugLogMessage("OperationSetStorage in {0}", new Serializable[]{objectStorageDir.getAbsolutePath()}));
		// mkdir creates only the last directory level and its result is ignored, so the parent
		// directory must already exist.
		if (!objectStorageDir.exists())
		{
			objectStorageDir.mkdir();
			logger.debug(new DebugLogMessage("Created OperationSetStorage directory"));
		}
		cache = new HashMap<ObjectID, WeakReference<E>>();
	}

	protected void setObjectID(SimpleIndelibleObject setObject)
	{
		setObject.setOID(getNewOID(setObject.getClass()));
	}
	
	protected void setObjectID(SimpleIndelibleObject setObject, ObjectID objectID)
	{
		setObject.setOID(objectID);
	}
	protected ObjectID getNewOID(Class<?> objectClass)
	{
		return oidFactory.getNewOID(objectClass);
	}
	
	protected void serializeToFile(File outputFile, IndelibleObject serializeObject)
	throws IOException
	{
		FileOutputStream operationSetOS = new FileOutputStream(outputFile);
		ObjectOutputStream serializer = new ObjectOutputStream(operationSetOS);
		
		serializer.writeObject(serializeObject);
		serializer.close();		
	}
	
	protected E deserializeFromFile(File objectFile)
	throws RemoteException, IOException
	{
		FileInputStream executionPlanIS = new FileInputStream(objectFile);
		ObjectInputStream deserializer = null;
		E returnObject;
		
		try
		{
			deserializer = new ObjectInputStream(executionPlanIS);
			// Because of erasure this cast checks only that the object is an IndelibleObject; a
			// mismatch with the concrete E shows up later, where the caller uses it.
			returnObject = (E)deserializer.readObject();
			returnObject.setLogger();
		} catch (ClassNotFoundException e)
		{
			// A class that cannot be loaded, or a stream that cannot be read (in the IOException
			// case below), causes the file to be deleted and null to be returned, so that object
			// is gone for good.
			returnObject = null;
			// Class type changed, punt
			objectFile.delete();
			logger.error(new ErrorLogMessage("deserialized object class not found - message = {0}", new Serializable[]{e.getLocalizedMessage()}));
		} catch (IOException e)
		{
			logger.error(new ErrorLogMessage("Plan {0} is corrupted...deleting", new Serializable[]{objectFile.getName()}), e);
			objectFile.delete();
			returnObject = null;
		}
		finally
		{
			// Closing the ObjectInputStream also closes the file stream beneath it; if its
			// constructor failed, the file stream is closed directly instead.
			if (deserializer != null)
				deserializer.close();
			else
				executionPlanIS.close();
		}
		return returnObject;
	}

	protected File getObjectFile(ObjectID objectID)
	{
		if (objectID == null)
			throw new IllegalArgumentException("Can't get an object file for a null ID");
		// The file name is the ID's string form plus ".obj"; getIDFromFileName reverses this
		// mapping.
		return new File(getObjectStorageDir(), objectID.toString() + ".obj");
	}
	
	protected ObjectID getIDFromFileName(String fileName)
	{
		if (fileName.endsWith(".obj"))
		{
			// Removes the four characters of ".obj", for example turning "x.obj" into "x" before
			// the ID is rebuilt from it.
			String objectIDStr = fileName.substring(0, fileName.length() - 4);
			ObjectID returnID = ObjectIDFactory.reconstituteFromString(objectIDStr);
			
			return returnID;
		}
		return null;
	}
	

	protected File getObjectStorageDir() 
	{
		return objectStorageDir;
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.objectstorage.ObjectStorageIF#getLastChangedTime()
	 */
	protected long lastTimeChanged = new Date().getTime();
	/**
	 * Starts at construction time and is reset by create, update and delete, so callers can
	 * compare it with an earlier value to detect changes.
	 */
	public long getLastChangedTime()
	{
		return lastTimeChanged;
	}


	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.objectstorage.ObjectStorageIF#getObjectLastChangedTime(E)
	 */
	public long getObjectLastChangedTime(E checkObject)
	{
		File objectFile = getObjectFile(checkObject.getOID());
		// File.lastModified returns 0 when the object's file does not exist.
		return objectFile.lastModified();
	}


	protected synchronized void createObject(E newInfo)
	throws RemoteException, IOException
	{
		logger.info(new InfoLogMessage("Updating plan {0}", new Serializable[]{newInfo.getOID()}));
		File objectFile = getObjectFile(newInfo.getOID());
		// Creation never overwrites an existing file; updateObject is the path for replacing one.
		if (objectFile.exists())
			throw new IOException(newInfo.getOID() + " already exists");
		newInfo.setLogger();

		serializeToFile(objectFile, newInfo);
		cache.put(newInfo.getOID(), new WeakReference<E>(newInfo));
		lastTimeChanged = System.currentTimeMillis();
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.objectstorage.ObjectStorageIF#updateObject(E)
	 */
	public synchronized void updateObject(E newInfo)
	throws RemoteException, IOException
	{
		logger.info(new InfoLogMessage("Updating plan {0}", new Serializable[]{newInfo.getOID()}));
		// Check to make sure we have the right client
		IndelibleObject originalObject = retrieveObject(newInfo.getOID());
		// The stored copy decides ownership. Only its owner or the admin user may update, and any
		// other caller, or a user who cannot be resolved, returns silently without a write.
		// retrieveObject throws if no file exists, so only existing objects can be updated.
		try
		{
			User owner = originalObject.getOwner();
			User authenticatedUser = ExecutorSecurityManager.getSocketAuthenticatedUserStatic();
			if (owner != null && (owner.equals(authenticatedUser) || SystemInfo.getSystemInfo().getAdminUser().equals(authenticatedUser)))
				;
			else
				return;
		} catch (UserNotFoundException e)
		{
			return;	// If we can't authenticate the user, return and don't update
		}
		newInfo.setLogger();
		// updateToFile requires the file to exist already and then overwrites it with the new
		// serialized state.
		updateToFile(newInfo);
		cache.put(newInfo.getOID(), new WeakReference<E>(newInfo));
		lastTimeChanged = System.currentTimeMillis();
	}

	protected void updateToFile(IndelibleObject updateInfo)
			throws IOException
	{
		ObjectID id;
		id = updateInfo.getOID();
		File objectFile = getObjectFile(id);
		if (objectFile.exists() == false)
			throw new FileNotFoundException("No object file for " + id);
		
		serializeToFile(objectFile, updateInfo);
	}
	
	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.objectstorage.ObjectStorageIF#retrieveObject(com.qualatia.indelible.oid.ObjectID)
	 */
	public synchronized E retrieveObject(ObjectID id)
	throws RemoteException, IOException
	{
		E returnObject = retrieveObjectNoUserCheck(id);
		
		return returnObject;
	}

	private synchronized E retrieveObjectNoUserCheck(ObjectID id)
			throws RemoteException, IOException
	{
		// A missing key and a cleared reference are handled the same way: both lead to reading
		// from disk and storing a fresh reference.
		WeakReference<E> objectRef = cache.get(id);
		E returnObject = null;
		if (objectRef != null)
		{
			returnObject = objectRef.get();
		}
		if (returnObject == null)
		{
			File executionPlanFile = getObjectFile(id);
			if (executionPlanFile.exists() == false)
				throw new FileNotFoundException("No object file for " + id);
			returnObject = deserializeFromFile(executionPlanFile);
			if (returnObject == null)
			{
				// A null result means deserializeFromFile has already deleted the unreadable file.
				throw new IOException("Object file for " + id + " is corrupted");
			}
			objectRef = new WeakReference<E>(returnObject);
			cache.put(id, objectRef);
		}
		// Objects stored without an owner are assigned the admin user each time they are
		// retrieved, so later owner checks see a non-null owner.
		if (returnObject.getOwner() == null)
			returnObject.setOwner(SystemInfo.getSystemInfo().getAdminUser());
		return returnObject;
	}
	
	
	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.objectstorage.ObjectStorageIF#deleteObject(com.qualatia.indelible.oid.ObjectID)
	 */
	public synchronized boolean deleteObject(ObjectID deleteID)
	throws RemoteException, IOException 
	{
		if (deleteID == null)
			throw new IllegalArgumentException("Can't delete a null ID");
		
		try
		{
			// retrieveObject throws FileNotFoundException for a missing file instead of returning
			// null; the catch below turns that into false.
			IndelibleObject removeObject = retrieveObject(deleteID);
			if (removeObject == null)
				return false;
			// A caller who is neither the owner nor the admin gets false, and the file and cache
			// entry are left untouched.
			if (isOwner(removeObject) == false)
				return false;
			File removeObjectFile = getObjectFile(deleteID);
			boolean success = removeObjectFile.delete();
			logger.info(new InfoLogMessage("Deleted execution plan {0}", new Serializable[]{deleteID}));
			cache.remove(deleteID);
			lastTimeChanged = System.currentTimeMillis();
			return success;
		} catch (FileNotFoundException e)
		{
			return false;
		} catch (Throwable e)
		{
			// Any other failure, including a corrupted file, is logged and reported to the remote
			// caller as a RemoteException.
			logger.error(new ErrorLogMessage("Caught exception/error in deleteExecutionPlan"), e);
			throw new RemoteException("caught exception/error in deleteExecutionPlan");
		}
	}

	protected boolean isOwner(IndelibleObject checkOwnerObject)
			throws RemoteException, IOException
	{
		ObjectID checkID = checkOwnerObject.getOID();
		IndelibleObject storedObject = retrieveObject(checkID);
		// The stored object is fetched again and its owner is compared with the given object's
		// owner; when the given object came from retrieveObject, both are usually the same cached
		// instance.
		if (storedObject.getOwner().equals(checkOwnerObject.getOwner()) == false)
		{
			return false;
		}
		try
		{
			// The administrator (the daemon itself, and its subprocess engines) acts for every owner, as in updateObject
			User authenticatedUser = ExecutorSecurityManager.getSocketAuthenticatedUserStatic();
			if (checkOwnerObject.getOwner().equals(authenticatedUser) == false && SystemInfo.getSystemInfo().getAdminUser().equals(authenticatedUser) == false)
			{
				return false;
			}
		} catch (UserNotFoundException e)
		{
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.objectstorage.ObjectStorageIF#getObjects()
	 */
	public ArrayList<E> getObjects()
	throws RemoteException, IOException
	{
		ArrayList<E> returnList = null;
		try
		{
			User retrieveUser = ExecutorSecurityManager.getSocketAuthenticatedUserStatic();

			// Only the admin receives every object; any other user, or one who cannot be resolved,
			// gets an empty list.
			if (SystemInfo.getSystemInfo().isAdminUser(retrieveUser))
				returnList = getObjectsInternal(null);
		} catch (UserNotFoundException e)
		{

		}
		if (returnList == null)
			returnList = new ArrayList<E>();
		
		return returnList;
	}

	public ArrayList<E> getObjectsForCurrentUser()
	throws RemoteException, IOException
	{
		ArrayList<E> returnList = null;
		try
		{
			User retrieveUser = ExecutorSecurityManager.getSocketAuthenticatedUserStatic();
			returnList = getObjectsInternal(retrieveUser);
		} catch (UserNotFoundException e)
		{

		}
		if (returnList == null)
			returnList = new ArrayList<E>();
		
		return returnList;
	}


	private synchronized ArrayList<E> getObjectsInternal(User retrieveUser) throws RemoteException, IOException
	{
		
		ObjectFileFilter filter = new ObjectFileFilter();
		ArrayList<E> returnList = new ArrayList<E>();
		// Only ".obj" files are listed; a file whose ID cannot be rebuilt, or whose object fails
		// to load, is skipped after logging.
		File[] objectFiles = objectStorageDir.listFiles(filter);
		
		for (int curObjectNum = 0; curObjectNum < objectFiles.length; curObjectNum++)
		{
			ObjectID curID = getIDFromFileName(objectFiles[curObjectNum].getName());
			if (curID != null)
			{
				E curObject;
				try
				{
					curObject = retrieveObject(curID);
				} catch (RemoteException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					continue;
				} catch (IOException e)
				{
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					continue;
				}
				if (curObject == null)
					continue;
				if (curObject.getOwner() == null)
					continue;
				// A null user means no filter, so every object with an owner is included;
				// otherwise only objects owned by that user are kept.
				if (retrieveUser == null || curObject.getOwner().equals(retrieveUser))
					returnList.add(curObject);
			}
		}
		return returnList;
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.objectstorage.ObjectStorageIF#searchForPropertyMatches(java.lang.String, com.qualatia.indelible.client.objectstorage.PropertyMatcher)
	 */
	public synchronized ArrayList<E> searchForPropertyMatches(String propertyName, PropertyMatcher matcher) throws RemoteException, IOException
	{
		ArrayList<E> matchedObjectList = new ArrayList<E>();
		// The search reuses getObjects, so it finds matches only for the admin user; other callers
		// always get an empty list.
		ArrayList<E> searchObjects = getObjects();
		for (E curObject:searchObjects)
		{
			Object checkObject = curObject.getProperty(propertyName);
			if (checkObject != null && matcher.propertyObjectMatches(checkObject))
				matchedObjectList.add(curObject);
		}
		return matchedObjectList;
	}
}
