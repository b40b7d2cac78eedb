/*
 * Gives the virtual read-only directories their shared behaviour: a per-inode listing, the parent
 * inode number, and opendir. opendir has the subclass fill the listing through loadEntries, then
 * hands a directory handle a copy of it. Files cannot be opened and links cannot be read, and
 * calls that would change the tree or attributes fail with a read-only filesystem error.
 * Subclasses store their attributes through the inherited single-argument setter in their
 * constructors, and getAttr returns that stored value.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.OSErrorCodes;
import com.qualatia.luwak.inode.CreateInfo;
import com.qualatia.luwak.inode.FUSEInode;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.SetAttrs;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.PermissionException;
import com.qualatia.luwak.util.FUSEDirHandle;
import com.qualatia.luwak.util.FUSEFileHandle;

public abstract class RestoreFSBaseInode extends RestoreFSInode
{
	private long parentInodeNum;
	/**
	 * Filled by the subclass's loadEntries; subclasses treat a size of zero as not yet built.
	 */
	protected DirEntries dirEntries;
	
	public RestoreFSBaseInode(RestoreFSVolume volume, long inodeNum, long generation,
			long parentInodeNum) 
	{
		super(volume, inodeNum, generation);
		dirEntries = new DirEntries();
		this.parentInodeNum = parentInodeNum;
		
	}

	@Override
	public FUSEFileHandle open(FUSEReqInfo reqInfo, int flags)
			throws InodeException 
	{
		// Sorry, no files in here
		throw new PermissionException();
	}

	@Override
	public CreateInfo<RestoreFSFileHandle, RestoreFSInode> create(
			FUSEReqInfo reqInfo, String name, int flags, int mode)
			throws InodeException 
	{
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}

	@Override
	public FUSEInode<RestoreFSVolume> mkdir(FUSEReqInfo reqInfo, String name,
			int mode, int uMask) throws InodeException 
	{
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}

	@Override
	public FUSEAttr setAttr(FUSEReqInfo reqInfo, SetAttrs newAttr)
			throws InodeException 
	{
		// Refuses attribute changes from clients; the constructors' single-argument setAttr is a
		// separate call and is unaffected.
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}

	public long getParentInodeNum()
	{
		return parentInodeNum;
	}

	public void setParentInodeNum(long parentInodeNum)
	{
		// Only the stored number changes; a ".." entry already in the listing keeps the old
		// number.
		this.parentInodeNum = parentInodeNum;
	}

	@Override
	public FUSEAttr getAttr(FUSEReqInfo reqInfo) throws InodeException
	{
		return getAttr();
	}

	@Override
	public FUSEDirHandle opendir(FUSEReqInfo reqInfo, int flags)
			throws InodeException 
	{
		// Must run before the copy below, otherwise the first open would hand the handle an empty
		// listing.
		loadEntries(reqInfo, flags);
		RestoreFSDirHandle returnHandle = volume.getAdapter().allocateDirHandle();
		// The handle keeps the snapshot from DirEntries.getDirEntries, so later changes to this
		// listing do not reach handles already open.
		returnHandle.setDirEntries(dirEntries);
		return returnHandle;
	}

	
	abstract protected void loadEntries(FUSEReqInfo reqInfo, int flags) throws InodeException;

	
	public void createBasicDotEntries()
	{
		// Subclasses call this first, so "." and ".." take the first two positions and a readdir
		// from offset 0 returns them first.
		dirEntries.addEntry(getInodeNum(), 4 /* directory */, ".");
		dirEntries.addEntry(getParentInodeNum(), 4 /* directory */, "..");
	}

	
	@Override
	public String[] listXAttr(FUSEReqInfo reqInfo) throws InodeException 
	{
		// Defaults of no attribute names and zero length; the subclasses here override both.
		return null;
	}

	@Override
	public int getXAttr(FUSEReqInfo reqInfo, String xattrName, int offset,
			byte[] buffer) throws InodeException 
	{
		return 0;
	}

	@Override
	public void unlink(FUSEReqInfo reqInfo, String name) throws InodeException 
	{
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}
	@Override
	public void rmdir(FUSEReqInfo reqInfo, String name) throws InodeException 
	{
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}

	@Override
	public void link(FUSEReqInfo reqInfo, FUSEInode<?> oldInode, String name) throws InodeException 
	{
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}

	@Override
	public void symlink(FUSEReqInfo reqInfo, String sourcePath, String name)
			throws InodeException 
	{
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}

	@Override
	public String readlink(FUSEReqInfo reqInfo) throws InodeException 
	{
		throw new PermissionException();
	}

	@Override
	public void rename(FUSEReqInfo reqInfo, String oldName,
			FUSEInode<?> destInode, String newName) throws InodeException 
	{
		throw InodeException.exceptionForErrorNum(OSErrorCodes.EROFS);
	}
}
