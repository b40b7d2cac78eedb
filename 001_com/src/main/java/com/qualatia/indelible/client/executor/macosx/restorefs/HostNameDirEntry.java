/*
 * A directory entry that also carries the backup version date, so HostNameInode.lookup can build a
 * version inode from a listed name.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.luwak.FUSEDirEntry;

import java.util.Date;

class HostNameDirEntry extends FUSEDirEntry
{
	Date versionDate;
	public HostNameDirEntry(long inode, long offset, int type, String name, Date versionDate)
	{
		super(inode, offset, type, name);
		this.versionDate = versionDate;
	}
	public Date getVersionDate()
	{
		return versionDate;
	}
}
