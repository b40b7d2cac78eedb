package com.qualatia.util.formats.splitfile;

import com.qualatia.util.ClientFile;

/**
 * One segment of a file split across several files: the file holding it and how many bytes of
 * the original it carries.
 */
public class SplitFileSegmentInfo
{
	private long segmentLength;
	private ClientFile segmentFile;

	public SplitFileSegmentInfo(long segmentLength, ClientFile segmentFile)
	{
		this.segmentLength = segmentLength;
		this.segmentFile = segmentFile;
	}

	public long getSegmentLength()
	{
		return segmentLength;
	}

	public ClientFile getSegmentFile()
	{
		return segmentFile;
	}
}
