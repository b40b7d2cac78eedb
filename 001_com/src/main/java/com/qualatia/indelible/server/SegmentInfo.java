/*
 * Serializable record of one piece of a split file, made of its volume number, byte length and
 * segment file name. The fields are set only in a constructor and are only read afterwards.
 */
package com.qualatia.indelible.server;

import java.io.Serializable;

public class SegmentInfo implements Serializable
{
	private static final long serialVersionUID = 6490685769171989302L;
	private int volumeNum;
	private long segmentLength;
	private String segmentFileName;
	
	public SegmentInfo(int volumeNum, long segmentLength, String segmentFileName)
	{
		this.volumeNum = volumeNum;
		this.segmentLength = segmentLength;
		this.segmentFileName = segmentFileName;
	}
	
	public SegmentInfo(MultiVolumeSplitFileSegmentInfo info)
	{
		this.volumeNum = info.getVolumeNum();
		this.segmentLength = info.getSegmentLength();
		// Keeps only the file's own name and drops its directory, so the record can still be
		// matched after the volume is mounted somewhere else.
		this.segmentFileName = info.getSegmentFile().getName();
	}
	
	public String getSegmentFileName()
	{
		return segmentFileName;
	}
	public long getSegmentLength()
	{
		return segmentLength;
	}
	public int getVolumeNum()
	{
		return volumeNum;
	}
	
	
}
