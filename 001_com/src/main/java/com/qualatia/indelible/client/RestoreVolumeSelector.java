package com.qualatia.indelible.client;

import com.qualatia.indelible.client.mediasets.VolumeInfo;
import com.qualatia.indelible.oid.MediaID;
import com.qualatia.util.ClientFile;

import java.io.IOException;

/**
 * Routines implemented by an object which is able to select a backup volume somehow.  Used for restores or examines where
 * multiple volumes are selected at the same time and the system needs to ask the user to load a volume
 *
 */
public interface RestoreVolumeSelector
{
	/**
	 * selectNextVolume is called to try to locate an additional volume for restore.  All arguments are output arguments and should be filled in by
	 * the selector.  This should only be called if the current volume is missing one or more MediaID objects.
	 * @param captionStrings an empty array to be filled in with caption strings for the volume
	 * @param inMediaIDs an empty array to be filled in with the MediaID objects needed to restore from this volume.
	 * @return
	 */
	ClientFile selectNextVolumeForRestore(String[] captionStrings, MediaID[] inMediaIDs) throws IOException;
	/**
	 * loadSpecificVolume is called to attempt to load a voume given a particular volume and serialNumber
	 * This might be helpful for trying to load the first volume in a set automatically.
	 * @param loadVolumeInfo the VolumeInfo previously obtained via a reference to this set
	 * @return
	 */
	ClientFile loadSpecificVolume(VolumeInfo loadVolumeInfo) throws IOException;
}
