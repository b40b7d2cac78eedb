/*
 * Feeds a split-file writer one segment at a time by asking LocalCDDVDBackupServer for each new
 * segment, numbered from 0, and reports each finished segment back to the server. It keeps the
 * info of every segment handed out so the list can be read back in order. Pause or abort, which
 * next cannot declare, is rethrown as the unchecked AbortedError.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.formats.splitfile.SplitFileDescriptor;
import com.qualatia.util.formats.splitfile.SplitFileSegmentInfo;
import com.qualatia.util.pauseabort.AbortedError;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;
import java.util.ArrayList;

public class LocalCDDVDSplitFileDescriptor implements SplitFileDescriptor 
{
	private boolean compress;
	private boolean encrypt;
	private FilePath sourceFilePath;
	private ClientFileMetaData sourceMD;
	private LocalCDDVDBackupServer backupServer;
	private LocalBackupSession session;
	private int segmentNum;
	private PauserControlleeIF pauser;
	/**
	 * Segments in the order next returned them.
	 */
	private ArrayList<SplitFileSegmentInfo> segmentInfo;
	
    public LocalCDDVDSplitFileDescriptor(FilePath sourceFilePath, ClientFileMetaData sourceMD,
    		boolean compress, boolean encrypt,
			LocalCDDVDBackupServer backupServer,
			LocalBackupSession session, PauserControlleeIF pauser)
	{
		this.sourceFilePath = sourceFilePath;
		this.sourceMD = sourceMD;
		this.compress = compress;
		this.encrypt = encrypt;
		this.backupServer = backupServer;
		this.session = session;
		this.pauser = pauser;
		segmentNum = 0;
		segmentInfo = new ArrayList<SplitFileSegmentInfo>();
	}

	public FilePath getFilePath() 
	{
		return null;
	}

	public ClientFileMetaData getMetaData() throws IOException 
	{
		return sourceMD;
	}

	public boolean hasNext() 
	{
		// Never signals an end; a new segment is produced for as long as next is called.
		return true;
	}

	public SplitFileSegmentInfo next() throws IOException 
	{
		try 
		{
			SplitFileSegmentInfo returnInfo = null;
			
			// If this throws, segmentNum is not advanced, so the next call asks again for the same
			// segment number.
			returnInfo = backupServer.advanceSegmentFile(session, sourceFilePath, segmentNum, compress, encrypt, pauser);
			segmentInfo.add(returnInfo);
			segmentNum ++;
			return returnInfo;
		} catch (AbortedException e) 
		{
			// next may only throw IOException, so a checked abort is wrapped in an unchecked error
			// to get out.
			throw new AbortedError(e);
		}
	}

	public void segmentFinished(SplitFileSegmentInfo finishedSegment) throws IOException 
	{
		// Only the segment's file goes back to the server, along with the source path that
		// identifies which split file it belongs to.
		backupServer.segmentFileSegmentFinished(session, sourceFilePath, finishedSegment.getSegmentFile());
	}

	public SplitFileSegmentInfo[] getSegmentInfo()
	{
		// Returns a new array in handout order; for example, after three next calls it holds
		// segments 0, 1 and 2.
		return segmentInfo.toArray(new SplitFileSegmentInfo[segmentInfo.size()]);
	}
}
