package com.qualatia.indelible.oid;

/**
 * Identifies one medium (MediaInfo) of a media set. Type code 5.
 */
public class MediaID extends ObjectID
{
	private static final long serialVersionUID = 4038328495943648591L;

	public static final byte kTypeCode = 5;

	MediaID(GeneratorID generatorID, long objectNum)
	{
		super(generatorID, objectNum);
	}
}
