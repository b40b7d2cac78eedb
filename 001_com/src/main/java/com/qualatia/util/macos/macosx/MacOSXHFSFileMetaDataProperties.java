/*
 * Property form of HFS file metadata. getMetaData rebuilds a new MacOSXHFSFileMetaData and fills
 * it through the superclass's fillInMetaData, which adds nothing HFS-specific.
 */
package com.qualatia.util.macos.macosx;

public class MacOSXHFSFileMetaDataProperties extends MacOSXFileMetaDataProperties
{
    private static final long serialVersionUID = -984803321374913200L;

    public MacOSXHFSFileMetaDataProperties(MacOSXHFSFileMetaData md)
    {
        super(md);
    }
    
    public MacOSXHFSFileMetaData getMetaData()
    {
    	MacOSXHFSFileMetaData returnMD = new MacOSXHFSFileMetaData();
    	fillInMetaData(returnMD);
    	return returnMD;
    }

    protected void fillInMetaData(MacOSXHFSFileMetaData returnMD)
    {
        super.fillInMetaData(returnMD);
    }
}
