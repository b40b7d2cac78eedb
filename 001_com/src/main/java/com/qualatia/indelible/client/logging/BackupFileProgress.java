/*
 * Per-file copy progress status message carrying the file name, its length and the bytes copied,
 * plus optional run-wide file and byte totals and a queue position, all in a positional args array
 * read by the getters.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.StatusLogMessage;

import java.io.Serializable;

public class BackupFileProgress extends StatusLogMessage implements Serializable
{
	private static final long serialVersionUID = -6333288270341719255L;

	public BackupFileProgress(String inFileName, long inLength, long inBytesCopied)
    {
        // In MessageFormat choice syntax the tail after {1} is empty when {3} (total files) is 0
        // and lists the run totals when it is above 0; this constructor zeroes the totals, so
        // ("a", 100, 40) reads "a 40 bytes copied out of 100".
        super(Internationalization.__("{0} {2} bytes copied out of {1}{3, choice, 0#|0<, {4} out of {3} files to be copied, {6} out of {5} bytes to be copied}"), inFileName, 
                new Long(inLength), new Long(inBytesCopied), 
                new Integer(0), new Integer(0), new Long(0), new Long(0), new Long(0));
        // Checked only after super() has stored the arguments, so a null name fails here with
        // IllegalArgumentException.
        if (inFileName == null)
            throw new IllegalArgumentException("Can't have a null file name");
    }

	public BackupFileProgress(String inFileName, long inLength, long inBytesCopied, int inTotalFiles, int inFileNumOutOfTotal, long inTotalBytes, long inTotalBytesCopied,
			long queuePosition) {
		super(Internationalization.__("{0} {2} bytes copied out of {1}{3, choice, 0#|0<, {4} out of {3} files to be copied, {6} out of {5} bytes to be copied}"), inFileName, 
                new Long(inLength), new Long(inBytesCopied), 
                new Integer(inTotalFiles), new Integer(inFileNumOutOfTotal), new Long(inTotalBytes), new Long(inTotalBytesCopied), new Long(queuePosition));
		
        if (inFileName == null)
            throw new IllegalArgumentException("Can't have a null file name");
	}
	
    public String getFileName()
    {
        return (String)args[0];
    }

    public FilePath getFilePath()
    {
    	return FilePath.getFilePath(getFileName());
    }
    
    public long getLength()
    {
        return ((Long)args[1]).longValue();
    }
    
    public long getBytesCopied()
    {
        return ((Long)args[2]).longValue();
    }
	
    public int getTotalFiles()
    {
        return ((Integer)args[3]).intValue();
    }
    
    public int getFileNumOutOfTotal()
    {
        return ((Integer)args[4]).intValue();
    }
    
    public long getTotalBytes()
    {
        return ((Long)args[5]).longValue();
    }
    
    public long getTotalBytesCopied()
    {
        return ((Long)args[6]).longValue();
    }

	/**
	 * Slot 7 is stored but not placed in the text.
	 */
	public long getQueuePosition() {
		return ((Long)args[7]).longValue();
	}
}
