package com.qualatia.luwak.inode;

import com.qualatia.luwak.FUSEDirEntry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one readdir reply, at most maxSize bytes of struct fuse_dirent records.
 */
public class DirectoryEntryBuffer
{
	private final int maxSize;
	private int spaceUsed;
	private final List<FUSEDirEntry> entries = new ArrayList<FUSEDirEntry>();

	public DirectoryEntryBuffer(int maxSize)
	{
		this.maxSize = maxSize;
	}

	/**
	 * Returns false, adding nothing, when the entry does not fit in the space left.
	 */
	public boolean addDirEntry(FUSEDirEntry entry)
	{
		if (spaceUsed + entry.getLength() > maxSize)
			return false;
		entries.add(entry);
		spaceUsed += entry.getLength();
		return true;
	}

	public int getSpaceUsed()
	{
		return spaceUsed;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public List<FUSEDirEntry> getEntries()
	{
		return entries;
	}

	/**
	 * The records in the host's byte order, as the kernel reads them.
	 */
	public byte[] getBytes()
	{
		ByteBuffer buffer = ByteBuffer.allocate(spaceUsed).order(ByteOrder.nativeOrder());
		for (FUSEDirEntry entry : entries)
		{
			int start = buffer.position();
			byte[] name = entry.getNameBytes();
			buffer.putLong(entry.getInodeNum());
			buffer.putLong(entry.getOffset());
			buffer.putInt(name.length);
			buffer.putInt(entry.getType());
			buffer.put(name);
			buffer.position(start + entry.getLength());
		}
		return buffer.array();
	}
}
