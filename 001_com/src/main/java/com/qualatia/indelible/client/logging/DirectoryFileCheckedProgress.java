/*
 * Status message reporting which file of a directory is being checked and its position among that
 * directory's files.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.StatusLogMessage;

public class DirectoryFileCheckedProgress extends StatusLogMessage 
{
    private static final long serialVersionUID = 2324319819928622024L;

    public DirectoryFileCheckedProgress(String directory, String file, int fileNum, int totalNumFiles)
    {
        // Args order is directory, file, number, total, so the text names the file ({1}) before
        // the directory ({0}).
        super (Internationalization.__("Checking file {1} of directory {0}, file {2} out of {3}"), 
                directory, file, new Integer(fileNum), new Integer(totalNumFiles));
    }
    
    public String getDirectoryPath()
    {
        return (String)args[0];
    }
    
    public String getFileName()
    {
        return (String)args[1];
    }
    
    public int getFileNumber()
    {
        return ((Integer)args[2]).intValue();
    }
    
    public int getTotalNumberOfFiles()
    {
        return ((Integer)args[3]).intValue();
    }
    
}
