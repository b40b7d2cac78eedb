/*
 * Version entry wrapping a snapshot description. Its date comes from the snapshot version's time,
 * read as milliseconds, and the snapshot stays available through its getter.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.indeliblefs.core.IndelibleSnapshotInfo;

import java.util.Date;

class IndelibleFSVersionInfo extends VersionInfo
{
    private static final long serialVersionUID = 3111989416903685540L;
    private IndelibleSnapshotInfo snapshotInfo;
    
    public IndelibleFSVersionInfo(IndelibleSnapshotInfo snapshotInfo, VersionStatus status)
    {
        super(new Date(snapshotInfo.getVersion().getVersionTime()), status);
        this.snapshotInfo = snapshotInfo;
    }
    
    public IndelibleSnapshotInfo getSnapshotInfo()
    {
        return snapshotInfo;
    }
}
