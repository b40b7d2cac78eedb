/*
 * One counter feeds both allocate methods, so file and directory handles never get the same number
 * from it; subclasses build the handle objects and this class keeps them under the number each
 * reports.
 */
package com.qualatia.luwak.util;

import java.util.HashMap;

/**
 * Hands out handle numbers for open files and directories and finds the handle for a number.
 */
public abstract class FUSEHandleManager<F extends FUSEFileHandle, D extends FUSEDirHandle>
{
	/**
	 * Starts at 1 and only grows; released numbers are not handed out again.
	 */
	private long nextHandleNum = 1;
	private final HashMap<Long, F> fileHandles = new HashMap<Long, F>();
	private final HashMap<Long, D> dirHandles = new HashMap<Long, D>();

	protected abstract F allocateFileHandle(long handleNum);
	protected abstract D allocateDirHandle(long handleNum);

	public synchronized F allocateFileHandle()
	{
		F handle = allocateFileHandle(nextHandleNum++);
		fileHandles.put(handle.getHandleNum(), handle);
		return handle;
	}

	public synchronized D allocateDirHandle()
	{
		D handle = allocateDirHandle(nextHandleNum++);
		dirHandles.put(handle.getHandleNum(), handle);
		return handle;
	}

	public synchronized F getFileHandle(long handleNum)
	{
		return fileHandles.get(handleNum);
	}

	public synchronized D getDirHandle(long handleNum)
	{
		return dirHandles.get(handleNum);
	}

	public synchronized F releaseFileHandle(long handleNum)
	{
		// Returns the removed handle, or null if the number was unknown or already released.
		return fileHandles.remove(handleNum);
	}

	public synchronized D releaseDirHandle(long handleNum)
	{
		return dirHandles.remove(handleNum);
	}
}
