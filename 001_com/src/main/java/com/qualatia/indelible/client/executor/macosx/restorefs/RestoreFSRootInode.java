/*
 * Root directory of the restore file system, holding the two dot entries and one Backups.backupdb
 * directory. The BackupDBInode behind that entry is created lazily and registered with the
 * volume's inode manager the first time either lookup or loadEntries needs it.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.inode.FUSEInode;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.NoEntryException;
import com.qualatia.util.unix.UnixDate;

import java.util.Date;

public class RestoreFSRootInode extends RestoreFSBaseInode 
{
	private static final String kBackupsDBName = "Backups.backupdb";
	BackupDBInode backupDBInode;
	
	public RestoreFSRootInode(RestoreFSVolume volume) 
	{
		// Inode number 1, generation 0 and parent 1, so the root is its own parent.
		super(volume, 1, 0, 1);
		FUSEAttr attr = new FUSEAttr();
		attr.setUID(0);
		attr.setGID(0);
		attr.setMode(0040000 | 0755);	// directory, rwxr-xr-x
		UnixDate now = new UnixDate(new Date());
		attr.setATime(now);
		attr.setCTime(now);
		attr.setMTime(now);
		attr.setNLink(3);
		attr.setBlocks(1);
		attr.setSize(512);
		attr.setInode(getInodeNum());
		setAttr(attr);
	}
	
	@Override
	public FUSEInode<RestoreFSVolume> lookup(FUSEReqInfo reqInfo, String name)
			throws InodeException 
	{
		// Any other name throws NoEntryException.
		if (name.equals(kBackupsDBName))
		{
			// lookup and loadEntries share this null check, so whichever runs first creates and
			// registers the single BackupDBInode.
			if (backupDBInode == null)
			{
				backupDBInode = new BackupDBInode(volume, getInodeNum());
				((RestoreFSInodeManager)volume.getInodeManager()).addInode(backupDBInode);
			}
			return backupDBInode;
		}
		throw new NoEntryException();
	}

	@Override
	public void loadEntries(FUSEReqInfo reqInfo, int flags) throws InodeException 
	{
		// The entry list is built once; later calls keep it as it is.
		if (dirEntries.size() == 0)
		{
			// 4 is the directory entry type
			dirEntries.addEntry(getInodeNum(), 4, ".");
			dirEntries.addEntry(getInodeNum(), 4, "..");
			if (backupDBInode == null)
			{
				backupDBInode = new BackupDBInode(volume, getInodeNum());
				((RestoreFSInodeManager)volume.getInodeManager()).addInode(backupDBInode);
			}
			dirEntries.addEntry(backupDBInode.getInodeNum(), 4, kBackupsDBName);
		}
		
	}

}
