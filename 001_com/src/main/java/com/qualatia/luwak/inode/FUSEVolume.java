package com.qualatia.luwak.inode;

import com.qualatia.luwak.FUSEStatFS;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.util.FUSEDirHandle;
import com.qualatia.luwak.util.FUSEFileHandle;
import com.qualatia.luwak.util.FUSEHandleManager;

/**
 * A mounted file system: its root inode, the manager of its live inodes, the manager of its open
 * handles and its statistics.
 */
public interface FUSEVolume<I extends FUSEInode<?>, F extends FUSEFileHandle, D extends FUSEDirHandle,
	IM extends FUSEInodeManager<I>, HM extends FUSEHandleManager<F, D>>
{
	public I getRoot();
	public IM getInodeManager();
	public HM getHandleManager();
	public FUSEStatFS getStatFS(FUSEReqInfo reqInfo) throws InodeException;
}
