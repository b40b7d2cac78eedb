/*
 * Status message that reports directory scanning during preflight, storing the directory path and
 * three counts as message arguments that the getters cast back by position.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.FileLike;
import com.qualatia.util.logging.StatusLogMessage;

import java.io.Serializable;

public class PreflightProgress extends StatusLogMessage implements Serializable 
{
    private static final long serialVersionUID = 6049880656789259788L;
	
	public PreflightProgress(FileLike directoryScanning, long filesScanned, long filesSelected, long bytesSelected)
	{
		// Argument order is path, files scanned, files selected and bytes selected, so the text
		// refers to them as {0}, {1}, {2} and {3} even though it shows the selection before the
		// scanned count.
		super(Internationalization.__("Scanning directory {0}, {2} files selected ({3} bytes) out of {1} files scanned"), directoryScanning.getAbsolutePath(), new Long(filesScanned), new Long(filesSelected), new Long(bytesSelected));
	}

	public long getBytesSelected()
	{
		return ((Long)args[3]).longValue();
	}
	
	public String getDirectoryScanningPath()
	{
		return (String)args[0];
	}
	
	public long getFilesScanned()
	{
		return ((Long)args[1]).longValue();
	}
	
	public long getFilesSelected()
	{
		return ((Long)args[2]).longValue();
	}
}
