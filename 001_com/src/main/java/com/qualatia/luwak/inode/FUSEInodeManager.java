package com.qualatia.luwak.inode;

import java.util.HashMap;

/**
 * The live inodes of a volume by inode number. An inode is added when lookup first hands it out
 * and found again for every later request on its number.
 */
public class FUSEInodeManager<I extends FUSEInode<?>>
{
	private final FUSEVolume<I, ?, ?, ?, ?> volume;
	private final HashMap<Long, I> inodes = new HashMap<Long, I>();

	public FUSEInodeManager(FUSEVolume<I, ?, ?, ?, ?> volume)
	{
		this.volume = volume;
	}

	public FUSEVolume<I, ?, ?, ?, ?> getVolume()
	{
		return volume;
	}

	public synchronized void addInode(I inode)
	{
		inodes.put(inode.getInodeNum(), inode);
	}

	/**
	 * Returns null if no inode of that number is live.
	 */
	public synchronized I retrieveInode(long inodeNum)
	{
		return inodes.get(inodeNum);
	}

	public synchronized I removeInode(long inodeNum)
	{
		return inodes.remove(inodeNum);
	}
}
