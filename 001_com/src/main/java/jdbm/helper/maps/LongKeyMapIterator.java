package jdbm.helper.maps;

/**
 * Defines an iterator that iterates over all entries in a map.
 *
 * @param <E> The type of values that the iterator supports.   
 */
public interface LongKeyMapIterator<E>
{
	/**
	 * Returns a value indicating whether the iteration has
	 * more elements.
	 */
	boolean hasNext();

	/**
	 * Moves to the next element in the map. 
	 */
	void next();

	/**
	 * Removes the current element from the iterated map.
	 */
	void remove();

	/**
	 * Returns the current key.
	 */
	long getKey();

	/**
	 * Returns the current value.
	 */
	E getValue();
}
