/*
 * Represents the mount of a volume as an initiator event: either a specific Volume, or a generic
 * source or destination mount marked by a flag. eventMatches pairs two events only when both name
 * equal volumes.
 */
package com.qualatia.indelible.client;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import com.qualatia.util.Volume;

import java.text.MessageFormat;

public class VolumeMountedEvent extends InitiatorEvent
{
    public static final long   serialVersionUID = -556916109209927155L;
    Volume              mountedVolume;
    boolean             sourceVolume;
    
    public VolumeMountedEvent(Volume volume)
    {
        mountedVolume = volume;
    }
    
    public VolumeMountedEvent(boolean sourceVolume)
    {
        mountedVolume = null;
        this.sourceVolume = sourceVolume;
    }
    public Volume getVolume()
    {
        return mountedVolume;
    }
    
    @Override
    public boolean eventMatches(InitiatorEvent checkObject)
    {
        boolean matches = false;
        // An event built without a volume never matches anything. The exact class check also
        // rejects subclasses.
        if (checkObject != null && mountedVolume != null)
        {
        	if (checkObject.getClass() == VolumeMountedEvent.class)
        	{
        		VolumeMountedEvent checkEvent = (VolumeMountedEvent)checkObject;
        		if (mountedVolume.equals(checkEvent.getVolume()))
        		{
        			matches = true;
        		}
            }
        }
        return matches;
    }
    
    @Override
    public String toString()
    {
        // Uses the volume name when one is set; otherwise the sourceVolume flag chooses between
        // the source and destination wording.
        if (mountedVolume != null)
            return MessageFormat.format(Internationalization.__("mount of volume {0}"), mountedVolume.getVolumeName());
        else if (sourceVolume)
            return Internationalization.__("mount of a source volume");
        else 
            return Internationalization.__("mount of destination volume");
    }

    public boolean isSourceVolume()
    {
        return sourceVolume;
    }

    public void setSourceVolume(boolean sourceVolume)
    {
        this.sourceVolume = sourceVolume;
    }
}
