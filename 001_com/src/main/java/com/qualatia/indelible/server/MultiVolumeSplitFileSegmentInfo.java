/*
 * Split-file segment description that also records which volume of a multi-volume set holds the
 * segment. The volume number is given at construction and cannot change afterward.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.ClientFile;
import com.qualatia.util.formats.splitfile.SplitFileSegmentInfo;

public class MultiVolumeSplitFileSegmentInfo extends SplitFileSegmentInfo
{
    private int volumeNum;


    public MultiVolumeSplitFileSegmentInfo(int volumeNum, long segmentLength, ClientFile segmentFile)
    {
        super(segmentLength, segmentFile);
        this.volumeNum = volumeNum;
    }
    
    public int getVolumeNum()
    {
        return volumeNum;
    }
}
