/*
 * Each request first resolves its node id through getInode, which answers id 1 from the volume's
 * root and any other id from the inode manager, then calls the matching inode method. Any inode an
 * operation hands back goes through register, so the number the kernel receives finds it on later
 * requests. Read, write, readdir and the release calls go to the volume's handle manager by handle
 * number instead. Null answers become errors: ENOENT for a missing inode, EIO for missing
 * attributes or handles from an open, EBADF for an unknown handle number.
 */
package com.qualatia.luwak.inode;

import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.FUSEStatFS;
import com.qualatia.luwak.OSErrorCodes;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.NoEntryException;
import com.qualatia.luwak.util.FUSEDirHandle;
import com.qualatia.luwak.util.FUSEFileHandle;
import com.qualatia.luwak.util.FUSEHandleManager;

/**
 * Turns the requests of the FUSE channel, which name inodes by node id (1 is the root) and open
 * files and directories by handle number, into calls on the volume's inodes and handles, and gives
 * back their answers. A failure is an InodeException whose errno goes back to the kernel.
 */
public class FUSEInodeAdapter<I extends FUSEInode<?>, IM extends FUSEInodeManager<I>, F extends FUSEFileHandle,
	D extends FUSEDirHandle, HM extends FUSEHandleManager<F, D>>
{
	/**
	 * Node id of the root; the root is reached through the volume and is never stored into the
	 * inode manager.
	 */
	public static final long kRootNodeID = 1;
	private final FUSEVolumeBase<I, F, D, IM, HM> volume;

	public FUSEInodeAdapter(FUSEVolumeBase<I, F, D, IM, HM> volume)
	{
		this.volume = volume;
		// The volume keeps a reference back to this adapter; making a second adapter for the same
		// volume replaces the first in that field.
		volume.setAdapter(this);
	}

	public FUSEVolumeBase<I, F, D, IM, HM> getVolume()
	{
		return volume;
	}

	public F allocateFileHandle()
	{
		return volume.getHandleManager().allocateFileHandle();
	}

	public D allocateDirHandle()
	{
		return volume.getHandleManager().allocateDirHandle();
	}

	public I getInode(long nodeID) throws InodeException
	{
		// The root comes from the volume itself, so it answers even before anything is registered;
		// an unknown id yields null and so ENOENT.
		I inode = (nodeID == kRootNodeID) ? volume.getRoot() : volume.getInodeManager().retrieveInode(nodeID);
		if (inode == null)
			throw new NoEntryException();
		return inode;
	}

	/**
	 * The inode is kept in the inode manager, so the node id the kernel gets back finds it again.
	 */
	@SuppressWarnings("unchecked")
	private I register(FUSEInode<?> inode) throws InodeException
	{
		if (inode == null)
			throw new NoEntryException();
		IM inodeManager = volume.getInodeManager();
		// Stores the inode only when the manager does not already hold this very object under its
		// number; a different object with the same number replaces the stored one, and the root is
		// left out.
		if (inode.getInodeNum() != kRootNodeID && inodeManager.retrieveInode(inode.getInodeNum()) != inode)
			inodeManager.addInode((I)inode);
		return (I)inode;
	}

	public I lookup(FUSEReqInfo reqInfo, long parent, String name) throws InodeException
	{
		I parentInode = getInode(parent);
		// "." is answered with the parent itself, without asking the inode, and is not registered
		// again.
		if (name.equals("."))
			return parentInode;
		return register(parentInode.lookup(reqInfo, name));
	}

	public FUSEAttr getattr(FUSEReqInfo reqInfo, long nodeID) throws InodeException
	{
		FUSEAttr attr = getInode(nodeID).getAttr(reqInfo);
		if (attr == null)
			throw new InodeException(OSErrorCodes.EIO);
		return attr;
	}

	public FUSEAttr setattr(FUSEReqInfo reqInfo, long nodeID, SetAttrs newAttrs) throws InodeException
	{
		return getInode(nodeID).setAttr(reqInfo, newAttrs);
	}

	public String readlink(FUSEReqInfo reqInfo, long nodeID) throws InodeException
	{
		return getInode(nodeID).readlink(reqInfo);
	}

	public I mkdir(FUSEReqInfo reqInfo, long parent, String name, int mode, int uMask) throws InodeException
	{
		return register(getInode(parent).mkdir(reqInfo, name, mode, uMask));
	}

	public void unlink(FUSEReqInfo reqInfo, long parent, String name) throws InodeException
	{
		getInode(parent).unlink(reqInfo, name);
	}

	public void rmdir(FUSEReqInfo reqInfo, long parent, String name) throws InodeException
	{
		getInode(parent).rmdir(reqInfo, name);
	}

	public I symlink(FUSEReqInfo reqInfo, long parent, String name, String target) throws InodeException
	{
		I parentInode = getInode(parent);
		parentInode.symlink(reqInfo, target, name);
		// symlink reports nothing back, so the new entry is fetched by a lookup of its name; if
		// that finds nothing, register throws ENOENT after the symlink call has already run.
		return register(parentInode.lookup(reqInfo, name));
	}

	public void rename(FUSEReqInfo reqInfo, long parent, String oldName, long newParent, String newName) throws InodeException
	{
		// Both parents are resolved before rename is called, so an unknown id on either side fails
		// with ENOENT and no rename is attempted.
		getInode(parent).rename(reqInfo, oldName, getInode(newParent), newName);
	}

	public I link(FUSEReqInfo reqInfo, long oldNodeID, long newParent, String newName) throws InodeException
	{
		I parentInode = getInode(newParent);
		parentInode.link(reqInfo, getInode(oldNodeID), newName);
		return register(parentInode.lookup(reqInfo, newName));
	}

	public CreateInfo<? extends FUSEFileHandle, I> create(FUSEReqInfo reqInfo, long parent, String name, int flags, int mode)
		throws InodeException
	{
		CreateInfo<? extends FUSEFileHandle, ? extends FUSEInode<?>> created = getInode(parent).create(reqInfo, name, flags, mode);
		// The inode is registered and the CreateInfo rebuilt around it so its type is I; the file
		// handle is passed on unchanged.
		return new CreateInfo<FUSEFileHandle, I>(created.getFileHandle(), register(created.getInode()));
	}

	/**
	 * Returns the handle number the kernel passes to read and release.
	 */
	public long open(FUSEReqInfo reqInfo, long nodeID, int flags) throws InodeException
	{
		FUSEFileHandle handle = getInode(nodeID).open(reqInfo, flags);
		if (handle == null)
			throw new InodeException(OSErrorCodes.EIO);
		return handle.getHandleNum();
	}

	/**
	 * Read and write find their handle by number alone; a number never handed out or already
	 * released gives EBADF.
	 */
	private F fileHandle(long handleNum) throws InodeException
	{
		F handle = volume.getHandleManager().getFileHandle(handleNum);
		if (handle == null)
			throw new InodeException(OSErrorCodes.EBADF);
		return handle;
	}

	public byte[] read(FUSEReqInfo reqInfo, long nodeID, long handleNum, long offset, int size) throws InodeException
	{
		return fileHandle(handleNum).read(reqInfo, offset, size);
	}

	public int write(FUSEReqInfo reqInfo, long nodeID, long handleNum, long offset, byte[] data) throws InodeException
	{
		return fileHandle(handleNum).write(reqInfo, offset, data);
	}

	public void release(FUSEReqInfo reqInfo, long nodeID, long handleNum) throws InodeException
	{
		// The handle is taken out of the manager before release runs, so a repeated release of the
		// same number finds nothing and does nothing.
		F handle = volume.getHandleManager().releaseFileHandle(handleNum);
		if (handle != null)
			handle.release();
	}

	public long opendir(FUSEReqInfo reqInfo, long nodeID, int flags) throws InodeException
	{
		FUSEDirHandle handle = getInode(nodeID).opendir(reqInfo, flags);
		if (handle == null)
			throw new InodeException(OSErrorCodes.EIO);
		return handle.getHandleNum();
	}

	public DirectoryEntryBuffer readdir(FUSEReqInfo reqInfo, long nodeID, long handleNum, long offset, int size,
		int readFlags, int flags) throws InodeException
	{
		D handle = volume.getHandleManager().getDirHandle(handleNum);
		if (handle == null)
			throw new InodeException(OSErrorCodes.EBADF);
		return handle.readdir(reqInfo, offset, size, readFlags, flags);
	}

	public void releasedir(FUSEReqInfo reqInfo, long nodeID, long handleNum)
	{
		// Only drops the handle from the manager; an unknown number is ignored.
		volume.getHandleManager().releaseDirHandle(handleNum);
	}

	public FUSEStatFS statfs(FUSEReqInfo reqInfo, long nodeID) throws InodeException
	{
		return volume.getStatFS(reqInfo);
	}

	/**
	 * The names, each followed by a NUL, as listxattr answers them.
	 */
	public byte[] listxattr(FUSEReqInfo reqInfo, long nodeID) throws InodeException
	{
		String[] names = getInode(nodeID).listXAttr(reqInfo);
		// Example: names {"a", "bc"} give the 5 bytes a, NUL, b, c, NUL; null or no names give an
		// empty array. Encoding as UTF-8 means the length counts bytes, not characters.
		StringBuilder list = new StringBuilder();
		if (names != null)
			for (String name : names)
				list.append(name).append('\0');
		return list.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Copies the value into buffer if it fits and returns its length either way.
	 */
	public int getxattr(FUSEReqInfo reqInfo, long nodeID, String name, int position, byte[] buffer) throws InodeException
	{
		return getInode(nodeID).getXAttr(reqInfo, name, position, buffer);
	}
}
