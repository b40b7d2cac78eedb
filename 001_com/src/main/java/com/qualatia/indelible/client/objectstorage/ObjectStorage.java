/*
 * Keeps one shared instance of each kind of object storage in static fields, together with an ID
 * factory and an authentication server, and hands them out through static getters. Nothing here
 * assigns the fields, so each getter returns null until a subclass or other code in the package
 * sets it. getStorageForID picks a storage by testing which ID class the given ID belongs to.
 */
package com.qualatia.indelible.client.objectstorage;

import com.qualatia.indelible.indeliblefs.security.EntityAuthenticationServer;
import com.qualatia.indelible.oid.ExecutionPlanID;
import com.qualatia.indelible.oid.ExecutionPlanStatusID;
import com.qualatia.indelible.oid.FileOperationQueueID;
import com.qualatia.indelible.oid.IndelibleRuleSetID;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.oid.MediaSetID;
import com.qualatia.indelible.oid.ObjectID;
import com.qualatia.indelible.oid.ObjectIDFactory;
import com.qualatia.indelible.oid.OperationSetID;
import com.qualatia.indelible.oid.QueueID;

/**
A container for other ObjectServers
 *
 */
public abstract class ObjectStorage
{
	/**
	 * Protected static fields are shared by the whole process and can be set by subclasses or by
	 * classes in the same package.
	 */
	protected static OperationSetStorage operationSetStorage;
	protected static ExecutionPlanStorageIF executionPlanStorage;
	protected static ExecutionPlanStatusStorage executionPlanStatusStorage;
	protected static MediaSetStorage mediaSetStorage;
	protected static IndelibleRuleSetStorage ruleSetStorage;
	protected static QueueStorage queueStorage;
	protected static InventoryStorage inventoryStorage;
	protected static FileOperationQueueStorage fileOperationQueueStorage;
	protected static EntityAuthenticationServer executorSecurityServer;
	protected static PerformanceInfoReaderStorage performanceInfoReaderStorage;
	protected static ObjectIDFactory oidFactory;
		
	public static OperationSetStorage getOperationSetStorage()
	{
		return operationSetStorage;
	}
	
	public static ExecutionPlanStorageIF getExecutionPlanStorage()
	{
		return executionPlanStorage;
	}
	
	public static ExecutionPlanStatusStorage getExecutionPlanStatusStorage()
	{
		return executionPlanStatusStorage;
	}
	
	public static MediaSetStorage getMediaSetStorage()
	{
		return mediaSetStorage;
	}
	
	public static IndelibleRuleSetStorage getRuleSetStorage()
	{
		return ruleSetStorage;
	}
	
	public static QueueStorage getQueueStorage()
	{
		return queueStorage;
	}
	
	public static InventoryStorage getInventoryStorage()
	{
		return inventoryStorage;
	}
	
	public static FileOperationQueueStorage getFileOperationQueueStorage()
	{
		return fileOperationQueueStorage;
	}
	
	public static PerformanceInfoReaderStorage getPerformanceInfoReaderStorage()
	{
		return performanceInfoReaderStorage;
	}
	public static ObjectIDFactory getOIDFactory()
	{
		return oidFactory;
	}
	
	/**
	 * The checks run in sequence and the first matching ID type wins. A null ID fails every
	 * instanceof test and falls through to the end.
	 */
	public static ObjectStorageIF<?> getStorageForID(ObjectID id)
	{
		if (id instanceof ExecutionPlanID)
			return getExecutionPlanStorage();
		if (id instanceof ExecutionPlanStatusID)
			return getExecutionPlanStatusStorage();
		if (id instanceof MediaSetID)
			return getMediaSetStorage();
		if (id instanceof OperationSetID)
			return getOperationSetStorage();
		if (id instanceof IndelibleRuleSetID)
			return getRuleSetStorage();
		if (id instanceof QueueID)
			return getQueueStorage();
		if (id instanceof InventoryID)
			return getInventoryStorage();
		if (id instanceof FileOperationQueueID)
			return getFileOperationQueueStorage();
		// Returned for a null ID or any other ID type; performance info and the security server
		// cannot be reached through this method.
		return null;
	}
	
	public static EntityAuthenticationServer getExecutorSecurityServer()
	{
		return executorSecurityServer;
	}
}
