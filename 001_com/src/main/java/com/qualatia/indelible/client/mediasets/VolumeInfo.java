package com.qualatia.indelible.client.mediasets;

import com.qualatia.util.Volume;

public class VolumeInfo extends MediaInfo
{
	private static final long serialVersionUID = 3257002172527685940L;

	protected Volume volume;
	
	/**
	 * The name is taken from the volume, and the volume counts as allocated.
	 */
	public VolumeInfo(Volume inVolume)
	{
		super();
		volume = inVolume;
		mediaName = volume.getVolumeName();
		allocated = true;
	}
	
	/**
	 * Name only, with no volume attached. It stays unallocated until setVolume succeeds.
	 */
	public VolumeInfo(String inVolumeName)
	{
		volume = null;
		mediaName = inVolumeName;
		allocated = false;
	}

	
	/**
	 * @return Returns the volume.
	 */
	public Volume getVolume()
	{
		return volume;
	}

	/**
	 * @param newVolume The new volume for this volume info; its name must match the media name
	 */
	public void setVolume(Volume newVolume)
	{
		if (newVolume.getVolumeName().equals(mediaName) == false)
			throw new IllegalArgumentException("new volume name "+newVolume.getVolumeName()+" != "+mediaName);
		volume = newVolume;
		allocated = true;
	}
	
}
