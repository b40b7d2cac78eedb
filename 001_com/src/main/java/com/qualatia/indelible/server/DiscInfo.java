package com.qualatia.indelible.server;

import com.qualatia.indelible.client.mediasets.VolumeInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Written on each disc of a multi-volume CD/DVD set: the disc's number and media, whether it is the
 * last disc, and the media of the discs burned before it.
 */
public class DiscInfo implements Serializable
{
	private static final long serialVersionUID = 6209146320117553874L;
	private int discNumber;
	private VolumeInfo info;
	private boolean lastVolume;
	private VolumeInfo[] otherVolumes;

	public DiscInfo(int discNumber, VolumeInfo info, boolean lastVolume, VolumeInfo[] otherVolumes)
	{
		this.discNumber = discNumber;
		this.info = info;
		this.lastVolume = lastVolume;
		this.otherVolumes = (otherVolumes == null) ? new VolumeInfo[0] : otherVolumes.clone();
	}

	public DiscInfo(int discNumber, VolumeInfo info, boolean lastVolume, ArrayList<VolumeInfo> otherVolumes)
	{
		this(discNumber, info, lastVolume, otherVolumes.toArray(new VolumeInfo[otherVolumes.size()]));
	}

	public int getDiscNumber()
	{
		return discNumber;
	}

	public VolumeInfo getInfo()
	{
		return info;
	}

	public boolean isLastVolume()
	{
		return lastVolume;
	}

	public VolumeInfo[] getOtherVolumes()
	{
		return otherVolumes.clone();
	}
}
