/*
 * Shared base for selectors whose sets back up to the operation-set manager's default destination.
 * The constructor caches the system info, its volume manager, the passed manager and a logger for
 * subclasses. getDefaultDestination asks the manager anew on every call. getDestinationName turns
 * a missing destination into a placeholder label.
 */
package com.qualatia.indelible.client.databackup.operationsetselectors;

import com.qualatia.indelible.client.databackup.OperationSetManager;
import com.qualatia.indelible.client.databackup.PredefinedOperationSetSelector;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.VolumeManager;

import org.apache.log4j.Logger;

public abstract class DefaultDestinationDriveSelector implements PredefinedOperationSetSelector
{
    protected SystemInfo systemInfo;
    protected VolumeManager volumeManager;
    protected OperationSetManager osm;
    /**
     * Package-private so subclasses in this package can log under their own class name.
     */
    Logger logger;
    
    public DefaultDestinationDriveSelector(OperationSetManager inOSM)
    {
        super();
        systemInfo = SystemInfo.getSystemInfo();
        volumeManager = systemInfo.getVolumeManager();
        osm = inOSM;
        logger = Logger.getLogger(getClass());
    }

    public BackupDest getDefaultDestination()
    {
        BackupDest returnDest = null;
        
        returnDest = osm.getDefaultDestination();
        return returnDest;
    }
    
    /**
     * A null destination yields "<not defined>", so labels can still be built when no default
     * destination exists.
     */
    protected String getDestinationName(BackupDest destination)
    {
        String destinationName;
        if (destination != null)
            destinationName = destination.toString();
        else
            destinationName = "<not defined>";
        return destinationName;
    }
}
