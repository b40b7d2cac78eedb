/*
 * Status message that reports progress while scanning a directory and removing files. It stores
 * the directory path and the scanned and removed counts as arguments, and the getters read them
 * back by position.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.FileLike;
import com.qualatia.util.logging.StatusLogMessage;

import java.io.Serializable;

public class ScanningForOldVersionProgress extends StatusLogMessage implements
        Serializable
{
    private static final long serialVersionUID = 4067120783021114639L;

	public ScanningForOldVersionProgress(FileLike scanningDirectory, long totalFilesScanned, long filesRemoved)
	{
		// The absolute path is stored as a String, not the FileLike itself, so
		// getDirectoryScanningPath casts to String.
		super(Internationalization.__("Scanned directory {0}, {1} files scanned, {2} files removed"), scanningDirectory.getAbsolutePath(), new Long(totalFilesScanned), new Long(filesRemoved));
	}

	public String getDirectoryScanningPath()
	{
		return (String)args[0];
	}
	
	public long getFilesScanned()
	{
		return ((Long)args[1]).longValue();
	}
	
	public long getFilesRemoved()
	{
		return ((Long)args[2]).longValue();
	}

}
