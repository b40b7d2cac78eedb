package com.qualatia.util.macos.macosx.fsevents;

import com.qualatia.util.FilePath;
import com.qualatia.util.fsevents.FSEvent;
import com.qualatia.util.macos.macosx.MacOSXDeviceNum;

/**
 * Base class for Mac OS X file system events.
 * This base class simply rolls up the implementation specific events to provide
 * functionality in a generic manner.
 */
public abstract class MacOSXFSEvent implements FSEvent
{
   protected FilePath cachedFilePath;
   
   public MacOSXFSEvent(FilePath filePath)
   {
       this.cachedFilePath = filePath;
   }
    /* (non-Javadoc)
     * @see com.qualatia.util.FSEvent#getPath()
     */
    @Override
    public FilePath getPath()
    {
        return cachedFilePath;
    }
    
    /**
     * May return null; the processor then looks up the volume from the path instead.
     */
    public abstract MacOSXDeviceNum getDevice();
    
	public String toString()
	{
        if (cachedFilePath != null)
            return "MacOSXFSEvent for "+cachedFilePath.getPath();
        return "MacOSXFSEvent - no path";
	}
	
	/**
	 * May return null, in which case no offset-based skipping is done for this event.
	 */
	public abstract MacOSXFSEventStreamOffset getOffset();
}
