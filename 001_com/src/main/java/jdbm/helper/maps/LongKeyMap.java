package jdbm.helper.maps;

import java.util.Collection;

/**
 * Defines the interface that a map has to implement that stores
 * primitive long values as key.
 *
 * @param <E> Defines the type of values that the map may store.  
 */
public interface LongKeyMap<E>
{
	/**
	 * Removes all elements from this map.
	 */
	void clear();

	/**
	 * Returns a value indicating whether the map contains
	 * the specified key.
	 */
	boolean containsKey(long key);

	/**
	 * Returns a value indicating whether the map contains
	 * the specified value.
	 */
	boolean containsValue(Object value);

	/**
	 * Returns a new iterator that lists all entries in the map.
	 */
	LongKeyMapIterator<E> entries();

	/**
	 * Returns a value indicating whether the supplied object is 
	 * equal to this map, i.e. the other object must be a map 
	 * and both maps must contain the same entries.
	 */
	boolean equals(Object obj);

	/**
	 * Returns the value associated with the specified key 
	 * or null if the key does not exist. 
	 */
	E get(long key);

	/**
	 * Returns the hash code for this map.
	 * The returned value is the sum of the hash codes for all elements.
	 */
	int hashCode();

	/**
	 * Returns a value indicating whether this map contains no elements.
	 */
	boolean isEmpty();

	/**
	 * Returns a set of all keys in this map.
	 */
	LongSet keySet();

	/**
	 * Associates the specified value with the specified key.
	 * If the key already exists in the map, the value is replaced by the
	 * specified value. The return value is the previous value associated
	 * with that key (if any).
	 */
	E put(long key, E value);

	/**
	 * Copies all mappings from the specified map to this map.
	 * If a key already exists in the map, the value is replaced
	 * by the value associated with this key in the other map.
	 */
	void putAll(LongKeyMap<E> map);

	/**
	 * Removes the specified key from the map.
	 * The return value is the value associated with that key (or null).
	 */
	E remove(long key);

	/**
	 * Returns the number of elements contained in this map. 
	 */
	int size();

	/**
	 * Returns a collection that lists all the values contained 
	 * in this map.
	 */
	Collection<E> values();
}
