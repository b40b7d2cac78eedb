package com.qualatia.util.objectcache;

import java.lang.ref.SoftReference;

/**
 * Refers to a cachable object by ID. The object itself is held softly, so it may be collected;
 * getCachableObject() then loads it again through the handler.
 */
public class CachableObjectHandle<K, V extends CachableObjectIF<K>>
{
	private final K objectID;
	private final CacheMissHandler<K, ? extends V> handler;
	private SoftReference<V> objectRef;

	public CachableObjectHandle(K objectID, CacheMissHandler<K, ? extends V> handler)
	{
		this.objectID = objectID;
		this.handler = handler;
	}

	public K getObjectID()
	{
		return objectID;
	}

	/**
	 * Returns the object, loading it through the handler if it is not in memory. Returns null if
	 * the handler has no object with this ID.
	 */
	public synchronized V getCachableObject()
	{
		V returnObject = objectRef == null ? null : objectRef.get();
		if (returnObject == null)
		{
			returnObject = handler.handleMiss(objectID);
			if (returnObject != null)
				objectRef = new SoftReference<V>(returnObject);
		}
		return returnObject;
	}
}
