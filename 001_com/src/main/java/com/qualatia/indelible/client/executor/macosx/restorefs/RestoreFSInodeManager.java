/*
 * Binds the generic inode manager to RestoreFSInode; the directory inodes cast the volume's
 * manager to this type to call addInode.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.inode.FUSEInodeManager;
import com.qualatia.luwak.inode.FUSEVolume;

public class RestoreFSInodeManager extends FUSEInodeManager<RestoreFSInode> 
{
    public RestoreFSInodeManager(FUSEVolume<RestoreFSInode, RestoreFSFileHandle, RestoreFSDirHandle, RestoreFSInodeManager, RestoreFSHandleManager> parent)
    {
        super(parent);
    }
}
