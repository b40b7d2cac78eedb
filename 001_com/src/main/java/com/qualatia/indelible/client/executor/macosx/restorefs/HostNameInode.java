/*
 * Lists backup versions as subdirectories. The first listing asks the server for the root dates of
 * each backup source in the session and drops duplicates. It adds one entry per date, named by its
 * timestamp and given a newly reserved inode number. lookup builds the listing if needed, then
 * returns the inode the manager already holds for that number, or else creates and registers a
 * RestoreFSVersionInode dated to the entry. Two extended attributes report the local Ethernet ID
 * and host UUID as NUL-terminated strings, and modifications fail as read-only.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.FUSEDirEntry;
import com.qualatia.luwak.OSErrorCodes;
import com.qualatia.luwak.inode.FUSEInode;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.InodeIOException;
import com.qualatia.luwak.inode.exceptions.NoAttributeException;
import com.qualatia.luwak.inode.exceptions.NoEntryException;
import com.qualatia.util.EthernetID;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.macos.macosx.MacOSXSystemInfo;
import com.qualatia.util.unix.UnixDate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HostNameInode extends RestoreFSBaseInode 
{
	public HostNameInode(RestoreFSVolume volume, long inodeNum,
			long parentInodeNum) 
	{
		super(volume, inodeNum, 0, parentInodeNum);
		FUSEAttr attr = new FUSEAttr();
		attr.setUID(0);
		attr.setGID(0);
		attr.setMode(040000 | 0755);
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
		// Lookup can arrive before any opendir, so the listing is built here as well; the inode
		// numbers reserved in it are the ones version inodes later take.
		if (dirEntries.size() == 0)
			loadEntries(reqInfo, 0);
		FUSEDirEntry lookupEntry = dirEntries.getDirEntry(name);
		if (lookupEntry == null)
			throw new NoEntryException();
		
		RestoreFSInode retrieveInode = volume.getInodeManager().retrieveInode(lookupEntry.getInodeNum());
		// A version inode is built only when the manager holds none for that number; for "Latest",
		// or for a plain FUSEDirEntry such as "." or "..", nothing is built and the manager's
		// result, possibly null, is returned.
		if (retrieveInode == null && !name.equals("Latest"))
		{
			if(lookupEntry instanceof HostNameDirEntry)
			{
				Date versionDate = ((HostNameDirEntry)lookupEntry).getVersionDate();
				if (versionDate == null)
					throw new NoEntryException();
				// Uses generation 1 with this inode as parent. Registering it before returning
				// lets later requests by inode number find it through the manager.
				retrieveInode = new RestoreFSVersionInode(volume, lookupEntry.getInodeNum(), 1, getInodeNum(), versionDate);
				((RestoreFSInodeManager)volume.getInodeManager()).addInode(retrieveInode);
				FUSEAttr attr = new FUSEAttr();
				attr.setUID(0);
				attr.setGID(0);
				attr.setMode(040000 | 0755);
				UnixDate now = new UnixDate(new Date());
				attr.setATime(now);
				// Creation and modification times show the backup date, while access time is the
				// moment of this lookup.
				attr.setCTime(new UnixDate(versionDate));
				attr.setMTime(new UnixDate(versionDate));
				attr.setNLink(3);
				attr.setBlocks(1);
				attr.setSize(512);
				attr.setInode(retrieveInode.getInodeNum());
				retrieveInode.setAttr(attr);
			}
		}
		return retrieveInode;
	}

	@Override
	protected void loadEntries(FUSEReqInfo reqInfo, int objectMode)
			throws InodeException 
	{
		if (dirEntries.size() == 0) // Only build the list once
		{
			createBasicDotEntries();
			
			try 
			{
				BackupSrc sources[] = volume.getSession().getSources();
				ArrayList<Date> versions = new ArrayList<Date>();
				for (BackupSrc curSource:sources)
				{
					// A source whose dates come back null adds nothing.
					Date rootDates[] = volume.getServer().getRootDates(curSource);
					if (rootDates != null)
					{
						for (Date curDate:rootDates)
						{
							// Date equality compares millisecond values, so a date shared by
							// several sources yields one entry, and list order follows first
							// appearance across sources.
							if (!versions.contains(curDate))
								versions.add(curDate);
						}
					}
				}
				// Zero-padded fields with a 24-hour clock, so the names contain no colons or
				// spaces.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
				for (Date curDate:versions)
				{
					dirEntries.addEntry(new HostNameDirEntry(volume.getVirtualInodeNum(), 0, 4 /* directory */, dateFormatter.format(curDate), curDate));
				}
			} catch (IOException e) 
			{
				// The dot entries were already added, so the listing's size is no longer zero and
				// later calls do not retry the server.
				throw new InodeIOException();
			} 
		}
	}

	
	private static final String kHostUUIDXAttrName = "com.apple.backupd.HostUUID";
	private static final String kBackupMachineAddresXAttrName = "com.apple.backupd.BackupMachineAddress";

	@Override
	public String[] listXAttr(FUSEReqInfo reqInfo) throws InodeException 
	{
		return new String[]{kBackupMachineAddresXAttrName, kHostUUIDXAttrName};
	}

	@Override
	public int getXAttr(FUSEReqInfo reqInfo, String xattrName, int offset,
			byte[] buffer) throws InodeException 
	{
		// Stays null for any name other than the two matched below, which leads to
		// NoAttributeException.
		String returnString = null;
		if (xattrName.equals(kBackupMachineAddresXAttrName))
		{
			EthernetID ethernetID = SystemInfo.getSystemInfo().getEthernetID();	
			returnString = ethernetID.toString();
		}
		if (xattrName.equals(kHostUUIDXAttrName))
		{
			returnString= ((MacOSXSystemInfo)SystemInfo.getSystemInfo()).getHostUUID();
		}
		if (returnString == null)
			throw new NoAttributeException();
		byte[] byteBuf = returnString.getBytes(utf8);
		// One extra byte for the trailing NUL; for example, a 17-byte string returns 18 and is
		// copied only into a buffer of at least 18 bytes, otherwise just the length is reported.
		int returnLen = byteBuf.length+1;
		if (returnLen <= buffer.length)
		{
			System.arraycopy(byteBuf, 0, buffer, 0, returnLen-1);
			buffer[returnLen - 1] = 0;
		}
		return returnLen;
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
}
