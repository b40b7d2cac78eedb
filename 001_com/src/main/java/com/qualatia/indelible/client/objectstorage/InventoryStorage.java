/*
 * Declares the storage operations for inventories on top of ObjectStorageIF. These cover creating
 * persistent or temporary inventories, with or without an explicit owner, duplicating an
 * inventory, and deleting one by its object ID.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.util.FileCopyProgressIndicatorIF;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.rmi.RemoteException;

public interface InventoryStorage extends ObjectStorageIF
{
    /**
     * Without an owner argument, the implementation takes the owner from the authenticated user of
     * the current socket.
     */
    public Inventory createPersistentInventory() throws IOException;
    
    public Inventory createPersistentInventory(User owner) throws IOException;
    
    public Inventory createTemporaryInventory() throws IOException;
    
    public Inventory createTemporaryInventory(User owner) throws IOException;
    
    /**
     * The original must be closed and pauser and progress non-null; the implementation throws
     * IllegalArgumentException otherwise.
     */
    public Inventory duplicateInventory(Inventory originalInventory, boolean temporary, PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, CorruptedFileException, AbortedException, RemoteException;
   
    public boolean deleteObject(ObjectID deleteObjID) throws RemoteException, IOException;
}
