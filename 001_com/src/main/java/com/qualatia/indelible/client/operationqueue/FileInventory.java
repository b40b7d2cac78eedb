/*
 * Stores backup items in five random-access files under one directory and reads them back on a
 * cache miss. open() must run first: it creates or opens the files, loads the root records and the
 * property definitions, and resolves each definition's classes, caching MessagePack serializer
 * constructors by property name. storeObject() captures an item's name, directory children and
 * properties as byte arrays. It writes the latter two as chained segments through writeVarInfo(),
 * which reuses the item's previous chain before appending, and then writes a fixed 37-byte item
 * record at an offset computed from the item ID. handleMiss() follows the same offsets in reverse
 * to rebuild the item, and the static MessagePack instance, with any templates registered on it,
 * is shared by every instance in the process.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.client.operationqueue.fileinventory.ItemInfoRecord;
import com.qualatia.indelible.client.operationqueue.fileinventory.PropertyDefinitionHeader;
import com.qualatia.indelible.client.operationqueue.fileinventory.PropertyDefinitionRecord;
import com.qualatia.indelible.client.operationqueue.fileinventory.PropertyRecordHeader;
import com.qualatia.indelible.client.operationqueue.fileinventory.RootInfoHeader;
import com.qualatia.indelible.client.operationqueue.fileinventory.RootInfoRecord;
import com.qualatia.indelible.client.operationqueue.fileinventory.VarInfoRecordHeader;
import com.qualatia.util.BitTwiddle;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.CorruptedFileException;
import com.qualatia.util.exceptions.UserNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.msgpack.MsgPackSerializer;
import com.qualatia.util.objectcache.CachableObjectHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.msgpack.MessagePack;
import org.msgpack.template.Template;

/**
 * 
 * RAF implementation of the inventory
 *
 * <b>Note</b>
 * This implementation is not safe to use for multiple open instances on the same backing store
 *
 */
public class FileInventory extends SimpleIndelibleObject implements Inventory
{
	private static final long serialVersionUID = -2435175677767714644L;
    /**
     * Fixed-size item records, 37 bytes each after an 8-byte header, addressed by item ID through
     * calculateItemInfoOffset().
     */
    protected transient RandomAccessFile itemInfoRAFile;
    /**
     * Chains of segments, each with a 20-byte header holding owner ID, next offset and size, that
     * carry each item's name and, for directories, its child list; an item record stores the
     * offset of its first segment.
     */
    protected transient RandomAccessFile varInfoRAFile;
    /**
     * A 4-byte root count followed by 1280-byte root records, indexed by root number.
     */
    protected transient RandomAccessFile rootInfoRAFile;
    /**
     * A 4-byte header followed by property definition records; a record's position in the file is
     * its property number.
     */
    protected transient RandomAccessFile propertyDefinitionRAFile;
    /**
     * Segment chains in the same format as the var file, holding each item's serialized
     * properties.
     */
    protected transient RandomAccessFile propertyInfoRAFile;
    /**
     * Passed to every item and handle that handleMiss() builds.
     */
    protected transient InventoryManager parent;
	/**
	 * Not transient, unlike the file handles and tables, so it survives serialization along with
	 * temporary; everything else here is rebuilt by open().
	 */
	protected FilePath backingStorePath;
    /**
     * In-memory copy of the root records, indexed by root number; setRoot() can leave null slots
     * when it grows the array past the end.
     */
    protected transient RootInfoRecord[] roots;
	
	private boolean temporary;
	/**
	 * Property name to definition, used for registration checks and by getPropertyInfo().
	 */
	transient private Hashtable<String, PropertyInfo> propertyInfo;
	/**
	 * Definitions in file order, so the list index is the property number written in each property
	 * record header.
	 */
	transient private ArrayList<PropertyInfo> propertiesByNumber;
	/**
	 * Transient map of property name to the MsgPackSerializer definition constructor 
	 */
	transient private Hashtable<String, Constructor<? extends MsgPackSerializer<?>>> msgpackConstructors;
	/**
	 * Transient map of property name to the MsgPackSerializer class
	 */
	transient private Hashtable<String, Class<? extends MsgPackSerializer<?>>> msgpackClasses;
    /**
     * Set only at the end of a successful open() and cleared by close(); most methods refuse to
     * run while it is false.
     */
    private transient boolean open;
    /**
     * Being transient, this initializer does not run on deserialization, so a deserialized
     * instance has this flag false until setUseLog4J(true) is called.
     */
    private transient boolean useLog4J = true;

	/**
	 * Size of the root count at the start of the root file, before the first record.
	 */
	private static final int kRootInfoHeaderSize = 4;
	/**
	 * Bytes before the first item record in the item file.
	 */
	private static final int kHeaderSize = 8;
	/**
	 * Static, so templates registered by one instance in open() or addPropertyInfo() apply to
	 * every instance.
	 */
	private static MessagePack packer = new MessagePack();

	/**
	 * Only records the path and flag; no file is touched until open() is called.
	 */
	public FileInventory(FilePath backingStorePath, boolean temporary) throws IOException, CorruptedFileException
	{
	    this.backingStorePath = backingStorePath;
        this.temporary = temporary;
        init();
	    setLogger();
	}

	/**
	 * Empty hook, run from the constructor and after deserialization; subclasses may override it.
	 */
	protected void init() throws IOException, CorruptedFileException
    {
	}

