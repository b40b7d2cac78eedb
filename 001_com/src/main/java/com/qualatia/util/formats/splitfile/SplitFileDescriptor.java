package com.qualatia.util.formats.splitfile;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;

/**
 * Walks the segments of a split file in order. Each segment returned by next() is handed back to
 * segmentFinished() once it has been written or read.
 */
public interface SplitFileDescriptor
{
	public FilePath getFilePath();

	public ClientFileMetaData getMetaData() throws IOException;

	public boolean hasNext();

	public SplitFileSegmentInfo next() throws IOException;

	public void segmentFinished(SplitFileSegmentInfo finishedSegment) throws IOException;
}
