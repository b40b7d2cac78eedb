/*
 * Status message for progress through a file comparison: the file, the files scanned and found
 * different, and the bytes compared within the current file.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.StatusLogMessage;

import java.io.Serializable;

public class CompareProgress extends StatusLogMessage implements Serializable
{
	private static final long serialVersionUID = 6049880656789259788L;

	public CompareProgress(FilePath comparedFile, long filesScanned, long filesDifferent, long bytesComparedForThisFile, long compareLengthForThisFile)
    {
        // comparedFile must not be null, since toString() is called on it; only its string form is
        // kept in args[0].
        super(Internationalization.__("Comparing {0} byte {3} out of {4}, {2} files different out of {1} files scanned"), 
                comparedFile.toString(), new Long(filesScanned), new Long(filesDifferent),
                new Long(bytesComparedForThisFile), new Long(compareLengthForThisFile));
    }
    
    /**
     * Returns the compared file's path string from args[0].
     */
    public String   getDirectoryScanningPath()
    {
        return (String)args[0];
    }
    
    public long     getFilesScanned()
    {
        return ((Long)args[1]).longValue();
    }
    
    public long getFilesDifferent()
    {
        return ((Long)args[2]).longValue();
    }

    public long getBytesComparedForThisFile()
    {
        return ((Long)args[3]).longValue();
    }
    
    public long getCompareLengthForThisFile()
    {
        return ((Long)args[4]).longValue();
    }
}
