package com.qualatia.luwak.inode;

import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.util.FUSEDirHandle;
import com.qualatia.luwak.util.FUSEFileHandle;

/**
 * A file or directory of a volume, known to the kernel by its inode number. The request methods
 * are the inode's side of the FUSE operations the adapter receives for it; names are entries of
 * this (directory) inode. A failure throws InodeException with the errno to answer.
 */
public abstract class FUSEInode<V extends FUSEVolume<?, ?, ?, ?, ?>>
{
	protected V volume;
	private final long inodeNum;
	private final long generation;
	private FUSEAttr attr;

	public FUSEInode(V volume, long inodeNum, long generation)
	{
		this.volume = volume;
		this.inodeNum = inodeNum;
		this.generation = generation;
	}

	public V getVolume()
	{
		return volume;
	}

	public long getInodeNum()
	{
		return inodeNum;
	}

	public long getGeneration()
	{
		return generation;
	}

	public FUSEAttr getAttr()
	{
		return attr;
	}

	public void setAttr(FUSEAttr attr)
	{
		this.attr = attr;
	}

	public abstract FUSEInode<V> lookup(FUSEReqInfo reqInfo, String name) throws InodeException;
	public abstract FUSEAttr getAttr(FUSEReqInfo reqInfo) throws InodeException;
	public abstract FUSEAttr setAttr(FUSEReqInfo reqInfo, SetAttrs newAttr) throws InodeException;
	public abstract FUSEFileHandle open(FUSEReqInfo reqInfo, int flags) throws InodeException;
	public abstract CreateInfo<? extends FUSEFileHandle, ? extends FUSEInode<V>> create(FUSEReqInfo reqInfo, String name, int flags, int mode)
		throws InodeException;
	public abstract FUSEInode<V> mkdir(FUSEReqInfo reqInfo, String name, int mode, int uMask) throws InodeException;
	public abstract FUSEDirHandle opendir(FUSEReqInfo reqInfo, int flags) throws InodeException;
	public abstract String readlink(FUSEReqInfo reqInfo) throws InodeException;
	public abstract void unlink(FUSEReqInfo reqInfo, String name) throws InodeException;
	public abstract void rmdir(FUSEReqInfo reqInfo, String name) throws InodeException;
	public abstract void link(FUSEReqInfo reqInfo, FUSEInode<?> oldInode, String name) throws InodeException;
	public abstract void symlink(FUSEReqInfo reqInfo, String sourcePath, String name) throws InodeException;
	public abstract void rename(FUSEReqInfo reqInfo, String oldName, FUSEInode<?> destInode, String newName) throws InodeException;
	/**
	 * The names of the extended attributes, or null for none.
	 */
	public abstract String[] listXAttr(FUSEReqInfo reqInfo) throws InodeException;
	/**
	 * Copies the value into buffer if it fits and returns its length either way.
	 */
	public abstract int getXAttr(FUSEReqInfo reqInfo, String xattrName, int offset, byte[] buffer) throws InodeException;
}