    /**
     * Returns at once if already open, so repeated calls do not reopen the files.
     */
    public synchronized void open() throws IOException, CorruptedFileException
    {
        if (open)
            return;
        File backingStoreDir = new File(backingStorePath.getPath());
        // A missing directory is allowed here and created below; only an existing non-directory is
        // rejected.
        if (backingStoreDir.exists() && !backingStoreDir.isDirectory())
            throw new IOException(backingStorePath + " is not a directory");
        // Open the data files
        File itemInfoFile = new File(backingStoreDir, "itemInfo");
        File dirInfoFile = new File(backingStoreDir, "varInfo");
        File rootInfoFile = new File(backingStoreDir, "rootInfo");
        File propertyDefinitionFile = new File(backingStoreDir, "propertyDefinitions");
        File propertyInfoFile = new File(backingStoreDir, "propertyInfo");
        // The item and var files reference each other by offset, so having one without the other
        // is an error; the other three files are simply created when missing.
        if (itemInfoFile.exists() ^ dirInfoFile.exists()) // Only one exists in a pair
        {
            if (itemInfoFile.exists())
                throw new IOException(itemInfoFile+" exists, but "+dirInfoFile+" does not");
            else
                throw new IOException(dirInfoFile+" exists, but "+itemInfoFile+" does not");
        }
        // Mode "rw" creates any file that does not exist yet. The inventories are the daemon's, also
        // while the thread acts as a plan's user.
        SystemInfo.getSystemInfo().getSecurityManager().runAsSystemAdmin();
        try
        {
            backingStoreDir.mkdir();
            itemInfoRAFile = new RandomAccessFile(itemInfoFile, "rw");
            varInfoRAFile = new RandomAccessFile(dirInfoFile, "rw");
            rootInfoRAFile = new RandomAccessFile(rootInfoFile, "rw");
            propertyDefinitionRAFile = new RandomAccessFile(propertyDefinitionFile, "rw");
            propertyInfoRAFile = new RandomAccessFile(propertyInfoFile, "rw");
        }
        finally
        {
            // Runs in finally so the thread returns to the user identity even if a file fails to
            // open.
            SystemInfo.getSystemInfo().getSecurityManager().runAsUser();
        }
        // Read our backup roots
        if (rootInfoRAFile.length() > 0)
        {
            rootInfoRAFile.seek(0);
            int numRoots;
            byte rootInfoHeaderBytes[] = new byte[kRootInfoHeaderSize];
            rootInfoRAFile.readFully(rootInfoHeaderBytes);
            RootInfoHeader rih = new RootInfoHeader(rootInfoHeaderBytes);
            numRoots = rih.getNumRoots();
            roots = new RootInfoRecord[numRoots];
            for (int curRootNum = 0; curRootNum < numRoots; curRootNum++)
            {
                RootInfoRecord curRecord = readRootRecord(curRootNum);
                roots[curRootNum] = curRecord;
            }
        }
        else
            roots = new RootInfoRecord[0];
        
        // Rebuilt on every open so the tables match the file just read.
        propertyInfo = new Hashtable<String, PropertyInfo>();
        propertiesByNumber = new ArrayList<PropertyInfo>();
        msgpackConstructors = new Hashtable<String, Constructor <? extends MsgPackSerializer<?>>>();
        msgpackClasses = new Hashtable<String, Class<? extends MsgPackSerializer<?>>>();
        if (propertyDefinitionRAFile.length() > 0)
        {
            propertyDefinitionRAFile.seek(0);
            PropertyDefinitionHeader pdh;
            int numDefinedProperties;
            byte headerVersion;
            // The header is 4 bytes and the records follow it back to back, so after this read the
            // file pointer is at record 0.
            byte propertyDefinitionHeaderBytes[] = new byte[4]; 
            propertyDefinitionRAFile.readFully(propertyDefinitionHeaderBytes);
            pdh = new PropertyDefinitionHeader(propertyDefinitionHeaderBytes);
            numDefinedProperties = pdh.getNumDefinedProperties();
            headerVersion = pdh.getHeaderVersion();
            for (int curPropertyDefNum = 0; curPropertyDefNum < numDefinedProperties; curPropertyDefNum++)
            {
            	byte propertyDefinitionRecordBytes[] = null;
            	// Record size depends on the header version: 1032 bytes for version 0, 1289 for
            	// version 1 and 1546 for version 2, each step adding 257 bytes. Only these three
            	// versions are recognised.
            	if (headerVersion == 0)
            		propertyDefinitionRecordBytes = new byte[1032];
            	if (headerVersion == 1)
            		propertyDefinitionRecordBytes = new byte[1289];
            	if (headerVersion == 2)
            		propertyDefinitionRecordBytes = new byte[1546];
                propertyDefinitionRAFile.readFully(propertyDefinitionRecordBytes);
                PropertyDefinitionRecord propertyDefinitionRecord = new PropertyDefinitionRecord(propertyDefinitionRecordBytes, headerVersion);
                Class propertyClass = null, serializeHandlerClass = null, parseHandlerClass = null, messagePackSerializerClass = null, messagePackTemplateClass = null;
                try
				{
					// The property, serialize-handler and parse-handler classes must all resolve;
					// a missing one makes the whole file count as corrupted.
					propertyClass = Class.forName(propertyDefinitionRecord.getPropertyClassName());
				} catch (ClassNotFoundException e)
				{
					throw new CorruptedFileException("Couldn't get property class named "+propertyDefinitionRecord.getPropertyClassName());
				}
                try
				{
					serializeHandlerClass = Class.forName(propertyDefinitionRecord.getSerializeHandlerClassName());
				} catch (ClassNotFoundException e)
				{
					throw new CorruptedFileException("Couldn't get serialize handler class named "+propertyDefinitionRecord.getSerializeHandlerClassName());
				}
                try
				{
					parseHandlerClass = Class.forName(propertyDefinitionRecord.getParseHandlerClassName());
				} catch (ClassNotFoundException e)
				{
					throw new CorruptedFileException("Couldn't get parse handler class named "+propertyDefinitionRecord.getParseHandlerClassName());
				}
           		try
				{
                	// The MessagePack serializer and template names are optional; a null or empty
                	// name leaves the class null, and the property then uses Java serialization.
                	String messagePackSerializerClassName = propertyDefinitionRecord.getMessagePackSerializerClassName(); 
                	if (messagePackSerializerClassName != null && messagePackSerializerClassName.length() > 0)
						messagePackSerializerClass = Class.forName(messagePackSerializerClassName);
				} catch (ClassNotFoundException e)
				{
					throw new CorruptedFileException("Couldn't get message pack handler class named "+propertyDefinitionRecord.getMessagePackSerializerClassName());
				}
           		try
				{
                	String messagePackTemplateClassName = propertyDefinitionRecord.getMessagePackTemplateClassName();
                	if (messagePackTemplateClassName != null && messagePackTemplateClassName.length() > 0)
						messagePackTemplateClass = Class.forName(messagePackTemplateClassName);
				} catch (ClassNotFoundException e)
				{
					throw new CorruptedFileException("Couldn't get message pack handler class named "+propertyDefinitionRecord.getMessagePackSerializerClassName());
				}
                String curPropertyName = propertyDefinitionRecord.getPropertyName();
                PropertyInfo curPropertyInfo = new PropertyInfo(curPropertyName, propertyClass, serializeHandlerClass, parseHandlerClass, messagePackSerializerClass, messagePackTemplateClass);
                // Stored both by name and in file order; appending keeps each definition's list
                // index equal to its position in the file.
                propertyInfo.put(curPropertyName, curPropertyInfo);
                propertiesByNumber.add(curPropertyInfo);
                
                Class<? extends MsgPackSerializer<?>> serializerClass = curPropertyInfo.getMsgPackSerializerClass();
        		if (serializerClass != null)
        		{
        			// Stash the serializer constructor so instances can be created later without reflection lookups
        			try {
						// The serializer must have a public constructor taking exactly the
						// property class, because getPropertyData() calls it with the property
						// value. Its absence is an InternalError, not a corrupted file.
						Constructor<? extends MsgPackSerializer<?>> msgpackConstructor = serializerClass.getConstructor(curPropertyInfo.getPropertyClass());
						msgpackConstructors.put(curPropertyName, msgpackConstructor);
						msgpackClasses.put(curPropertyName, serializerClass);
					} catch (Exception e) 
					{
	            		if (useLog4J)
	            			logger.error(new ErrorLogMessage("Problem creating msgpack serializer"), e);
						throw new InternalError("MsgPackSerializer class "+serializerClass.getName()+" defined for property "+curPropertyName+" but no constructor for property class "+curPropertyInfo.getPropertyClass().getName());
					}
					// Is there a template class?
					if (messagePackTemplateClass != null)
					{
						try
						{
							// The template needs a public no-argument constructor; unlike
							// addPropertyInfo(), a failure here is only logged and the property
							// still loads.
							Template template = (Template)messagePackTemplateClass.getConstructor().newInstance();
							packer.register(serializerClass, template);
						} catch (Exception e)
						{
							Logger.getLogger(getClass()).error(
									new ErrorLogMessage(
											"Caught exception"),
											e);
						}
					}
        		}
            }
        }
        // Set last, so an exception anywhere above leaves the inventory closed and a later open()
        // runs the whole sequence again.
        open = true;
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, CorruptedFileException
    {
    	// Restores the non-transient fields only; the files stay closed until open() is called.
    	in.defaultReadObject();
    	init();
    }
	public InventoryManager getParent()
	{
		return parent;
	}

	public void setParent(InventoryManager inParent)
	{
		parent = inParent;
	}
	
	/**
	 * Returns 0 for a root number past the array or for a null slot.
	 */
	public synchronized long getRoot(int rootNum) throws IOException 
	{
		if (!open)
			throw new IOException("Not open");
		if (rootNum < roots.length)
		{
			RootInfoRecord curRecord = roots[rootNum];
			if (curRecord != null)
				return curRecord.getRootID();
		}
		return 0;
	}
	
	private long getRootOffset(int rootNum)
	{
		// 4-byte count, then 1280 bytes per root; root 2 starts at 2 * 1280 + 4 = 2564.
		return rootNum * 1280 + 4;
	}
	
	/**
	 * Writes the record to disk before touching the array, then rewrites the count; a new root is
	 * always marked absolute with empty info.
	 */
	public synchronized void setRoot(int rootNum, long root) throws IOException 
	{
		if (!open)
			throw new IOException("Not open");
		RootInfoRecord newRecord = new RootInfoRecord(root, true, "");
		writeRootRecord(rootNum, newRecord);
		// Grows to exactly rootNum + 1: with 2 roots, setRoot(4, id) gives length 5, leaves slots
		// 2 and 3 null, and writes 5 as the count.
		if (roots.length <= rootNum)
		{
			RootInfoRecord newRoots[] = new RootInfoRecord[rootNum + 1];
			System.arraycopy(roots, 0, newRoots, 0, roots.length);
			roots = newRoots;
		}
		roots[rootNum] = newRecord;
		rootInfoRAFile.seek(0);
		rootInfoRAFile.writeInt(roots.length);
	}
	
	/**
	 * Counts every slot, including null gaps left by setRoot().
	 */
	public int getNumRoots()
	{
		return roots.length;
	}
	
	/**
	 * A negative ID means the item has not been stored yet; it gets getLastKey() + 1, so an empty
	 * item file gives ID 1 and a file of 8 + 3 * 37 = 119 bytes gives ID 3.
	 */
	public synchronized Long storeObject(LocalBackupItem storeObject)
			throws IOException
	{
		if (!open)
			throw new InternalError("Not open");
		LocalBackupItem storeBackupItem = storeObject;
		long itemID = storeBackupItem.getIDObject();
		if (itemID < 0)
		{
			itemID = getLastKey() + 1;
			storeBackupItem.setObjectID(itemID);
		}
		try
		{
			long parentID = 0;
			byte typeOperation = 0;
			byte varInfo[], propertyInfo[];
			// Item fields and serialized bytes are captured under the item's lock; the file writes
			// that follow need only this inventory's lock.
			synchronized (storeBackupItem)
			{
				if (storeBackupItem.parentHandle != null)
					parentID = (Long) storeBackupItem.parentHandle.getObjectID();
				typeOperation = storeBackupItem.operation;
				boolean isDirectory = storeBackupItem instanceof LocalBackupItemDirectory;
				// Bit 0x40 of the stored operation byte marks a directory; handleMiss() tests and
				// clears it, so operation values must not use that bit.
				if (isDirectory)
					typeOperation |= 0x40;
				varInfo = getVarData(storeBackupItem, isDirectory);
				propertyInfo = getPropertyData(storeBackupItem);
			}

			synchronized (this)
			{
				itemInfoRAFile.seek(calculateItemInfoOffset(itemID));
				// Var data goes in before property data, and both before the item record, because
				// the record stores the offsets these calls return. They also update the item's
				// offset and size fields so the next store reuses the same chains.
				long varInfoOffset = writeVarData(storeBackupItem, varInfo);
				long propertiesOffset = writePropertyData(storeBackupItem, propertyInfo);
				ItemInfoRecord outputRecord = new ItemInfoRecord(itemID,
						parentID, typeOperation, storeBackupItem.rootNum,
						varInfoOffset, propertiesOffset);
				// The record goes at 37 * ID + 8; ID 3 lands at offset 119.
				long recordOffset =  calculateItemInfoOffset(itemID);
				itemInfoRAFile.seek(recordOffset);
				itemInfoRAFile.write(outputRecord.toByteArray());
				
			}
			
		} catch (CorruptedFileException e)
		{
			// A segment chain owned by a different ID, reported by writeVarInfo(), reaches callers
			// as an InternalError.
			throw new InternalError("Inventory file corrupted at item "
					+ itemID);
		}
		return itemID;
	}

	/**
	 * Layout: one byte of name length, the UTF-8 name, and for a directory a 4-byte child count
	 * followed per child by an 8-byte ID, a one-byte name length and the name. handleMiss() and
	 * extractChildInfo() parse this layout.
	 */
	protected byte[] getVarData(LocalBackupItem storeBackupItem,
			boolean isDirectory) throws UnsupportedEncodingException,
			InternalError, IOException
	{
		String itemName = storeBackupItem.getName();
		byte[] nameBytes = itemName.getBytes("UTF-8");
		int varInfoSize = nameBytes.length + 1;
		byte[] interim = null;
		int interimLength = 0;
		if (isDirectory)   // The output varInfo is composed of a fixed field of numChildren (int) followed by a variable length field for the children records
        {
			LocalBackupItemDirectory storeDirectory = (LocalBackupItemDirectory)storeBackupItem;
	        int childrenExpected = storeDirectory.getNumAttachedChildren();
	        // The scratch buffer allows 266 bytes per child for at least 32 children, so an empty
	        // directory still gets 32 * 266 + 4 = 8516 bytes.
	        if (childrenExpected < 32)
	        	childrenExpected = 32;
	        interim = new byte[childrenExpected * 266 + 4];
			interimLength = fillInInterimBuffer(interim, storeDirectory);
			// Round up to the next 2K block when the buffer has room to spare
			if (interim.length - interimLength > 2048)
				interimLength += (2048 - (interimLength % 2048));
			varInfoSize += interimLength;
		}
		int offset = 0;
		byte[] varInfo = new byte[varInfoSize];
		// The length must fit in the single byte written next, so the limit is 255 UTF-8 bytes,
		// not characters.
		if (nameBytes.length > 255)
			throw new IOException(itemName + " is more than 255 UTF-8 characters");
		varInfo[0] = (byte) nameBytes.length;
		offset++;
		System.arraycopy(nameBytes, 0, varInfo, offset, nameBytes.length);
		offset += nameBytes.length;

		if (isDirectory)
		{
			System.arraycopy(interim, 0, varInfo, offset, interimLength);
		}
		return varInfo;
	}
	
	/*
	 *   Property buffer data format
	 *   
	 *   int propertyNum
	 *   int propertyDataLength
	 *   data
	 *   
	 *   format repeats until end of buffer
	 *   
	 */
	protected byte[] getPropertyData(LocalBackupItem storeBackupItem)
			throws IOException 
	{
		// An item without properties yields an empty array, which writePropertyData() stores as
		// offset -1.
		String propertyNames[] = storeBackupItem.getPropertyNames();
		if (propertyNames.length == 0)
			return new byte[0];
		ArrayList<byte []>propertyBytesList = new ArrayList<byte []>();
		int numBytes = 0;
		// The first pass serializes every value so the output size is known: a cached MessagePack
		// constructor is used when the property has one, otherwise Java serialization.
		for (int curPropertyNameNum = 0; curPropertyNameNum < propertyNames.length; curPropertyNameNum++)
		{
			String curPropertyName = propertyNames[curPropertyNameNum];
			ByteArrayOutputStream curBOStream = new ByteArrayOutputStream();
			Constructor<? extends MsgPackSerializer<?>> msgpackConstructor = msgpackConstructors.get(curPropertyName);
			Serializable curPropertyValue = storeBackupItem.getProperty(curPropertyName);
			byte [] curPropertyBytes;
			if (msgpackConstructor != null)
			{
				try
				{
					MsgPackSerializer<?> serializer = msgpackConstructor.newInstance(curPropertyValue);
					curPropertyBytes = packer.write(serializer);
				} catch (Exception e)
				{
					if (useLog4J)
					{
						Logger.getLogger(getClass()).error(
								new ErrorLogMessage("Caught exception serializing {0} with {1}", curPropertyValue, msgpackConstructor.toString()),
								e);
					}
					// This property is skipped
					propertyBytesList.add(null);
					// The null placeholder keeps the list aligned with propertyNames by index; the
					// second pass skips it, and since numBytes was not increased, no space is
					// reserved for it.
					continue;
				}
			}
			else
			{
				ObjectOutputStream curOutStream = new ObjectOutputStream(curBOStream);
				curOutStream.writeObject(curPropertyValue);
				curOutStream.close();
				curPropertyBytes = curBOStream.toByteArray();
			}
			propertyBytesList.add(curPropertyBytes);
			numBytes += curPropertyBytes.length;
			// Each stored property costs 8 header bytes plus its data: values of 10 and 20 bytes
			// give a 46-byte buffer.
			numBytes += 8;
		}
		byte returnBytes[] = new byte[numBytes];
		int offset = 0;
		for (int curPropertyNameNum = 0; curPropertyNameNum < propertyNames.length; curPropertyNameNum++)
		{
			String curPropertyName = propertyNames[curPropertyNameNum];
			// The name must be registered through open() or addPropertyInfo(); otherwise this pass
			// throws, after all values have already been serialized.
			int curPropertyNum = getNumForPropertyName(curPropertyName);
			if (curPropertyNum < 0)
				throw new InternalError("Property "+curPropertyName+" not defined");
			byte curPropertyBytes[] = propertyBytesList.get(curPropertyNameNum);
			if (curPropertyBytes == null)
				continue;
			PropertyRecordHeader curHeader = new PropertyRecordHeader(curPropertyNum, curPropertyBytes.length);
			byte headerBytes[] = curHeader.toByteArray();
			System.arraycopy(headerBytes, 0, returnBytes, offset, headerBytes.length);
			offset += headerBytes.length;
			System.arraycopy(curPropertyBytes, 0, returnBytes, offset, curPropertyBytes.length);
			offset+=curPropertyBytes.length;
		}
		return returnBytes;
	}
	/**
	 * Linear search; the returned index is the property number stored in records and used by
	 * extractPropertyInfo() to find the name again. Returns -1 for an unknown name.
	 */
	private int getNumForPropertyName(String propertyName)
	{
		for (int curPropertyNum = 0; curPropertyNum < propertiesByNumber.size(); curPropertyNum++)
		{
			PropertyInfo curPropertyInfo = propertiesByNumber.get(curPropertyNum);
			if (curPropertyInfo.getPropertyName().equals(propertyName))
				return curPropertyNum;
		}
		return -1;
	}

	/**
	 * Writes the child count and child entries into interim and returns the number of bytes used.
	 * If the iterator throws ConcurrentModificationException, the whole pass restarts from offset
	 * 0 and overwrites the partial data, including the count, which is read again on each pass.
	 */
	private int fillInInterimBuffer(byte[] interim,
			LocalBackupItemDirectory storeDirectory) throws InternalError, UnsupportedEncodingException 
	{
		boolean completed = false;
		while (!completed)
		{
			int offset = 0;
			try
			{
				BitTwiddle.intToJavaByteArray(storeDirectory.getNumAttachedChildren(), interim, offset);
				offset += 4;
				Iterator<Map.Entry<String,LocalBackupItemHandle>> childrenIterator = storeDirectory.iterator();
				while (childrenIterator.hasNext())
				{
					Map.Entry<String,LocalBackupItemHandle> curEntry = childrenIterator.next();
					CachableObjectHandle<Long, LocalBackupItem> curHandle = curEntry.getValue();
					long curChildID = (Long) curHandle.getObjectID();
					// Only the 8-byte ID is checked against the buffer end; exceeding it throws
					// InternalError.
					if (offset + 8 > interim.length)
						throw new InternalError("She's gonna blow!");
					BitTwiddle.longToJavaByteArray(curChildID, interim, offset);
					offset += 8;
					String childName = curEntry.getKey();
					byte[] childNameBytes = childName.getBytes("UTF-8");
					int childNameLen = childNameBytes.length;
					interim[offset] = (byte) childNameLen;
					offset++;
					try
					{
					    System.arraycopy(childNameBytes, 0, interim,
						    offset, childNameBytes.length);
					} catch (ArrayIndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
					offset += childNameBytes.length;
				}
			} catch (ConcurrentModificationException e) {
				continue;
			}
			return offset;
		}
		return 0;
	}

	private long calculateItemInfoOffset(long itemID)
	{
		// 8-byte header plus 37 bytes per ID: ID 0 is at 8 and ID 3 is at 119.
		return 37L * itemID + kHeaderSize;
	}
	
	/**
	 * This writes the raw var data - not intended for external use
	 * @param ownerItem
	 * @param varInfo
	 * @return the location of the stored var data
	 * @throws IOException
	 * @throws CorruptedFileException
	 */
	long writeVarData(LocalBackupItem ownerItem, byte[] varInfo) throws IOException, CorruptedFileException
	{
		if (!open)
			throw new IOException("Not open");
		// The item's current offset and size describe its previous chain, which writeVarInfo()
		// overwrites first; afterwards they are replaced with the new start offset and the new
		// length.
		long ownerID = (Long) ownerItem.getIDObject();
		long oldVarInfoSize = ownerItem.varInfoSize;
		long oldVarInfoOffset = ownerItem.varInfoOffset;
		long firstOffset = writeVarInfo(varInfoRAFile, ownerID, oldVarInfoSize, oldVarInfoOffset, varInfo);
		ownerItem.varInfoOffset = firstOffset;
		ownerItem.varInfoSize = varInfo.length;
		return firstOffset;
	}

	/**
	 * This writes the raw property data - not intended for external use
	 * @param ownerItem
	 * @param propertyData
	 * @return the location of the stored property data
	 * @throws IOException
	 * @throws CorruptedFileException
	 */
	long writePropertyData(LocalBackupItem ownerItem, byte[] propertyData) throws IOException, CorruptedFileException
	{
		long ownerID = (Long) ownerItem.getIDObject();
		long firstOffset;
		int size;
		// Nothing is written for empty data; offset -1 tells handleMiss() the item has no
		// properties, and size 0 keeps the next store from walking an old chain.
		if (propertyData == null || propertyData.length == 0)
		{
			firstOffset = -1;
			size = 0;
		}
		else
		{
			long oldPropertyInfoSize = ownerItem.propertyInfoSize;
			long oldPropertyInfoOffset = ownerItem.propertyInfoOffset;
			firstOffset = writeVarInfo(propertyInfoRAFile, ownerID, oldPropertyInfoSize, oldPropertyInfoOffset, propertyData);
			size = propertyData.length;
		}
		ownerItem.propertyInfoOffset = firstOffset;
		ownerItem.propertyInfoSize = size;
		return firstOffset;
	}
	
	/**
	 * Each segment's header is followed by size data bytes, and a next offset of 0 ends the chain.
	 * The old chain is overwritten in place first, each segment's recorded size capping what goes
	 * into it; whatever is left is appended as one new segment at the file end, linked from the
	 * last old one. Returns the old start when space was reused, otherwise the appended segment's
	 * offset, or -1 if varInfo is empty and nothing was reused.
	 */
	private long writeVarInfo(RandomAccessFile varFile, long ownerID, long oldVarInfoSize, long oldVarInfoOffset, byte[] varInfo) throws IOException, CorruptedFileException
	{
		long firstOffset = -1;
		long lastOffset = 0;
		boolean reuseVarSpace = oldVarInfoSize > 0;
		int bytesRemaining = varInfo.length;
		byte varInfoHeader[] = new byte[20];
		VarInfoRecordHeader checkRecord = null, newRecord;
		int bufOffset = 0, bytesToWrite;
		long writeOffset;
		if (reuseVarSpace)
		{
			writeOffset = firstOffset = oldVarInfoOffset;
			do
			{
				varFile.seek(writeOffset);
				// Reading the header leaves the file pointer at the segment's data, so the
				// following write lands right after the header.
				varFile.readFully(varInfoHeader);
				checkRecord = new VarInfoRecordHeader(varInfoHeader);
				// Refuses to overwrite a segment that belongs to another item.
				if (checkRecord.getOwnerID() != ownerID)
					throw new CorruptedFileException("Record at "+writeOffset+" ownerID "+checkRecord.getOwnerID()+" does not match expected ownerID "+ownerID);
				bytesToWrite = checkRecord.getSize();
				if (bytesToWrite > bytesRemaining)
					bytesToWrite = bytesRemaining;
				varFile.write(varInfo, bufOffset, bytesToWrite);
				bufOffset += bytesToWrite;
				bytesRemaining -= bytesToWrite;
				// When the data ends inside this segment, its header is rewritten with next 0 and
				// the size actually written. Example: a 100-byte segment given 60 bytes becomes a
				// 60-byte final segment, and any later segments of the old chain are no longer
				// linked.
				if (bytesRemaining == 0 && bytesToWrite <= checkRecord.getSize())
				{
					if (useLog4J)
					{
						if (logger.isDebugEnabled())
							logger.debug("Shortening space for id = "+ownerID);
					}
					// Need to shorten the size of the current record
					newRecord = new VarInfoRecordHeader(ownerID, 0, bytesToWrite);
					varFile.seek(writeOffset);
					varFile.write(newRecord.toByteArray());
				}
				lastOffset = writeOffset;
				writeOffset = checkRecord.getNextRecord();
			} while (writeOffset > 0 && bytesRemaining > 0);
		}
		writeOffset = varFile.length();
		// The old chain ran out, so its last segment keeps its size but now points at the file
		// end. Example: 150 bytes for an old 100-byte segment at 500 writes 100 there, relinks 500
		// to the file length L, and appends a 50-byte segment at L; the returned offset is still
		// 500.
		if (reuseVarSpace && bytesRemaining > 0)
		{
			if (useLog4J)
			{
				if (logger.isDebugEnabled())
					logger.debug("Adding varinfo for id = "+ownerID);
			}
			newRecord = new VarInfoRecordHeader(ownerID, writeOffset, checkRecord.getSize());
			varFile.seek(lastOffset);
			varFile.write(newRecord.toByteArray());
		}
		if (bytesRemaining > 0)
		{
			// The appended segment is always the last in the chain, so its next offset is 0.
			newRecord = new VarInfoRecordHeader(ownerID, 0, bytesRemaining);
			varFile.seek(writeOffset);
			varFile.write(newRecord.toByteArray());
			varFile.write(varInfo, bufOffset, bytesRemaining);
			if (firstOffset == -1)
				firstOffset = writeOffset;
		}
		if (useLog4J)
		{
			if (logger.isDebugEnabled())
				logger.debug("w id = "+ownerID+", len = "+varInfo.length+", offset = "+writeOffset);
		}
		return firstOffset;
	}

	/**
	 * Follows a segment chain from offset and returns the joined data. Each step reads up to 4096
	 * bytes at once; fewer than 20 bytes means the header is not there and ends in EOFException,
	 * and a header owned by another ID is treated as corruption.
	 */
	byte[] readVarData(RandomAccessFile varFile, long ownerID, long offset) throws IOException, CorruptedFileException
	{
		if (!open)
			throw new IOException("Not open");
		byte[] readBlock = new byte[4096];
		// Segments that fit in the read block are copied from it; larger ones are read again directly from the file
		ArrayList<byte[]> returnDataList = new ArrayList<byte[]>();
		int bytesRead, totalSize = 0;
		do
		{
			varFile.seek(offset);
			bytesRead = varFile.read(readBlock);
			if (bytesRead < 20)
				throw new EOFException();
			VarInfoRecordHeader readRecord = new VarInfoRecordHeader(readBlock, 0);
			if (readRecord.getOwnerID() != ownerID)
				throw new CorruptedFileException("Record at "+offset+" ownerID "+readRecord.getOwnerID()+" does not match expected ownerID "+ownerID);
			byte[] dataSegment = new byte[readRecord.getSize()];
			// The cutoff is 4096 - 20 = 4076 data bytes.
			if (readRecord.getSize() < readBlock.length - 20)
				System.arraycopy(readBlock, 20, dataSegment, 0, readRecord.getSize());
			else
			{
				varFile.seek(offset + 20);
				varFile.readFully(dataSegment);
			}
			if (useLog4J)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("r id = "+ownerID+", len = "+readRecord.getSize()+", offset = "+offset);
				}
			}
			returnDataList.add(dataSegment);
			offset = readRecord.getNextRecord();
			totalSize += readRecord.getSize();
		} while(offset != 0);
		byte[] returnVarData;
		// A single segment is returned as it is, without a copy.
		if (returnDataList.size() == 1)
			returnVarData = returnDataList.get(0);
		else
		{
			returnVarData = new byte[totalSize];
			int dataOffset = 0;
			for (int curSegmentNum = 0; curSegmentNum < returnDataList.size(); curSegmentNum++)
			{
				byte[] curSegment = returnDataList.get(curSegmentNum);
				System.arraycopy(curSegment, 0, returnVarData, dataOffset, curSegment.length);
				dataOffset += curSegment.length;
			}
		}
		return returnVarData;
	}
	/**
	 * Does nothing; stored records stay in the files.
	 */
	public void removeObject(Long key)
	{
	}

