package com.qualatia.util.macos.macosx.cddvd;

import com.qualatia.util.BitTwiddle;
import com.qualatia.util.discburning.BurnVolume;

import java.io.IOException;

public abstract class MacOSXCDDVDBaseVolume implements BurnVolume
{
	protected int volumeNum;
	protected MacOSXCDDVDWriter writer;
	protected boolean closed = false;
	
	public int getVolumeNum()
	{
		return volumeNum;
	}

	public void close() throws IOException
	{
		closed = true;
		writer.discardRecordableVolume(this);
	}

	/**
	 * A volume dropped without close is still discarded from the writer when finalized; the flag
	 * skips this after an explicit close.
	 */
	protected void finalize() throws Throwable
	{
	    if (!closed)
	        close();
	}

	public String getVolumeNumStr()
	{
		return BitTwiddle.toHexString(volumeNum, 8);
	}
}
