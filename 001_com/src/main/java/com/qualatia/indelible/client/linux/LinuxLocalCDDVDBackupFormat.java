/*
 * Linux CD/DVD backup format: it hands its destination, volume utilities and logger to the base
 * format, reports no mounted media volumes for any burn device, and takes its disc burner from
 * LinuxLocalCDDVDBackupServer, so the format and the server build their burner the same way.
 */
package com.qualatia.indelible.client.linux;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.server.LocalCDDVDBackupFormat;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.DiscBurning;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class LinuxLocalCDDVDBackupFormat extends LocalCDDVDBackupFormat
{
    public LinuxLocalCDDVDBackupFormat(LocalBackupDest backupDest,
            LinuxLocalFSVolumeUtils volumeUtils, Logger incomingLogger) throws RemoteException, IOException
    {
        super(backupDest, volumeUtils, incomingLogger);
    }

    /**
     * Discs from the folder burner are closed after each burn, so no media in it is mounted for
     * appending.
     */
    protected Volume [] getVolumesForMountedMedia(BurnDevice curBurnDevice)
    {
        return new Volume[0];
    }

    @Override
    protected DiscBurning getDiscBurning(Logger logger) throws IOException
    {
        // Each call builds a new folder burner from the current property values rather than
        // reusing one.
        return LinuxLocalCDDVDBackupServer.newDiscBurning();
    }

}
