/*
 * Adapts the shared local CD/DVD backup format to Mac OS X. It supplies a Mac disc writer and
 * compares file metadata loosely rather than exactly. To find the mounted HFS volumes on a burn
 * device, it walks the I/O Registry from the device's registry path down through the block storage
 * driver, the media entry, the partition scheme(s) and the partitions. Each HFS partition's BSD
 * name is then mapped to a volume through the system volume manager. Whether to prestage a file
 * depends only on the inherited alwaysPrestage flag.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.server.LocalCDDVDBackupFormat;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.macos.MacOSFileMetaData;
import com.qualatia.util.macos.macosx.IORegistry;
import com.qualatia.util.macos.macosx.IORegistryEntry;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.macos.macosx.MacOSXVolumeManager;
import com.qualatia.util.macos.macosx.cddvd.MacOSXCDDVDDevice;
import com.qualatia.util.macos.macosx.cddvd.MacOSXCDDVDWriter;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MacOSXLocalCDDVDBackupFormat extends LocalCDDVDBackupFormat
{
    public MacOSXLocalCDDVDBackupFormat(LocalBackupDest backupDest,
            MacOSXLocalFSVolumeUtils volumeUtils, Logger incomingLogger) throws RemoteException, IOException
    {
        super(backupDest, volumeUtils, incomingLogger);
    }

    @Override
    public boolean metadataDiffers (ClientFileMetaData metaDataA,
            ClientFileMetaData metaDataB)
    {
        // When either side's metadata is missing, the file is treated as changed.
        if (metaDataA == null || metaDataB == null)
            return true;
        // Both arguments are cast to MacOSFileMetaData, so other metadata types fail here instead
        // of being compared.
        return !((MacOSFileMetaData)metaDataA).looseEquals((MacOSFileMetaData)metaDataB);
    }

    /**
     * Returns an empty array, not null, whenever the registry tree lacks the expected shape: no
     * single child under the driver, no Apple partition map, or no HFS partition with a mounted
     * volume.
     */
    protected Volume [] getVolumesForMountedMedia(BurnDevice curBurnDevice)
    {
        ArrayList<Volume>returnList = new ArrayList<Volume>();
        String ioRegPath = ((MacOSXCDDVDDevice)curBurnDevice).getIORegPath();
        IORegistryEntry burnDeviceEntry = IORegistry.getIORegistry().lookupByIORegPath(ioRegPath);
        IORegistryEntry blockStorageDriverEntry = burnDeviceEntry.getChildByName("IOService", "IODVDBlockStorageDriver");
        // The DVD block storage driver is looked up first, and the CD driver is the fallback.
        if (blockStorageDriverEntry == null)
            blockStorageDriverEntry = burnDeviceEntry.getChildByName("IOService", "IOCDBlockStorageDriver");
        IORegistryEntry[] driverChildren = blockStorageDriverEntry.getChildren("IOService");
        // Zero children or several children under the driver both lead to no volumes being
        // reported.
        if (driverChildren != null && driverChildren.length == 1)
        {
            // We expect exactly one child under the block storage driver
            IORegistryEntry deviceEntry = driverChildren[0];
            if (deviceEntry != null)
            {
                IORegistryEntry [] partitionMapEntries = null;
                // Make sure this is a partition map
                IORegistryEntry dvdPartionMapEntry = deviceEntry.getChildByName("IOService", "IOApplePartitionScheme");
                // An Apple partition map directly under the media is wrapped as a one-element
                // array so that the loop below handles both layouts the same way.
                if (dvdPartionMapEntry != null)
                {
                    partitionMapEntries = new IORegistryEntry[1];
                    partitionMapEntries[0] = dvdPartionMapEntry;
                }
                else
                {
                    IORegistryEntry cdPartitionSchemeEntry = deviceEntry.getChildByName("IOService", "IOCDPartitionScheme");
                    if (cdPartitionSchemeEntry != null)
                    {
                        // Each child of a CD partition scheme may carry its own Apple partition
                        // map. Children without one leave a null slot, which the loop below skips;
                        // for example, three children where only the second has a map give [null,
                        // map, null].
                        IORegistryEntry [] cdPartitionSchemeChildren = cdPartitionSchemeEntry.getChildren();
                        partitionMapEntries = new IORegistryEntry[cdPartitionSchemeChildren.length];
                        for (int curPartitionMapNum = 0; curPartitionMapNum < cdPartitionSchemeChildren.length; curPartitionMapNum++)
                        {
                            partitionMapEntries[curPartitionMapNum] = cdPartitionSchemeChildren[curPartitionMapNum].getChildByName("IOService", "IOApplePartitionScheme");
                        }
                    }
                }
                if (partitionMapEntries != null)
                {
                    for (int curPartitionMapEntryNum = 0; curPartitionMapEntryNum < partitionMapEntries.length; curPartitionMapEntryNum++)
                    {
                        if (partitionMapEntries[curPartitionMapEntryNum] == null)
                            continue;
                        IORegistryEntry [] partitionEntries = partitionMapEntries[curPartitionMapEntryNum].getChildren("IOService");
                        for (int curPartitionEntryNum = 0; curPartitionEntryNum < partitionEntries.length; curPartitionEntryNum++)
                        {
                            IORegistryEntry curPartitionEntry = partitionEntries[curPartitionEntryNum];
                            String contentString = curPartitionEntry.getProperty("Content");
                            // Only partitions whose Content property is Apple_HFS are considered.
                            // Partitions with any other content are ignored.
                            if (contentString != null && contentString.equals("Apple_HFS"))
                            {
                                // This is an HFS partition
                                String bsdDevName = curPartitionEntry.getProperty("BSD Name");
                                if (bsdDevName != null)
                                {
                                    // We should be able to get a volume now
                                    Volume mountedVolume = ((MacOSXVolumeManager)SystemInfo.getSystemInfo().getVolumeManager()).getVolumeForBSDDevName(bsdDevName);
                                    if (mountedVolume != null)
                                    {
                                        returnList.add(mountedVolume);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Copies the collected volumes into an array of exactly the right size.
        Volume [] returnSet = new Volume[returnList.size()];
        returnSet = returnList.toArray(returnSet);
        return returnSet;
    }

    @Override
    public void closeWriter() throws IOException
    {
        // discBurning is an inherited field, so closing before any writer exists does nothing.
        if (discBurning != null)
            discBurning.close();
    }

    @Override
    protected DiscBurning getDiscBurning(Logger logger) throws IOException
    {
        return new MacOSXCDDVDWriter(logger, null);
    }

    protected boolean shouldPrestageFile(MacOSXClientFile sourceFile, MacOSXFileMetaData sourceMD)
    {
        // The file and its metadata are not consulted; the answer is the alwaysPrestage flag
        // alone.
        if (alwaysPrestage)
            return true;
        return false;
    }

}