	/**
	 * Rebuilds an item from its record, or returns null when the ID's slot lies past the end of
	 * the item file or an I/O error occurs. Corruption found while reading a chain becomes an
	 * InternalError instead.
	 */
	public synchronized LocalBackupItem handleMiss(Long key)
	{
		if (!open)
			throw new InternalError("Not open");
		long itemID = (Long) key;
		long offset = calculateItemInfoOffset(itemID);
		try
		{
			// A slot must be complete: with a 119-byte file, ID 3 needs bytes 119 to 155, so it
			// returns null.
			if (offset + 37L > itemInfoRAFile.length())
				return null;
			itemInfoRAFile.seek(offset);
			byte[] itemInfoRecordBytes = new byte[37];
			itemInfoRAFile.readFully(itemInfoRecordBytes);
			ItemInfoRecord itemInfoRecord = new ItemInfoRecord(itemInfoRecordBytes);
			boolean isDirectory;
			isDirectory = (itemInfoRecord.getOperation() & 0x40) != 0;
			byte operation = (byte) (itemInfoRecord.getOperation() & (~0x40));
			// read the name from the var info
			byte[] varInfo = readVarData(varInfoRAFile, itemID, itemInfoRecord.getVariableOffset());
			// The length byte is read unsigned, so names up to 255 bytes decode correctly.
			int nameLength = ((int) varInfo[0]) & 0xff; // force to positive
			byte nameBytes[] = new byte[nameLength];
			System.arraycopy(varInfo, 1, nameBytes, 0, nameLength);
			String name = new String(nameBytes, "UTF-8");
			LocalBackupItemHandle parentHandle = null;
			// A parent ID of 0 means no parent, so an item stored with ID 0 cannot be referenced
			// as a parent.
			if (itemInfoRecord.getParentID() != 0)
				parentHandle = new LocalBackupItemHandle(new Long(itemInfoRecord.getParentID()), parent);
			LocalBackupItem returnItem;
			if (isDirectory)
			{
				LocalBackupItemDirectory returnDirectory = newDirectory(itemID, 
						itemInfoRecord.getRootNum(), operation, 
						name, parentHandle);
				// Child data starts right after the length byte and the name.
				int vaOffset = 1 + nameLength;
				extractChildInfo(varInfo, returnDirectory, vaOffset);
				returnItem = returnDirectory;
			} else
			{
				returnItem = newItem(itemID, 
						itemInfoRecord.getRootNum(), operation, 
						name, parentHandle);
			}
			// Recording where the chains start and how long they are lets storeObject() overwrite
			// them instead of appending new ones.
			returnItem.varInfoOffset = itemInfoRecord.getVariableOffset();
			returnItem.varInfoSize = varInfo.length;
			returnItem.propertyInfoOffset = itemInfoRecord.getPropertiesOffset();
			// A negative offset is what writePropertyData() stores for an item without properties.
			if (itemInfoRecord.getPropertiesOffset() >= 0)
			{
				byte[] propertyInfo = readVarData(propertyInfoRAFile, itemID, itemInfoRecord.getPropertiesOffset());
				extractPropertyInfo(returnItem, propertyInfo);
				returnItem.propertyInfoSize = propertyInfo.length;
			}
			else
				returnItem.propertyInfoSize = 0L;
			return returnItem;
		} catch (IOException e)
		{
			if (useLog4J)
				logger.error(new ErrorLogMessage("Caught IO Exception retrieving var data"), e);
			return null;
		} catch (CorruptedFileException e)
		{
			if (useLog4J)
				logger.error(new ErrorLogMessage("Got CorruptedFileException"), e);
			throw new InternalError("File is corrupted at item " + itemID);
		}
	}

