/*
 * Adapts the generic local CD/DVD backup server to macOS. It supplies a disc writer, a file
 * copier, a metadata comparison that also checks resource-fork length, and a prestage rule. It
 * also finds the mounted HFS volumes on a burn device. That search walks the I/O Registry down
 * from the device entry, through its block storage driver and media entry, to the partitions, and
 * maps each partition's BSD name to a mounted volume.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.KeysDontMatchException;
import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.server.LocalCDDVDBackupServer;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileCopy;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.discburning.BurnDevice;
import com.qualatia.util.discburning.DiscBurning;
import com.qualatia.util.macos.MacOSFileMetaData;
import com.qualatia.util.macos.macosx.IORegistry;
import com.qualatia.util.macos.macosx.IORegistryEntry;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXFileCopy;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.macos.macosx.MacOSXVolumeManager;
import com.qualatia.util.macos.macosx.cddvd.MacOSXCDDVDDevice;
import com.qualatia.util.macos.macosx.cddvd.MacOSXCDDVDWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MacOSXLocalCDDVDBackupServer extends LocalCDDVDBackupServer
{
	public MacOSXLocalCDDVDBackupServer(LocalBackupDest inDestination,
			Date versionTime, int incrementalLevel,
			LoggerGroup inLogger, boolean inReadOnly) throws IOException, KeysDontMatchException
	{
		super(inDestination, versionTime, incrementalLevel, inLogger, inReadOnly);
	}

	/**
	 * The result depends only on the inherited alwaysPrestage flag; neither the file nor its
	 * metadata is consulted.
	 */
	protected boolean shouldPrestageFile(MacOSXClientFile sourceFile, MacOSXFileMetaData sourceMD)
	{
		if (alwaysPrestage)
			return true;
		return false;
	}

	@Override
	protected DiscBurning getDiscBurning() throws IOException
	{
		boolean debugToFile = false;
		// Only the exact string "Y" turns command debugging on; a missing property defaults to
		// "N", and values such as "y" or "yes" leave it off.
		if (IndelibleClientPreferences.getProperties().getProperty("com.qualatia.indelible.client.debugCDDVDCommandsToFile", 
				"N").equals("Y"))
		{
			debugToFile = true;
		}
		DiscBurning returnDiscBurning = new MacOSXCDDVDWriter(logger, null, debugToFile);
		return returnDiscBurning;
	}

	@Override
	protected FileCopy getFileCopier()
	{
		return new MacOSXFileCopy();
	}

	/**
	 * The casts throw ClassCastException for metadata that is not MacOSFileMetaData, but a null
	 * passes through the cast and is handled below.
	 */
	@Override
	protected boolean metadataDiffers(ClientFileMetaData metaDataA,
			ClientFileMetaData metaDataB)
	{
		MacOSFileMetaData macOSFileMetaDataA = (MacOSFileMetaData)metaDataA;
		MacOSFileMetaData macOSFileMetaDataB = (MacOSFileMetaData)metaDataB;
		if (macOSFileMetaDataA != null && macOSFileMetaDataB != null)
		{
			// When both sides are present they match only if modify time, data length and resource
			// length are all equal. For example, equal times and data lengths with resource
			// lengths 0 and 512 count as different.
			if (macOSFileMetaDataA.getModifyTime().equals(macOSFileMetaDataB.getModifyTime()) &&
				macOSFileMetaDataA.getDataLength() == macOSFileMetaDataB.getDataLength() &&
				macOSFileMetaDataA.getResourceLength() == macOSFileMetaDataB.getResourceLength())
				return false;
			else
				return true;
		} else
		{
			// With one side missing, a directory on the other side counts as unchanged; a missing
			// file, or both sides null, counts as changed.
			if (macOSFileMetaDataA != null && macOSFileMetaDataA.isDirectory())
				return false;
			if (macOSFileMetaDataB != null && macOSFileMetaDataB.isDirectory())
				return false;
			return true;
		}
		
		
	}
	
	/**
	 * Returns a zero-length array, never null, when no mounted HFS partition is found.
	 */
	@Override
	protected Volume[] getVolumesForMountedMedia(BurnDevice curBurnDevice)
	{
		ArrayList <Volume> returnList = new ArrayList<Volume>();
		String ioRegPath = ((MacOSXCDDVDDevice)curBurnDevice).getIORegPath();
		IORegistry registry = IORegistry.getIORegistry();
		IORegistryEntry burnDeviceEntry = registry.lookupByIORegPath(ioRegPath);
		// This will find all of the sub-volumes on the device.  

		IORegistryEntry blockStorageDriverEntry = burnDeviceEntry.getChildByName("IOService", "IODVDBlockStorageDriver");
		// The DVD block storage driver is tried first and the CD driver is the fallback.
		if (blockStorageDriverEntry == null)
			blockStorageDriverEntry = burnDeviceEntry.getChildByName("IOService", "IOCDBlockStorageDriver");
		IORegistryEntry[] driverChildren = blockStorageDriverEntry.getChildren("IOService");
		// Only a driver with exactly one media child is searched; zero or several children yield
		// an empty result.
		if (driverChildren != null && driverChildren.length == 1)
		{
			IORegistryEntry deviceEntry = driverChildren[0];
			if (deviceEntry != null)
			{
				IORegistryEntry[] partitionMapEntries = null;
				// On DVDs the Apple partition scheme hangs directly under the media entry.
				IORegistryEntry dvdPartionMapEntry = deviceEntry.getChildByName("IOService", "IOApplePartitionScheme");
				if (dvdPartionMapEntry != null)
				{
					partitionMapEntries = new IORegistryEntry[]{dvdPartionMapEntry};
				} else
				{
					IORegistryEntry cdPartitionSchemeEntry = deviceEntry.getChildByName("IOService", "IOCDPartitionScheme");
					if (cdPartitionSchemeEntry != null)
					{
						// Weird, for CDs there's a partition scheme layer with children having partition maps
						IORegistryEntry cdPartitionSchemeChildren[] = cdPartitionSchemeEntry.getChildren();
						// A slot stays null when that child has no Apple partition scheme, and the
						// loop below skips such slots.
						partitionMapEntries = new IORegistryEntry[cdPartitionSchemeChildren.length];	// Assume we have one partion map per partition scheme child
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
							// Only partitions whose Content is "Apple_HFS" are kept; one that is
							// not currently mounted maps to null and is dropped.
							if (contentString != null && contentString.equals("Apple_HFS"))
							{
								String bsdDevName = curPartitionEntry.getProperty("BSD Name");
								if (bsdDevName != null)
								{
									Volume mountedVolume = ((MacOSXVolumeManager)SystemInfo.getSystemInfo().getVolumeManager()).getVolumeForBSDDevName(bsdDevName);
									if (mountedVolume != null)
										returnList.add(mountedVolume);
								}
							}
						}
					}
					
				}
			}
		}
		Volume returnSet[] = new Volume[returnList.size()];
		returnSet = returnList.toArray(returnSet);
		return returnSet;
	}
}
