package com.qualatia.indelible.oid;

import java.io.Serializable;

/**
 * Identifies one stored object. An ID is its generator plus a number that generator hands out
 * only once; the subclass says what kind of object it names. The string form,
 * "tt-gggggggggggggggggggggggggggggggg-nnnnnnnnnnnnnnnn" (hex type code, generator and number), is
 * usable as a file name and ObjectIDFactory.reconstituteFromString turns it back into the same ID.
 * IDs order by number, then generator, then type, so IDs from one factory sort in creation order.
 */
public abstract class ObjectID implements Serializable, Comparable<ObjectID>
{
	private static final long serialVersionUID = -4321800866325458262L;

	private final GeneratorID generatorID;
	private final long objectNum;

	protected ObjectID(GeneratorID generatorID, long objectNum)
	{
		if (generatorID == null)
			throw new IllegalArgumentException("generatorID cannot be null");
		this.generatorID = generatorID;
		this.objectNum = objectNum;
	}

	public GeneratorID getGeneratorID()
	{
		return generatorID;
	}

	public long getObjectNum()
	{
		return objectNum;
	}

	public byte getType()
	{
		return ObjectIDFactory.getTypeForIDClass(getClass());
	}

	public int compareTo(ObjectID other)
	{
		int result = Long.compare(objectNum, other.objectNum);
		if (result == 0)
			result = generatorID.compareTo(other.generatorID);
		if (result == 0)
			result = Integer.compare(getType() & 0xff, other.getType() & 0xff);
		return result;
	}

	public boolean equals(Object obj)
	{
		if (obj == null || obj.getClass() != getClass())
			return false;
		ObjectID other = (ObjectID)obj;
		return objectNum == other.objectNum && generatorID.equals(other.generatorID);
	}

	public int hashCode()
	{
		return Long.hashCode(objectNum) * 31 + generatorID.hashCode();
	}

	public String toString()
	{
		return String.format("%02x-%s-%016x", getType(), generatorID, objectNum);
	}
}