	/**
	 * Factory hooks for subclasses; the operation byte reaching them already has the directory bit
	 * cleared.
	 */
	protected LocalBackupItem newItem(long itemID, int rootNum, byte operation, String name,
			LocalBackupItemHandle parentHandle)
	{
		return new LocalBackupItem(parent, itemID, parentHandle, name, BackupItemOperation.getOperationForNum(operation), rootNum);
	}

	protected LocalBackupItemDirectory newDirectory(long itemID, int rootNum, byte operation,
			String name, LocalBackupItemHandle parentHandle)
	{
		return new LocalBackupItemDirectory(parent, itemID, parentHandle, name, BackupItemOperation.getOperationForNum(operation), rootNum);
	}
	
	/**
	 * Parses the child list written by fillInInterimBuffer(), starting at vaOffset, and adds one
	 * handle per child under the directory's own handle. It stops early when the data runs short
	 * or a name length of 0 appears, which is how the zero padding from getVarData() shows up, so
	 * a child with an empty name would also end the list. A name running past the data is an
	 * InternalError.
	 */
	private void extractChildInfo(byte[] varInfo,
			LocalBackupItemDirectory returnDirectory, int vaOffset) throws InternalError, UnsupportedEncodingException
	{
		LocalBackupItemHandle parentHandle = returnDirectory.getHandle();
		int curChildNum;
		int numExpectedChildren = BitTwiddle.javaByteArrayToInt(varInfo,
				vaOffset);
		vaOffset += 4;
		for (curChildNum = 0; curChildNum < numExpectedChildren
				&& vaOffset < varInfo.length; curChildNum++)
		{
			// Need to do some integrity checks on len - varInfo does not have
			// integrity protection
			if (vaOffset + 8 > varInfo.length)
			{
				if (useLog4J)
					logger.error(new ErrorLogMessage("varInfo fell short, couldn't read child id"));
				break; // varInfo fell short and we couldn't read the child ID

			}
			long curChildID = BitTwiddle.javaByteArrayToLong(varInfo,
					vaOffset);
			vaOffset += 8;
			if (vaOffset + 1 > varInfo.length)
			{
				if (useLog4J)
					logger.error(new ErrorLogMessage("varInfo fell short, couldn''t read name length, child id = {0}", curChildID));
				break; // varInfo fell short and we couldn't read the name
						// length
			}
			int childNameLen = ((int) varInfo[vaOffset]) & 0xff; // name length is stored unsigned
			if (childNameLen == 0)
				break; // We're getting to the end, so just break
			vaOffset++;
			if (vaOffset + childNameLen > varInfo.length)
				throw new InternalError(
						"childNameLen + vaOffset > varInfo.length - inventory file corrupted, curChildID = "+curChildID+", itemID = "+returnDirectory.getIDObject()+", parentID = "+returnDirectory.getParentHandle().getObjectID()+", vaOffset = "+vaOffset+", childNameLen = "+childNameLen+", varInfo.length = "+varInfo.length);

			byte[] childNameBytes = new byte[childNameLen];
			System.arraycopy(varInfo, vaOffset, childNameBytes, 0,
					childNameLen);
			String childName = new String(childNameBytes, "UTF-8");
			vaOffset += childNameLen;
			LocalBackupItemHandle childHandle = new LocalBackupItemHandle(
					new Long(curChildID), parentHandle, parent);
			returnDirectory.add(childHandle, childName);
		}
		// A short list is only logged; the children read so far stay attached.
		if (curChildNum != numExpectedChildren)
		{
			if (useLog4J)
				logger.error(new ErrorLogMessage("{0} - expected {1} children, retrieved {2} instead",returnDirectory.name, numExpectedChildren, curChildNum));
		}
	}

