/*
 * Rule-set operations layered on the raw ObjectStorageIF, each declaring RemoteException so they
 * can be called across RMI. IndelibleRuleSetStorageImpl implements them with the generic
 * object-storage calls.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.IndelibleRuleSet;
import com.qualatia.indelible.oid.IndelibleRuleSetID;

import java.io.IOException;
import java.rmi.RemoteException;

public interface IndelibleRuleSetStorage extends ObjectStorageIF
{
	/**
	 * Creates and stores an empty rule set owned by the calling user.
	 */
	public IndelibleRuleSet createRuleSet() throws RemoteException, IOException;

	/**
	 * Returns the stored rule set with this ID, going through the generic retrieve of the storage.
	 */
	public IndelibleRuleSet retrieveRuleSet(IndelibleRuleSetID id) throws RemoteException, IOException;

	public void updateRuleSet(IndelibleRuleSet updateSet) throws RemoteException, IOException;

	public void deleteRuleSet(IndelibleRuleSetID deleteID) throws RemoteException, IOException;

	public IndelibleRuleSet [] getRuleSetsForCurrentUser() throws RemoteException, IOException;
}
