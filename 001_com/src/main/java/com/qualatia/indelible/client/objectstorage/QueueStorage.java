/*
 * Marker interface that adds no methods of its own to ObjectStorageIF.
 */
package com.qualatia.indelible.client.objectstorage;

public interface QueueStorage<T extends IndelibleObject> extends ObjectStorageIF<T>
{
	
}