	/**
	 * Walks the buffer written by getPropertyData(): an 8-byte header whose property number
	 * indexes propertiesByNumber, then that many data bytes. These are decoded with MessagePack
	 * when a serializer class is registered for the name and with Java deserialization otherwise.
	 * ClassNotFoundException becomes an IOException, which handleMiss() reports as a miss.
	 */
	private void extractPropertyInfo(LocalBackupItem item,
			byte[] propertyInfoData) throws IOException 
	{
		int offset = 0;
		while (offset < propertyInfoData.length)
		{
			PropertyRecordHeader curRecord = new PropertyRecordHeader(propertyInfoData, offset);
			String curPropertyName = propertiesByNumber.get(curRecord.getPropertyNum()).getPropertyName();
			offset += 8;
			Serializable propertyObject;
			Class<? extends MsgPackSerializer<?>> msgpackClass = msgpackClasses.get(curPropertyName);
			if (msgpackClass != null)
			{
				MsgPackSerializer<?> serializer = packer.read(propertyInfoData, offset, curRecord.getDataSize(), msgpackClass);
				propertyObject = (Serializable) (serializer.getObject());
			}
			else
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(propertyInfoData, offset, curRecord.getDataSize());
				ObjectInputStream ois = new ObjectInputStream(bais);
				try
				{
					propertyObject = (Serializable) ois.readObject();
				} catch (ClassNotFoundException e)
				{
					throw new IOException("Class not found");
				}
			}
			offset += curRecord.getDataSize();
			item.setPropertyNoDirty(curPropertyName, propertyObject);
		}
	}

	/**
	 * Null keys are skipped; a key whose item cannot be read is still put in the map, with a null
	 * value.
	 */
	public void handleBulkMiss(HashMap<Long,LocalBackupItem> retrievedObjects, Long[] keys)
	{
		// Keys are handled one at a time on the calling thread
		for (int curKeyNum = 0; curKeyNum < keys.length; curKeyNum++)
		{
			if (keys[curKeyNum] != null)
	            retrievedObjects.put(keys[curKeyNum], handleMiss(keys[curKeyNum]));
		}
	}


	/**
	 * Reads the in-memory record loaded by open() or set by setRoot().
	 */
	public boolean isAbsolute(int rootNum) throws IOException 
	{
		if (!open)
			throw new IOException("Not open");
		RootInfoRecord curRecord = roots[rootNum];
		return curRecord.isAbsolute();
	}

	/**
	 * Changes the cached record and rewrites it at its fixed offset; the root count is not
	 * touched.
	 */
	public void setAbsolute(int rootNum, boolean isAbsolute) throws IOException 
	{
		if (!open)
			throw new IOException("Not open");
		RootInfoRecord curRecord = roots[rootNum];
		curRecord.setAbsolute(isAbsolute);
		writeRootRecord(rootNum, curRecord);
	}

	/**
	 * 
	 * @return true if the inventory is intended to serve only as temporary/transitory storage
	 */
	public boolean isTemporary() { return temporary; }
	
	/**
	 * Derives the highest ID from the file length as (length - 45) / 37, where 45 is one record
	 * plus the header. A file of 8 + 2 * 37 = 82 bytes gives 1; with 10 extra bytes of a partial
	 * record, 92 bytes still gives 1, so the next new ID, 2, overwrites the partial slot. An empty
	 * file gives 0, and an I/O error is logged and also gives 0.
	 */
	public synchronized long getLastKey()
	{
		if (!open)
			throw new InternalError("Not open");
		try
		{
			long length = itemInfoRAFile.length();
			if (length == 0)
				return 0;
			long endOffset = length - 37L - kHeaderSize;
			long lastKey = endOffset / 37L;
			return lastKey;
		}
		catch (IOException e)
		{
    		if (useLog4J)
    			logger.error(new ErrorLogMessage("Caught exception"), e);
			return 0;
		}
	}

	public String getRootInfo(int rootNum) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		RootInfoRecord curRecord = roots[rootNum];
		return curRecord.getInfo();
	}

	/**
	 * Same pattern as setAbsolute(): the cached record is changed and rewritten in place.
	 */
	public void setRootInfo(int rootNum, String info) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		RootInfoRecord curRecord = roots[rootNum];
		curRecord.setInfo(info);
		writeRootRecord(rootNum, curRecord);
	}

	private void writeRootRecord(int rootNum, RootInfoRecord recordToWrite)
			throws IOException
	{
		// Records are 1280 bytes at fixed offsets; writing past the end extends the file.
		byte[] rootRecordBytes = recordToWrite.toByteArray();
		long rootOffset = getRootOffset(rootNum);
		rootInfoRAFile.seek(rootOffset);
		rootInfoRAFile.write(rootRecordBytes);
	}

	/**
	 * Reads a whole 1280-byte record; a truncated file makes readFully throw EOFException, which
	 * open() passes on.
	 */
	private RootInfoRecord readRootRecord(int rootNum) throws IOException,
			CorruptedFileException
	{
		long rootOffset = getRootOffset(rootNum);
		rootInfoRAFile.seek(rootOffset);
		byte[] rootRecordBytes = new byte[1280];
		rootInfoRAFile.readFully(rootRecordBytes);
		RootInfoRecord returnRecord = new RootInfoRecord(rootRecordBytes);
		return returnRecord;
	}

	public synchronized void close() throws IOException
	{
	    if (open)
	    {
	        try
	        {
	            itemInfoRAFile.close();
	            varInfoRAFile.close();
	            rootInfoRAFile.close();
	            propertyDefinitionRAFile.close();
	            propertyInfoRAFile.close();
	        }
	        finally
	        {
	            // Cleared in finally, so the inventory counts as closed even if one of the closes
	            // throws.
	            open = false;
	        }
	    }
	}

	/**
	 * Appends a definition with the next property number and persists it, converting an older file
	 * layout first. The header written afterwards carries the count propertyNum + 1.
	 */
	public void addPropertyInfo(PropertyInfo newPropertyInfo) throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		String newPropertyName = newPropertyInfo.getPropertyName();
		propertyInfo.put(newPropertyName, newPropertyInfo);
		int propertyNum = propertiesByNumber.size();
		if (propertyNum > 0)
		{
			// Records of a version 0 or 1 file are shorter; they are rewritten at the version 2 size
			// that the header below announces.
			byte oldHeaderBytes[] = new byte[PropertyDefinitionHeader.kRecordSize];
			propertyDefinitionRAFile.seek(0);
			propertyDefinitionRAFile.readFully(oldHeaderBytes);
			byte oldVersion = new PropertyDefinitionHeader(oldHeaderBytes).getHeaderVersion();
			if (oldVersion < 2)
			{
				int oldRecordSize = (oldVersion == 0) ? PropertyDefinitionRecord.kRecordSize0 : PropertyDefinitionRecord.kRecordSize1;
				// All old records are read before any is rewritten, because version 2 records are
				// larger: rewriting record 0 at the version 2 size would overwrite the start of
				// old record 1.
				byte oldRecordBytes[] = new byte[oldRecordSize * propertyNum];
				propertyDefinitionRAFile.readFully(oldRecordBytes);
				for (int curPropertyDefNum = 0; curPropertyDefNum < propertyNum; curPropertyDefNum++)
				{
					propertyDefinitionRAFile.seek(getPropertyDefinitionRecordOffset(curPropertyDefNum));
					propertyDefinitionRAFile.write(new PropertyDefinitionRecord(Arrays.copyOfRange(oldRecordBytes, curPropertyDefNum * oldRecordSize, (curPropertyDefNum + 1) * oldRecordSize), oldVersion).toByteArray());
				}
			}
		}
		
		// The header is rewritten in every case, including the first definition in an empty file.
		PropertyDefinitionHeader header = new PropertyDefinitionHeader(propertyNum + 1);
		byte [] headerRecord = header.toByteArray();
		propertyDefinitionRAFile.seek(0);
		propertyDefinitionRAFile.write(headerRecord);
		
		Class propertyClass = newPropertyInfo.getPropertyClass();
		String msgPackSerializerName = null;
		Class<? extends MsgPackSerializer<?>> msgPackSerializerClass = newPropertyInfo.getMsgPackSerializerClass();
		if (msgPackSerializerClass != null)
			msgPackSerializerName = msgPackSerializerClass.getName();
		Class <? extends Template<?>> msgPackTemplateClass = newPropertyInfo.getMsgPackTemplateClass();
		String msgPackTemplateName = null;
		if (msgPackTemplateClass != null)
			msgPackTemplateName = msgPackTemplateClass.getName();
		PropertyDefinitionRecord pdr = new PropertyDefinitionRecord(
						propertyNum,
						newPropertyName,
						propertyClass.getName(),
						newPropertyInfo.getXmlSerializerClass().getName(),
						newPropertyInfo.getXmlParserClass().getName(),
						msgPackSerializerName,
						msgPackTemplateName);
		// 4 + 1546 * n; property 2 is at 3096.
		propertyDefinitionRAFile.seek(getPropertyDefinitionRecordOffset(propertyNum));
		byte pdrBytes[] = pdr.toByteArray();
		propertyDefinitionRAFile.write(pdrBytes);
		// Appended after the disk write so the list index matches the number just written.
		propertiesByNumber.add(newPropertyInfo);
		Class<? extends MsgPackSerializer<?>> serializerClass = msgPackSerializerClass;
		if (serializerClass != null)
		{
			// Stash the serializer constructor so instances can be created later without reflection lookups
			try {
				// Unlike open(), a missing serializer or template constructor here throws
				// InternalError, though the definition is already on disk by then.
				Constructor msgpackConstructor = serializerClass.getConstructor(propertyClass);
				msgpackConstructors.put(newPropertyName, msgpackConstructor);
				msgpackClasses.put(newPropertyName, serializerClass);
			} catch (Exception e) 
			{
				throw new InternalError("MsgPackSerializer class "+serializerClass.getName()+" defined for property "+newPropertyName+" but no constructor for property class "+propertyClass.getName());
			}
			// Is there a template class?
			if (msgPackTemplateClass != null)
			{
				try
				{
					Constructor msgpackTemplateConstructor = msgPackTemplateClass.getConstructor();
					Template template = (Template)msgpackTemplateConstructor.newInstance();
					packer.register(serializerClass, template);
				} catch (Exception e)
				{
					throw new InternalError("Template class "+msgPackTemplateClass.getName()+" defined for property "+newPropertyName+" but no constructor defined");
				}
			}
		}
	}

	/**
	 * Fixed version 2 stride, the same 1546 bytes open() reads for a version 2 header.
	 */
	private long getPropertyDefinitionRecordOffset(int propertyDefinitionNum)
	{
		return 4 + 1546 * propertyDefinitionNum;
	}

	/**
	 * Works from the in-memory table filled by open() and addPropertyInfo().
	 */
	public boolean isRegisteredPropertyName(String propertyName)
	{
		return propertyInfo.get(propertyName) != null;
	}

	public PropertyInfo[] getPropertyInfo() throws IOException
	{
		if (!open)
			throw new IOException("Not open");
		// Hashtable order, not property-number order.
		Collection<PropertyInfo> infoSet = propertyInfo.values();
		PropertyInfo returnPropertyInfos[] = new PropertyInfo[infoSet.size()];
		returnPropertyInfos = infoSet.toArray(returnPropertyInfos);
		return returnPropertyInfos;
	}

	/**
	 * Stores the property on this object and then passes the inventory itself to updateObject() of
	 * the inventory storage; failures there are only logged, so the in-memory value stays set.
	 */
	@Override
	public void setProperty(String propertyName, Serializable property)
	{
		if (!open)
			throw new InternalError("Not open");
		super.setProperty(propertyName, property);
		try 
		{
			ObjectStorage.getInventoryStorage().updateObject(this);
		} catch (RemoteException e) 
		{
    		if (useLog4J)
    			logger.error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e) 
		{
    		if (useLog4J)
    			logger.error(new ErrorLogMessage("Caught exception"), e);
		}
	}

    public boolean isOpen()
    {
        return open;
    }
    
    /**
     * Passes the new owner to the superclass and, when open, sets the same owner on all five
     * backing files. Errors are logged, and a failure on one file skips the files after it.
     */
    @Override
    public void setOwner(User newOwner)
    {
    	super.setOwner(newOwner);
    	if (open)
    	{
            try 
            {
				ClientFile backingStoreDir = SystemInfo.getSystemInfo().getClientFileForPath(backingStorePath.getPath());
	            ClientFile itemInfoFile = backingStoreDir.getChild("itemInfo");
	            ClientFileMetaData md = itemInfoFile.getMetaData();
	            md.setOwner(newOwner);
	            itemInfoFile.setMetaData(md);
	            ClientFile dirInfoFile = backingStoreDir.getChild("varInfo");
	            ClientFileMetaData md1 = dirInfoFile.getMetaData();
	            md1.setOwner(newOwner);
	            dirInfoFile.setMetaData(md1);
	            ClientFile rootInfoFile = backingStoreDir.getChild("rootInfo");
	            ClientFileMetaData md2 = rootInfoFile.getMetaData();
	            md2.setOwner(newOwner);
	            rootInfoFile.setMetaData(md2);
	            ClientFile propertyDefinitionFile = backingStoreDir.getChild("propertyDefinitions");
	            ClientFileMetaData md3 = propertyDefinitionFile.getMetaData();
	            md3.setOwner(newOwner);
	            propertyDefinitionFile.setMetaData(md3);

	            ClientFile propertyInfoFile = backingStoreDir.getChild("propertyInfo");
	            ClientFileMetaData md4 = propertyInfoFile.getMetaData();
	            md4.setOwner(newOwner);
	            propertyInfoFile.setMetaData(md4);
			}			
            catch (IOException e) 
            {
        		if (useLog4J)
        			Logger.getLogger(getClass()).error(
        					new ErrorLogMessage(
        							"Caught exception"),
        							e);
			} catch (UserNotFoundException e)
			{
        		if (useLog4J)
        			Logger.getLogger(getClass()).error(
        					new ErrorLogMessage(
        							"Caught exception"),
        							e);
			}
    	}
    }
	/**
	 * Does nothing; every write above goes straight to the files.
	 */
	public void commit() 
	{
	}
	
	/**
	 * Logs only when debug is enabled: each directory's child names, indented three spaces per
	 * level, followed by the blocks of its subdirectories, with each block framed by "======".
	 */
	public static void dumpTree(Logger logger, LocalBackupItemDirectory root, int indent) throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("======");
			if (root != null)
			{
				ArrayList <LocalBackupItemDirectory>subDirs = new ArrayList<LocalBackupItemDirectory>();
				String indentStr = "";
				for (int i = 0; i < indent; i++)
				{
					indentStr += "   ";
				}
				for (String curChildName:root.list())
				{
					logger.debug(indentStr+curChildName);
					LocalBackupItem curChild = root.getChild(curChildName);
					if (curChild instanceof LocalBackupItemDirectory)
					{
						subDirs.add((LocalBackupItemDirectory)curChild);
					}
				}
				for (LocalBackupItemDirectory curSubDir:subDirs)
				{
					dumpTree(logger, curSubDir, indent + 1);
				}
			}
			else
			{
				logger.debug("Root is null");
			}
			logger.debug("======");
		}
	}
	public FilePath getBackingStorePath() {
		return backingStorePath;
	}
	/**
	 * Whether log4j logging is enabled
	 * @return true if log4j logging is enabled
	 */
	public boolean isUseLog4J() {
		return useLog4J;
	}

	/**
	 * Enable / disable log4j logging
	 * @param useLog4J
	 */
	public void setUseLog4J(boolean useLog4J) {
		// Most logging here checks this flag; the template registration failure in open() is
		// logged regardless.
		this.useLog4J = useLog4J;
	}
}
