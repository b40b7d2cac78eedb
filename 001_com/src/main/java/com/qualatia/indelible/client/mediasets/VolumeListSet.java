/*
 * Hands out a list of volumes in the order they were added. Each advanceMedia takes the first
 * unused volume, wraps it in an allocated VolumeInfo with a new ID, and makes it current, throwing
 * MediaSetExhaustedException once the list is empty. Adding a volume while no media is current
 * advances at once, so the first volume added becomes current. Both methods are synchronized on
 * the set.
 */
package com.qualatia.indelible.client.mediasets;

import com.qualatia.util.Volume;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class that manages a set of volumes that are allocated in a specified order.  Do we need this in the final product
 * we're going to actually use volume names?
 *
 */
public class VolumeListSet extends VolumeSet implements Serializable
{
	protected ArrayList<Volume> unusedVolumeList;
	private static final long serialVersionUID = 3690474710421288754L;

	public VolumeListSet()
	{
		super();
		unusedVolumeList = new ArrayList<Volume>();
	}
	
	public synchronized void addVolume(Volume addVolume)
	{
		unusedVolumeList.add(addVolume);
		// This advance cannot find the list empty because a volume was just appended, which is why
		// exhaustion is turned into an InternalError.
		if (curMediaInfo == null)
		{
			try
			{
				advanceMedia();
			} catch (MediaSetExhaustedException e)
			{
				throw new InternalError("MediaSetExhaustedException advancing to just added media");
			}
		}
	}
	
	
	public synchronized MediaInfo advanceMedia()
	throws MediaSetExhaustedException
	{
		if (unusedVolumeList.size() == 0)
			throw new MediaSetExhaustedException();
		Volume nextVolume = unusedVolumeList.get(0);
		// Removing index 0 keeps the list in order, so the next advance gets the next volume
		// added.
		unusedVolumeList.remove(0);
		MediaInfo nextMediaInfo = new VolumeInfo(nextVolume);
		setNewOID(nextMediaInfo);
		setCurMediaInfo(nextMediaInfo);
		return nextMediaInfo;
	}
	
	public boolean hasMultipleEntries()
	{
		// Counts the queued and used entries. With two volumes added, the first is current and
		// removed from the list while the used vector stays empty, so the sum is 1 and this
		// returns false.
		return ((unusedVolumeList.size() + usedMediaInfoVec.size()) > 1);
	}
	
	public int hashCode()
	{
	    final int PRIME = 31;
		int result = 1;
		// Only the unused list feeds the hash.
		result = PRIME * result + ((unusedVolumeList == null) ? 0 : unusedVolumeList.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
	    if (this == obj)
	        return true;
	    if (obj == null)
	        return false;
	    if (getClass() != obj.getClass())
            return false;
	    final VolumeListSet other = (VolumeListSet) obj;
	    // A set with an ID never equals one without. Two sets with IDs defer to the superclass.
	    // Only when both lack one are the unused lists compared, by size and membership,
	    // regardless of order.
	    if ((oid == null) != (other.oid == null))
	        return false;
	    
	    if (oid != null)
	        return super.equals(obj);
	    if (unusedVolumeList == null)
	    {
	        if (other.unusedVolumeList != null)
	            return false;
	    }
	    else
	    {
	        if (unusedVolumeList.size() != other.unusedVolumeList.size())
	            return false;
	        for (int curVolumeNum = 0; curVolumeNum < unusedVolumeList.size(); curVolumeNum++)
	        {
	            Volume curVolume = unusedVolumeList.get(curVolumeNum);
	            if (other.unusedVolumeList.contains(curVolume) == false)
	                return false;
	        }
	    }
	    return true;
	}

	@Override
	public int compareTo(MediaInfo m1, MediaInfo m2) 
	{
		// A list set defines no order between its volumes, so comparison is refused.
		throw new UnsupportedOperationException();	
	}
}
