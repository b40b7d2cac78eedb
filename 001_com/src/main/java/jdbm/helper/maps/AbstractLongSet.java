package jdbm.helper.maps;

/**
 * A base implementation that implements the {@link #equals(Object) equals} and 
 * {@link #hashCode() hashCode} method and defines the interface of a set that 
 * stores primitive long values.
 *
 */
public abstract class AbstractLongSet extends AbstractLongCollection implements LongSet
{
	/**
	 * Initializes a new instance.
	 */
	protected AbstractLongSet()
	{
		super();
	}
	
	/**
	 * Returns a value indicating whether the supplied object is equal 
	 * to this set, i.e. the other object must be a long set 
	 * and both sets must contain the same elements.
	 */
	public boolean equals(Object obj)
	{
		if(!(obj instanceof LongSet))
			return false;

		LongSet s = (LongSet)obj;

		// With equal sizes, containsAll in one direction is enough to show both sets hold the same
		// elements.
		if(s.size() != size())
			return false;
		return containsAll(s);
	}

	/**
	 * Returns the hash code for this set.
	 * The returned value is the sum of the hash codes for all elements.
	 */
	public int hashCode()
	{
		// Summing makes the result independent of iteration order; an empty set hashes to 0, and
		// overflow just wraps.
		int h = 0;
		LongIterator i = iterator();

		while(i.hasNext())
		{
			h += DefaultLongHashFunction.INSTANCE.hash(i.next());
		}
		return h;
	}
}
