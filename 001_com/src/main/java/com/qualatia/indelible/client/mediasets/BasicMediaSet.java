package com.qualatia.indelible.client.mediasets;

import java.util.Iterator;
import java.util.Vector;

/**
 * Base class provided to manage media order / structure in a media set
 *
 */
public abstract class BasicMediaSet extends MediaSet
{
	private static final long serialVersionUID = -3019117409326727452L;
	/**
	 * Media already moved past, kept in the order they were added.
	 */
	protected Vector usedMediaInfoVec;
	protected MediaInfo curMediaInfo;
	
	protected BasicMediaSet(){
		usedMediaInfoVec = new Vector();
		curMediaInfo = null;
	}
	
	/**
	 * Throws instead of returning null, so callers can rely on a current media once one has been
	 * set.
	 */
	public final MediaInfo getCurrentMedia()
	{
		if (curMediaInfo == null)
			throw new InternalError("curMediaInfo must not be null");
		return curMediaInfo;
	}
	
	/**
	 * Returns the MediaInfos for the volumes used in this volume set
	 */
	public Iterator getUsedMediaIterator()
	{
		return usedMediaInfoVec.iterator();
	}
	
	public int getNumUsedMedia()
	{
		return usedMediaInfoVec.size();
	}
		
	protected void addUsedMedia(MediaInfo newUsedMediaInfo)
	{
		usedMediaInfoVec.add(newUsedMediaInfo);
	}
	
	/**
	 * Null is rejected. The new current media is marked allocated even if it was built
	 * unallocated.
	 */
	protected void setCurMediaInfo(MediaInfo newCurMediaInfo)
	{
		if (newCurMediaInfo == null)
			throw new InternalError("curMediaInfo must not be null");
		curMediaInfo = newCurMediaInfo;
		curMediaInfo.setAllocated();
	}
}
