package com.qualatia.luwak.inode;

import com.qualatia.luwak.util.FUSEDirHandle;
import com.qualatia.luwak.util.FUSEFileHandle;
import com.qualatia.luwak.util.FUSEHandleManager;

/**
 * Volume that makes its inode and handle managers on first use through the subclass's allocate
 * methods. The adapter that serves it registers itself in adapter.
 */
public abstract class FUSEVolumeBase<I extends FUSEInode<?>, F extends FUSEFileHandle, D extends FUSEDirHandle,
	IM extends FUSEInodeManager<I>, HM extends FUSEHandleManager<F, D>> implements FUSEVolume<I, F, D, IM, HM>
{
	protected FUSEInodeAdapter<I, IM, F, D, HM> adapter;
	private IM inodeManager;
	private HM handleManager;

	public abstract IM allocateInodeManager();
	public abstract HM allocateHandleManager();

	public synchronized IM getInodeManager()
	{
		if (inodeManager == null)
			inodeManager = allocateInodeManager();
		return inodeManager;
	}

	public synchronized HM getHandleManager()
	{
		if (handleManager == null)
			handleManager = allocateHandleManager();
		return handleManager;
	}

	void setAdapter(FUSEInodeAdapter<I, IM, F, D, HM> adapter)
	{
		this.adapter = adapter;
	}
}
