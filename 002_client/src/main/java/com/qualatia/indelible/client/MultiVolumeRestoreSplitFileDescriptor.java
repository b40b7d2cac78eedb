/*
 * Hands out the segments of a split file one at a time during a multi-volume restore. Each call to
 * next takes the following SegmentInfo, asks the restore server for that segment's file on its
 * volume, and returns the file with the segment's length. hasNext reports whether segments remain.
 * getMetaData reflects whichever segment file next fetched last.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.server.LocalMultiVolumeRestoreServer;
import com.qualatia.indelible.server.MultiVolumeSplitFileSegmentInfo;
import com.qualatia.indelible.server.SegmentInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.formats.splitfile.SplitFileDescriptor;
import com.qualatia.util.formats.splitfile.SplitFileSegmentInfo;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

public class MultiVolumeRestoreSplitFileDescriptor implements
		SplitFileDescriptor 
{
	private FilePath filePath;
	private LocalMultiVolumeRestoreServer restoreServer;
	private SegmentInfo[] segmentInfo;
	/**
	 * Index of the next segment to hand out; it only increases.
	 */
	private int curSegmentNum;
	private PauserControlleeIF pauser;
	/**
	 * Null until the first call to next, so getMetaData returns null before then.
	 */
	private ClientFile segmentFile = null;
	
	public MultiVolumeRestoreSplitFileDescriptor(FilePath filePath, SegmentInfo[] segmentInfo, 
			LocalMultiVolumeRestoreServer restoreServer, PauserControlleeIF pauser)
	{
		this.filePath = filePath;
		this.restoreServer = restoreServer;
		this.segmentInfo = segmentInfo;
		this.pauser = pauser;
		curSegmentNum = 0;
	}
	
	@Override
	public FilePath getFilePath() 
	{
		return null;
	}

	@Override
	public ClientFileMetaData getMetaData() throws IOException 
	{
		if (segmentFile != null)
			return segmentFile.getMetaData();
		return null;
	}

	@Override
	public boolean hasNext() 
	{
		return curSegmentNum < segmentInfo.length;
	}

	@Override
	public SplitFileSegmentInfo next() throws IOException 
	{
		// Callers must check hasNext first, because past the end this array index is out of
		// bounds.
		SegmentInfo curSegmentInfo = segmentInfo[curSegmentNum];
		final int curVolumeNum = curSegmentInfo.getVolumeNum();
		try
		{
			// The segment file is looked up beside the split file, in its parent directory, under
			// the segment's own file name.
			segmentFile = restoreServer.getSegmentFile(curVolumeNum, filePath.getParent().getChild(curSegmentInfo.getSegmentFileName()), pauser);
		} catch (AbortedException e)
		{
			// The abort is rethrown as an IOException because next may only throw IOException.
			throw new IOException("Aborted while getting next segment file");
		}
		final long curSegmentLength = curSegmentInfo.getSegmentLength();
		MultiVolumeSplitFileSegmentInfo returnInfo = new MultiVolumeSplitFileSegmentInfo(curVolumeNum, curSegmentLength, segmentFile);
		// The index advances only after the segment file was obtained, so a failed fetch leaves
		// curSegmentNum on the same segment.
		curSegmentNum ++;
		return returnInfo;
	}

	@Override
	public void segmentFinished(SplitFileSegmentInfo finishedSegment)
			throws IOException 
	{
		// Nothing to do when a segment is finished
	}

}
