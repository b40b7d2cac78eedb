package com.qualatia.util.objectcache;

import java.io.IOException;
import java.util.HashMap;

/**
 * The backing store behind a cache: loads objects the cache does not hold and stores new ones.
 */
public interface CacheMissHandler<K, V>
{
	/**
	 * Returns the object stored under key, or null if there is none.
	 */
	public V handleMiss(K key);

	/**
	 * Puts the object for each non-null key into retrievedObjects (null where there is none).
	 */
	public void handleBulkMiss(HashMap<K, V> retrievedObjects, K [] keys);

	/**
	 * Stores storeObject, assigning it an ID if it has none, and returns its ID.
	 */
	public K storeObject(V storeObject) throws IOException;

	public void removeObject(K key);

	/**
	 * The highest ID stored so far.
	 */
	public long getLastKey();
}
