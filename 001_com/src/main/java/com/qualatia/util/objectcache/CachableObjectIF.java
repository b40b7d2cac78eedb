package com.qualatia.util.objectcache;

/**
 * An object that can be dropped from memory and loaded again by its ID.
 */
public interface CachableObjectIF<K>
{
	public K getIDObject();
}
