/*
 * Describes one piece of backup media by its object ID, its name and whether it has been
 * allocated. The ID is written once through MediaSet.setNewOID, or directly by the XML parse
 * handler, and is only read here. Equality and hash code both use all three fields, so one media
 * compares unequal before and after it is marked allocated.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.indelible.oid.MediaID;
import com.qualatia.indelible.oid.ObjectIDFactory;

import java.io.Serializable;

public class MediaInfo implements Serializable{
	private static final long serialVersionUID = 3256442521159676209L;
	protected MediaID mediaID;
	protected String mediaName;
	
	/**
	 * Pairs MediaInfo with MediaID in ObjectIDFactory; MediaSet.setNewOID asks the factory for an
	 * ID for MediaInfo.class and casts the result to MediaID.
	 */
	public static void initMapping()
	{
		ObjectIDFactory.addMapping(MediaInfo.class, MediaID.class);
	}
	protected boolean allocated;
	
	public MediaInfo()
	{
		allocated = false;
	}
	
	public boolean isAllocated()
	{
		return allocated;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	/**
	 * BasicMediaSet.setCurMediaInfo calls this whenever media becomes current.
	 */
	protected void setAllocated()
	{
		allocated = true;
	}
	@Override
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (allocated ? 1231 : 1237);
		result = PRIME * result + ((mediaID == null) ? 0 : mediaID.hashCode());
		result = PRIME * result
				+ ((mediaName == null) ? 0 : mediaName.hashCode());
		return result;
	}
	
	@Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final MediaInfo other = (MediaInfo) obj;
        if (allocated != other.allocated)
            return false;
        if (mediaID == null)
        {
            if (other.mediaID != null)
                return false;
        } else if (!mediaID.equals(other.mediaID))
            return false;
        if (mediaName == null)
        {
            if (other.mediaName != null)
                return false;
        } else if (!mediaName.equals(other.mediaName))
            return false;
        return true;
    }
	
	public MediaID getMediaID()
	{
		return mediaID;
	}
	
	/**
	 * Returns the bare name, which is null if none was given.
	 */
	public String toString()
	{
	    return mediaName;
	}
}
