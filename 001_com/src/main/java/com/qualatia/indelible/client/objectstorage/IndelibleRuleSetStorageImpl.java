/*
 * Stores IndelibleRuleSet objects in the directory named by its property. createRuleSet is the
 * only method here with its own logic: it allocates an ID, sets the owner to the authenticated
 * caller, and stores the set. The other methods cast and delegate to the generic ObjectStorageCore
 * operations, which this class uses in raw form.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.IndelibleRuleSet;
import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.oid.IndelibleRuleSetID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.InfoLogMessage;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

public class IndelibleRuleSetStorageImpl extends ObjectStorageCore implements IndelibleRuleSetStorage
{
	private static final long serialVersionUID = 6094367342542818201L;

	public IndelibleRuleSetStorageImpl(ObjectIDFactory inOIDFactory, Properties initProperties) throws RemoteException
	{
		// A missing property makes getProperty return null, and new File(null) throws
		// NullPointerException.
		super(inOIDFactory, new File(initProperties.getProperty("com.qualatia.indelible.client.RuleSetStorageDirName")));
	}

	public synchronized IndelibleRuleSet createRuleSet() throws RemoteException, IOException
	{
		IndelibleRuleSet newSet = new IndelibleRuleSet((IndelibleRuleSetID)getNewOID(IndelibleRuleSet.class));
		try
		{
			// The owner is whoever authenticated on the executor socket. When that user cannot be
			// found, the method fails before createObject, so nothing is stored.
			newSet.setOwner(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
		} catch (UserNotFoundException e)
		{
			// UserNotFoundException is rethrown as a RemoteException so that it fits the remote
			// signature, with the original kept as its cause.
			throw new RemoteException("Could not find the user creating a rule set", e);
		}
		logger.info(new InfoLogMessage("Creating rule set {0}", newSet.getOID()));
		createObject(newSet);
		return newSet;
	}

	public IndelibleRuleSet retrieveRuleSet(IndelibleRuleSetID id) throws RemoteException, IOException
	{
		// The raw superclass returns an untyped object, hence the cast to IndelibleRuleSet.
		return (IndelibleRuleSet)retrieveObject(id);
	}

	public void updateRuleSet(IndelibleRuleSet updateSet) throws RemoteException, IOException
	{
		updateObject(updateSet);
	}

	public void deleteRuleSet(IndelibleRuleSetID deleteID) throws RemoteException, IOException
	{
		deleteObject(deleteID);
	}

	@SuppressWarnings("unchecked")
	public IndelibleRuleSet [] getRuleSetsForCurrentUser() throws RemoteException, IOException
	{
		// The superclass is raw, so this list is unchecked. Any stored object that is not a rule
		// set would fail at toArray with ArrayStoreException.
		ArrayList<IndelibleRuleSet> ruleSets = getObjectsForCurrentUser();
		return ruleSets.toArray(new IndelibleRuleSet[ruleSets.size()]);
	}
}
