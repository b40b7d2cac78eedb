package com.qualatia.luwak.inode;

/**
 * What create answers: the new inode and the file handle opened on it.
 */
public class CreateInfo<F, I>
{
	private final F fileHandle;
	private final I inode;

	public CreateInfo(F fileHandle, I inode)
	{
		this.fileHandle = fileHandle;
		this.inode = inode;
	}

	public F getFileHandle()
	{
		return fileHandle;
	}

	public I getInode()
	{
		return inode;
	}
}
