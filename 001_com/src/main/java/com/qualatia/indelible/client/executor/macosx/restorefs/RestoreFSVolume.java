/*
 * FUSE volume for the restore view: the constructor starts one restore session on the given server
 * and registers a RestoreFSRootInode with the inode manager. Inodes reach the server, the shared
 * session and the adapter through its getters, and getVirtualInodeNum hands out the inode numbers
 * used for directory entries.
 */
package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.indelible.server.RemoteRestoreServer;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.luwak.FUSEStatFS;
import com.qualatia.luwak.inode.FUSEInodeAdapter;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.FUSEVolumeBase;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.rmi.RemoteException;

public class RestoreFSVolume extends FUSEVolumeBase<RestoreFSInode, RestoreFSFileHandle, 
	RestoreFSDirHandle, RestoreFSInodeManager, RestoreFSHandleManager>
{
	private RemoteRestoreServer server;
	private RemoteRestoreSession session;
	
	RestoreFSBaseInode root;
	/**
	 * Counter for entry inode numbers; it starts at this fixed value, and each getVirtualInodeNum
	 * call returns the current value and then adds one.
	 */
	private long virtualInodeNum = 72057596453847041L;

	public RestoreFSVolume(RemoteRestoreServer server) throws RemoteException, IOException, AbortedException
	{
		this.server = server;
		// The session is started before the root inode is built and stays open so version
		// directories can list sources from it.
		this.session = server.startRestoreSession();
		root = new RestoreFSRootInode(this);
		((RestoreFSInodeManager)getInodeManager()).addInode(root);
	}
	
	public RestoreFSInode getRoot() 
	{
		return root;
	}

	public RestoreFSInode retrieveInode(long inodeNum) 
	{
		return null;
	}

	@Override
	public RestoreFSHandleManager allocateHandleManager() 
	{
		return new RestoreFSHandleManager();
	}

	@Override
	public RestoreFSInodeManager allocateInodeManager() 
	{
		RestoreFSInodeManager returnManager = new RestoreFSInodeManager(this);
		return returnManager;
	}

	public FUSEInodeAdapter<RestoreFSInode, RestoreFSInodeManager, RestoreFSFileHandle, RestoreFSDirHandle, RestoreFSHandleManager> getAdapter()
	{
		return adapter;
	}
	
	public FUSEStatFS getStatFS(FUSEReqInfo reqInfo) throws InodeException 
	{
		FUSEStatFS returnStatFS = new FUSEStatFS();
		returnStatFS.setBAvail(1024*1024);	// Make up some values
		returnStatFS.setBFree(1024*1024);
		returnStatFS.setBlocks(1024*1024*2);
		// Block size 512 with 2097152 blocks reports 1 GiB in total, with 1048576 free blocks, or
		// 512 MiB.
		returnStatFS.setBSize(512);
		returnStatFS.setFFree(1024*1024);
		returnStatFS.setFiles(1);
		returnStatFS.setFRSize(1);
		returnStatFS.setNameLen(256);
		return returnStatFS;
	}

	public RemoteRestoreServer getServer()
	{
		return server;
	}
	
	public RemoteRestoreSession getSession()
	{
		return session;
	}

	public long getVirtualInodeNum()
	{
		// Post-increment, so the first call returns 72057596453847041 and the next returns
		// 72057596453847042.
		return virtualInodeNum++;
	}
}
