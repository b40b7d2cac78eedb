/*
 * Stores inventories as objects in a directory given by a property, and keeps each inventory's
 * backing store under an "inventories" subdirectory. Each entry there is named from the
 * inventory's object ID plus ".inventory". Construction creates that subdirectory and then runs
 * cleanupDirectory. Cleanup deletes temporary inventories, objects that are not FileInventory,
 * unreadable objects, stray files, and inventory entries whose object can no longer be retrieved.
 * Creation, duplication and deletion all go through getFilePathForInventoryID, so object IDs and
 * backing-store names stay paired one to one.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.client.executor.ExecutorSecurityManager;
import com.qualatia.indelible.client.operationqueue.FileInventory;
import com.qualatia.indelible.client.operationqueue.Inventory;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.server.BackupServerProgressIndicator;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FileCopyProgressIndicatorIF;
import com.qualatia.util.FilePath;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class InventoryStorageImpl extends ObjectStorageCore implements InventoryStorage
{
    private static final long serialVersionUID = -6739274055957787662L;
	/**
	 * Serialization version for instances of this class.
	 */
	private static final String kInventoryDirName = "inventories";  // Place inventories under this directory
    /**
     * Appended to an object ID to name its backing store, and stripped again by
     * getInventoryIDForFile to recover the ID.
     */
    private static final String kInventoryFileSuffix = ".inventory";

    /**
     * Refers to the same location as inventoryDirPath, kept as a File for listing and comparison.
     */
    protected File inventoryDir;
    protected FilePath inventoryDirPath;
    private Logger logger = Logger.getLogger(getClass());
    
    /**
     * Pairs the Inventory class with InventoryID in ObjectIDFactory; createInventory and
     * duplicateInventory later ask the factory for new IDs by Inventory.class.
     */
    public static void initMapping()
    {
        ObjectIDFactory.addMapping(Inventory.class, InventoryID.class);
    }
    
	

    public InventoryStorageImpl(ObjectIDFactory oidFactory, MonitoredProperties properties)
            throws IOException {
        // The storage directory comes from a property; if that property is missing, the File
        // constructor receives null and throws NullPointerException.
        super(oidFactory, new File(properties.getProperty("com.qualatia.indelible.client.InventoryStorageDir")));
        inventoryDirPath = FilePath.getFilePath((File)objectStorageDir).getChild(kInventoryDirName);
        inventoryDir = new File(inventoryDirPath.toString());
        // mkdirs can fail silently, and the isDirectory check below then throws IOException
        // instead.
        if (!inventoryDir.exists())
            inventoryDir.mkdirs();
        if (!inventoryDir.isDirectory())		
            throw new IOException(inventoryDir.getAbsolutePath()+" is not a directory");
        // Runs last because it compares entries against inventoryDir and lists its contents, so
        // both fields must already be set.
        cleanupDirectory();
    }
 
    /**
     * Runs two passes. The first covers the object storage directory and keeps only non-temporary
     * FileInventory objects plus the inventories subdirectory. The second covers the inventories
     * subdirectory and keeps only entries whose name parses to an ID with a retrievable object.
     * Any Throwable is logged rather than thrown, so a failed cleanup never stops construction.
     */
    private void cleanupDirectory()
    {
        try
        {
            File [] allFiles = objectStorageDir.listFiles();
            ObjectFileFilter fileFilter = new ObjectFileFilter();
            for (int curFileNum = 0; curFileNum < allFiles.length; curFileNum++)
            {
                File curFile = allFiles[curFileNum];
                boolean deleteFile = false;
                // Files the filter rejects are deleted, unless the file is the inventories
                // subdirectory itself, which the continue skips.
                if (fileFilter.accept(curFile))
                {
        			try
        			{
        				ObjectID curID = getIDFromFileName(curFile.getName());
        				IndelibleObject curObject = retrieveObject(curID);
        				// Only an inventory that reports itself non-temporary survives; any other
        				// stored object type is deleted as well.
        				if (curObject instanceof FileInventory)
        				{
        					if (((FileInventory)curObject).isTemporary())
        						deleteFile = true;
        				}
        				else
        					deleteFile = true;
        			}
        			catch (IllegalArgumentException e)
        			{
        				deleteFile = true;
        			}
        			catch (FileNotFoundException e)
        			{
        				deleteFile = true;
        			}
        			catch (IOException e)
        			{
        				deleteFile = true;
        			}
                }
                else
                {
                	if (curFile.equals(inventoryDir))
                		continue;
                	else
                		deleteFile = true;
                }
                if (deleteFile)
                    curFile.delete();
            }

            File [] oldQueueFiles = inventoryDir.listFiles();
            for (int curOldQueueNum = 0; curOldQueueNum < oldQueueFiles.length; curOldQueueNum++)
            {
                File curQueueFile = oldQueueFiles[curOldQueueNum];
                // For example, "X.inventory" yields the ID parsed from "X", while a name without
                // the suffix yields null and is removed.
                ObjectID queueID = getInventoryIDForFile(curQueueFile);
                boolean delete = false;
                if (queueID == null)
                {
                    logger.error(new ErrorLogMessage("Removing non-inventory file {0} from inventory directory {1}", 
                            curQueueFile.getName(), inventoryDir.getAbsolutePath()));
                    delete = true;
                }
                else
                {
                    IndelibleObject queueObject = null;
                    try
                    {
                        // An IOException leaves queueObject null, so an unreadable object is
                        // handled the same as an orphan.
                        queueObject = retrieveObject(queueID);
                    }catch (IOException e)
                    {
                        
                    }
                    if (queueObject == null)
                    {
                        logger.error(new ErrorLogMessage("Removing orphaned inventory file {0}", new Serializable[]{curQueueFile.getName()}));
                        delete = true;
                    }
                }
                if (delete)
                {
                    // Only the entry's direct children are deleted first, which empties one level
                    // before the entry itself is deleted.
                    File [] deleteFiles = curQueueFile.listFiles();
                    // listFiles() returns null for plain files
                    if (deleteFiles != null)
                    {
                        for (int curDeleteFileNum = 0; curDeleteFileNum < deleteFiles.length; curDeleteFileNum++)
                        {
                            deleteFiles[curDeleteFileNum].delete();
                        }
                    }
                    // A failed delete is logged and not retried, and the loop moves on to the next
                    // entry.
                    if (!curQueueFile.delete())
                    {
                        Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not delete file {0} from inventory dir {1}",
                                curQueueFile.getName(),
                                inventoryDir.getAbsolutePath()));
                    }
                }
            }
        }
        catch (Throwable t)
        {
            logger.error(new ErrorLogMessage("Unexpected exception while cleaning up inventory storage"), t);
        }
    }
    
    /**
     * Returns null for any name lacking the suffix or whose prefix the factory rejects with
     * IllegalArgumentException. Callers treat null as "not an inventory".
     */
    private ObjectID getInventoryIDForFile(File inventoryFile)
    {
        String inventoryFileName = inventoryFile.getName();
        if (!inventoryFileName.endsWith(kInventoryFileSuffix))
            return null;
        // lastIndexOf finds the suffix that endsWith just confirmed, so "a.inventory.inventory"
        // yields "a.inventory".
        String objectIDStr = inventoryFileName.substring(0, inventoryFileName.lastIndexOf(kInventoryFileSuffix));
        ObjectID returnID = null;
        try
        {
            returnID = ObjectIDFactory.reconstituteFromString(objectIDStr);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        return returnID;
    }
    
    /**
     * Each of the four create methods wraps createInventory and turns CorruptedFileException into
     * IOException, which is the only checked exception the interface declares for creation.
     */
    public Inventory createPersistentInventory() throws IOException 
    {
    	try
		{
			return createInventory(false, null);
		} catch (CorruptedFileException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new IOException("Could not create new inventory file - already corrupted");
		}
    }
    
    public Inventory createPersistentInventory(User owner) throws IOException 
    {
    	try
		{
			return createInventory(false, owner);
		} catch (CorruptedFileException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new IOException("Could not create new inventory file - already corrupted");
		}
    }
   
    
    public Inventory createTemporaryInventory() throws IOException 
    {
    	try
		{
			return createInventory(true, null);
		} catch (CorruptedFileException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new IOException("Could not create new inventory file - already corrupted");
		}
    }
    
    public Inventory createTemporaryInventory(User owner) throws IOException 
    {
    	try
		{
			return createInventory(true, owner);
		} catch (CorruptedFileException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new IOException("Could not create new inventory file - already corrupted");
		}
    }
    
    /**
     * The inventory is opened, given its ID and owner, registered through createObject, then
     * closed before return. If no owner is given and the socket user cannot be found, it returns
     * null without calling createObject, so callers may receive null.
     */
    protected Inventory createInventory(boolean temporary, User owner) throws IOException, CorruptedFileException
    {
        ObjectID newOID = oidFactory.getNewOID(Inventory.class);
        FilePath inventoryPath = getFilePathForInventoryID(newOID);
       
        FileInventory newInventory = new FileInventory(inventoryPath, temporary);
        // The inventory is opened before setOwner runs, and it is closed only after createObject.
        newInventory.open();
        ((SimpleIndelibleObject)newInventory).setOID(newOID);
        try
		{
        	if (owner != null)
        		newInventory.setOwner(owner);
        	else
        	{
        		// A null owner falls back to the user authenticated on the current socket.
        		newInventory.setOwner(ExecutorSecurityManager.getSocketAuthenticatedUserStatic());
        	}
		} catch (UserNotFoundException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Got user not found exception creating queue"), e);
			return null;
		}
		createObject(newInventory);
		newInventory.close();
		return newInventory;
    }

	/**
	 * The new inventory is registered through createObject before any files are copied, so an
	 * exception during copying leaves it registered with a partly filled backing store. Five files
	 * named itemInfo, varInfo, rootInfo, propertyDefinitions and propertyInfo are copied in that
	 * order, each one under the original owner.
	 */
	public Inventory duplicateInventory(Inventory originalInventory, boolean temporary, PauserControlleeIF pauser, FileCopyProgressIndicatorIF progress) throws IOException, CorruptedFileException, AbortedException, RemoteException 
	{
		if (originalInventory.isOpen())
			throw new IllegalArgumentException("originalInventory must not be open");
		if (pauser == null)
			throw new IllegalArgumentException("pauser must not be null");
		if (progress == null)
			throw new IllegalArgumentException("progress must not be null");
        ObjectID newOID = oidFactory.getNewOID(Inventory.class);
        FilePath inventoryPath = getFilePathForInventoryID(newOID);
       
        // Unlike createInventory, the duplicate is never opened; only its ID and owner are set
        // before registration.
        FileInventory duplicateInventory = new FileInventory(inventoryPath, temporary);
        ((SimpleIndelibleObject)duplicateInventory).setOID(newOID);
        duplicateInventory.setOwner(originalInventory.getOwner());
		createObject(duplicateInventory);
		FilePath originalBackingStorePath = ((FileInventory)originalInventory).getBackingStorePath();
		File originalBackingStoreDir = new File(originalBackingStorePath.getPath());
		if (!originalBackingStoreDir.exists())
			throw new IOException("Could not find original directory "+originalBackingStoreDir);
		if (!originalBackingStoreDir.isDirectory())
			throw new IOException(originalBackingStorePath+" is not a directory");
		
		FilePath duplicateBackingStorePath = duplicateInventory.getBackingStorePath();
		File duplicateBackingStoreDir = new File(duplicateBackingStorePath.getPath());
		// An existing directory is reused as it is, while any existing non-directory aborts the
		// duplication.
		if (duplicateBackingStoreDir.exists())
		{
			if (!duplicateBackingStoreDir.isDirectory())
				throw new IOException(duplicateBackingStoreDir+" is not a directory");
		}
		// The return value of mkdir is not checked; a failure surfaces when the first copy tries
		// to write.
		duplicateBackingStoreDir.mkdir();
		FileCopy copier = SystemInfo.getSystemInfo().getFileCopy();
		BackupServerProgressIndicator bspi = null;
		// Per-file progress updates are sent only when the indicator is a
		// BackupServerProgressIndicator; otherwise progress receives only what copyFile reports.
		if (progress instanceof BackupServerProgressIndicator)
			bspi = (BackupServerProgressIndicator)progress;
		ClientFile originalItemInfoFile = SystemInfo.getSystemInfo().getClientFileForFile(new File(originalBackingStoreDir, "itemInfo"));
		ClientFile duplicateItemInfoFIle = SystemInfo.getSystemInfo().getClientFileForFile(new File(duplicateBackingStoreDir, "itemInfo"));
		if (bspi != null)
			bspi.setProgressFile(originalItemInfoFile.getFilePath(), originalItemInfoFile.totalLength(), FileBackupStatus.kBackupNewFile, false, 0);
		copier.copyFile(originalInventory.getOwner(), originalItemInfoFile, false, duplicateItemInfoFIle, false, false, pauser, progress);
		ClientFile originalDirInfoFile = SystemInfo.getSystemInfo().getClientFileForFile(new File(originalBackingStoreDir, "varInfo"));
		ClientFile duplicateDirInfoFIle = SystemInfo.getSystemInfo().getClientFileForFile(new File(duplicateBackingStoreDir, "varInfo"));
		if (bspi != null)
			bspi.setProgressFile(originalDirInfoFile.getFilePath(), originalDirInfoFile.totalLength(), FileBackupStatus.kBackupNewFile, false, 0);
		copier.copyFile(originalInventory.getOwner(), originalDirInfoFile, false, duplicateDirInfoFIle, false, false, pauser, progress);
		ClientFile originalRootInfoFile = SystemInfo.getSystemInfo().getClientFileForFile(new File(originalBackingStoreDir, "rootInfo"));
		ClientFile duplicateRootInfoFile = SystemInfo.getSystemInfo().getClientFileForFile(new File(duplicateBackingStoreDir, "rootInfo"));
		if (bspi != null)
			bspi.setProgressFile(originalRootInfoFile.getFilePath(), originalRootInfoFile.totalLength(), FileBackupStatus.kBackupNewFile, false, 0);
		copier.copyFile(originalInventory.getOwner(), originalRootInfoFile, false, duplicateRootInfoFile, false, false, pauser, progress);
		ClientFile originalPropertyDefinitionFile = SystemInfo.getSystemInfo().getClientFileForFile(new File(originalBackingStoreDir, "propertyDefinitions"));
		ClientFile duplicatePropertyDefinitionFIle = SystemInfo.getSystemInfo().getClientFileForFile(new File(duplicateBackingStoreDir, "propertyDefinitions"));
		if (bspi != null)
			bspi.setProgressFile(originalPropertyDefinitionFile.getFilePath(), originalPropertyDefinitionFile.totalLength(), FileBackupStatus.kBackupNewFile, false, 0);
		copier.copyFile(originalInventory.getOwner(), originalPropertyDefinitionFile, false, duplicatePropertyDefinitionFIle, false, false, pauser, progress);
		ClientFile originalPropertyInfoFile = SystemInfo.getSystemInfo().getClientFileForFile(new File(originalBackingStoreDir, "propertyInfo"));
		ClientFile duplicatePropertyInfoFile = SystemInfo.getSystemInfo().getClientFileForFile(new File(duplicateBackingStoreDir, "propertyInfo"));
		if (bspi != null)
			bspi.setProgressFile(originalPropertyInfoFile.getFilePath(), originalPropertyInfoFile.totalLength(), FileBackupStatus.kBackupNewFile, false, 0);
		copier.copyFile(originalInventory.getOwner(), originalPropertyInfoFile, false, duplicatePropertyInfoFile, false, false, pauser, progress);
        
		return duplicateInventory;
	}

	private FilePath getFilePathForInventoryID(ObjectID queueID) 
	{
		return inventoryDirPath.getChild(queueID.toString()+kInventoryFileSuffix);
	}
	
	/**
	 * Touches the inventory's backing file only after the base class reports a successful delete;
	 * a false from the base returns false with the file left in place.
	 */
	@Override
	public boolean deleteObject(ObjectID deleteObjID) throws RemoteException, IOException
	{
		if (!super.deleteObject(deleteObjID))
			return false;
		FilePath inventoryFilePath = getFilePathForInventoryID(deleteObjID);
        ClientFile deleteFile = SystemInfo.getSystemInfo().getClientFileForPath(inventoryFilePath);
        // The result of this delete is not checked, so true is returned even if the backing file
        // remains.
        deleteFile.delete();
        return true;
	}
	
	/**
	 * Unwraps the manager's inventory, which must be a FileInventory or the cast throws, and
	 * deletes it by its object ID.
	 */
	public boolean deleteObject(InventoryManager wrapper) throws RemoteException, IOException
	{
		return deleteObject(((FileInventory)wrapper.getInventory()).getOID());
	}
}
