/*
 * Steps through the segments of a split file stored across volumes, in segment order, for a
 * split-file reader. Each next() call has the restore session fetch that segment's file from its
 * volume, looked up beside the split file in its parent directory. The fetched file is kept as the
 * current segment, and getMetaData reports on it.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.server.LocalMultiVolumeRestoreSession;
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

public class MultiVolumeRestoreSplitFileDescriptor implements SplitFileDescriptor {
	private FilePath filePath;
	private LocalMultiVolumeRestoreSession restoreServer;
	private SegmentInfo[] segmentInfo;
	/**
	 * Index of the next segment to hand out; runs from 0 up to segmentInfo.length.
	 */
	private int curSegmentNum;
	private PauserControlleeIF pauser;
	/**
	 * File of the segment most recently returned by next(); null until the first call.
	 */
	private ClientFile segmentFile = null;


	public MultiVolumeRestoreSplitFileDescriptor(FilePath filePath, SegmentInfo [] segmentInfo, LocalMultiVolumeRestoreSession restoreServer, PauserControlleeIF pauser) 
	{
		this.filePath = filePath;
		this.restoreServer = restoreServer;
		this.segmentInfo = segmentInfo;
		this.pauser = pauser;
		curSegmentNum = 0;
	}
	public FilePath getFilePath() {
		return filePath;
	}

	/**
	 * Returns null before next() has been called.
	 */
	public ClientFileMetaData getMetaData() throws IOException {
		if (segmentFile != null)
			return segmentFile.getMetaData();
		return null;
	}

	public boolean hasNext() {
		return (curSegmentNum < segmentInfo.length);
	}

	/**
	 * Call only while hasNext() is true, because the index is not checked here. An abort while the
	 * session fetches the segment becomes an IOException. The index advances only after a
	 * successful fetch, so a failed call leaves the position on the same segment.
	 */
	public SplitFileSegmentInfo next() throws IOException {
		SegmentInfo curSegmentInfo = segmentInfo[curSegmentNum];
		int curVolumeNum = curSegmentInfo.getVolumeNum();
		try {
			segmentFile = restoreServer.getSegmentFile(curVolumeNum, filePath.getParent().getChild(curSegmentInfo.getSegmentFileName()), pauser);
		} catch (AbortedException e) {
			throw new IOException("Aborted while getting next segment file");
		}
		long curSegmentLength = curSegmentInfo.getSegmentLength();
		MultiVolumeSplitFileSegmentInfo returnInfo = new MultiVolumeSplitFileSegmentInfo(curVolumeNum, curSegmentLength, segmentFile);
		curSegmentNum ++;
		return returnInfo;
	}

	public void segmentFinished(SplitFileSegmentInfo finishedSegment) throws IOException {
	}

	/**
	 * Sums every segment length regardless of the current position; for example, segments of 100
	 * and 50 give 150.
	 */
	public long getLength() {
		long returnLength = 0;
		for (SegmentInfo curSegmentInfo:segmentInfo)
			returnLength += curSegmentInfo.getSegmentLength();
		return returnLength;
	}

}
