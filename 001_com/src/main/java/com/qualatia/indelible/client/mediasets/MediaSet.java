/*
 * Base for a set of backup media that is itself stored as an indelible object. Subclasses track
 * used and current media and move on with advanceMedia. One static ObjectIDFactory, set through
 * setOIDFactory, is shared by all sets and gives each new MediaInfo its ID, so it must be set
 * before any set builds media.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.indelible.client.objectstorage.SimpleIndelibleObject;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.indelible.oid.MediaSetID;
import com.qualatia.indelible.oid.ObjectIDFactory;

import java.io.IOException;
import java.util.Iterator;

public abstract class MediaSet extends SimpleIndelibleObject
{
	private static final long serialVersionUID = 3618143356999045173L;
	protected String mediaSetName;
	/**
	 * Static, so the last factory passed to setOIDFactory serves every media set instance.
	 */
	static protected ObjectIDFactory oidFactory;
	
	public static void initMapping()
	{
		ObjectIDFactory.addMapping(MediaSet.class, MediaSetID.class);
	}
	public MediaSet()
	{
		
	}
	
	public abstract Iterator<MediaInfo> getUsedMediaIterator();
	public abstract int getNumUsedMedia();
	public abstract MediaInfo getCurrentMedia();
	
	/**
	 * Should also call setCurMediaInfo() upon success
	 */
	public abstract MediaInfo advanceMedia()
	throws MediaSetExhaustedException;
	public void setName(String newName)
	{
		mediaSetName = newName;
	}
	
	public String getName()
	{
		return mediaSetName;
	}
	
	public abstract boolean hasMultipleEntries();
	
	public static void setOIDFactory(ObjectIDFactory inOidFactory)
	{
		oidFactory = inOidFactory;
	}

	/**
	 * An ID is given only once: a MediaInfo that already has one is rejected rather than
	 * renumbered.
	 */
	protected void setNewOID(MediaInfo infoToUpdate)
	{
		if (infoToUpdate.mediaID != null)
			throw new IllegalArgumentException("Cannot change OID on MediaInfo");
		infoToUpdate.mediaID = (MediaID) oidFactory.getNewOID(MediaInfo.class);
	}
	
    public void open()
    throws IOException 
    {        
    }
    
    public void close()
    throws IOException 
    {        
    }


    /**
     * Orders two media of this set by the sign of the result.
     */
    public abstract int compareTo(MediaInfo m1, MediaInfo m2);


}
