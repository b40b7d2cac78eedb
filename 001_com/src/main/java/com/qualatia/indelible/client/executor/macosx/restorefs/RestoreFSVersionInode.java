/*
 * Directory for one backup version date, listing one subdirectory per backup source. loadEntries
 * takes the sources from the volume's shared restore session and numbers each entry from the
 * volume's virtual inode counter. lookup reuses an inode the inode manager already holds under
 * that number; otherwise it opens a restore session set to versionDate, caches it in sessions by
 * name, and wraps the named child of that session's root in a RestoreFSSourceInode registered
 * under the entry's number.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.RemoteRestoreFileDescriptor;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.FUSEDirEntry;
import com.qualatia.luwak.inode.FUSEInode;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.InodeIOException;
import com.qualatia.luwak.inode.exceptions.NoEntryException;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

public class RestoreFSVersionInode extends RestoreFSBaseInode 
{
	Date versionDate;
	/**
	 * Restore sessions keyed by source directory name, so repeated lookups of the same name reuse
	 * one session.
	 */
	HashMap<String, RemoteRestoreSession> sessions;
	
	public RestoreFSVersionInode(RestoreFSVolume volume, long inodeNum,
			long generation, long parentInodeNum, Date versionDate) 
	{
		super(volume, inodeNum, generation, parentInodeNum);
		sessions = new HashMap<String, RemoteRestoreSession>();
		this.versionDate = versionDate;
	}

	@Override
	public FUSEInode<RestoreFSVolume> lookup(FUSEReqInfo reqInfo, String name)
			throws InodeException 
	{
		// Loading entries first gives each name its inode number before the lookup.
		if (dirEntries.size() == 0)
			loadEntries(reqInfo, 0);
		FUSEDirEntry lookupEntry = dirEntries.getDirEntry(name);
		if (lookupEntry == null)
			throw new NoEntryException();
		RestoreFSInode retrieveInode = volume.getInodeManager().retrieveInode(lookupEntry.getInodeNum());
		if (retrieveInode == null)
		{
			RemoteRestoreSession session = sessions.get(name);
			try
			{
				if (session == null)
				{
					session = volume.getServer().startRestoreSession();
					// The session is set to this directory's date before its root is read.
					session.setVersionTime(versionDate, 0);

					sessions.put(name, session);
				}
				// The root for a null source is taken and the looked-up name selected beneath it.
				RemoteRestoreFileDescriptor remoteRoot = session.getRootForSource(null);
				remoteRoot = remoteRoot.getChild(name);
				long inodeNum = lookupEntry.getInodeNum();
				FUSEAttr attr = RestoreFSSourceInode.attrForFile(remoteRoot.getMetaData());
				attr.setInode(inodeNum);
				retrieveInode = new RestoreFSSourceInode(volume, inodeNum, 0, getInodeNum(), remoteRoot);
				retrieveInode.setAttr(attr);
				((RestoreFSInodeManager)volume.getInodeManager()).addInode(retrieveInode);
			} catch (IOException e) 
			{
				// IOException and AbortedException both surface as InodeIOException.
				throw new InodeIOException();
			} catch (AbortedException e) 
			{
				throw new InodeIOException();
			}
		}
		return retrieveInode;
	}

	@Override
	protected void loadEntries(FUSEReqInfo reqInfo, int flags)
			throws InodeException 
	{
		if (dirEntries.size() == 0)
		{
			// Dot entries go in before the sources.
			createBasicDotEntries();
			BackupSrc[] sources;
			try
			{
				// If fetching sources fails, InodeIOException is thrown and the dot entries
				// already added stay.
				sources = volume.getSession().getSources();
			} catch (IOException e)
			{
				throw new InodeIOException();
			}
			for (BackupSrc curSource:sources)
			{
				// 4 is the directory entry type; the name is the source's folder in the destination
				dirEntries.addEntry(volume.getVirtualInodeNum(), 4, curSource.getBackupSrcRootPath().getName());
			}
		}
	}

}
