/*
 * Restores from a backup spread over several volumes, keeping an array of volume roots and an
 * index that selects the active one. Segment lookup and queue scheduling go back to the server,
 * cast to LocalMultiVolumeRestoreServer, with this session passed along so the server can use the
 * same roots. setVolumeRoots must be called before any lookup by number or any call to
 * getActiveRoot.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.operationqueue.MultiVolumeQueueController;
import com.qualatia.indelible.client.operationqueue.MultiVolumeQueueReader;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;

import java.io.IOException;

public class LocalMultiVolumeRestoreSession extends LocalRestoreSession
	implements MultiVolumeQueueController
{
	/**
	 * Indexed by volume number. A null slot makes getActiveRoot return null rather than a path.
	 */
	private ClientFile volumeRoots[];
	/**
	 * Index into volumeRoots. It is zero until set and must stay below the array length, or the
	 * lookups throw ArrayIndexOutOfBoundsException.
	 */
	private int activeRootNum;

	public LocalMultiVolumeRestoreSession(LocalMultiVolumeRestoreServer server,
			BackupDest restoreSource, LoggerGroup<RestoreLoggerPhases> loggerGroup) 
	{
		super(server, restoreSource, loggerGroup);
	}
	
	public ClientFile getVolumeRootForRootNum(int rootNum)
	{
		return volumeRoots[rootNum];
	}
	
	protected ClientFile[] getVolumeRoots() 
	{
		return volumeRoots;
	}

	protected void setVolumeRoots(ClientFile[] volumeRoots) 
	{
		this.volumeRoots = volumeRoots;
	}

    public ClientFile getSegmentFile(int volumeNum, FilePath path, PauserControlleeIF pauser) throws IOException, AbortedException
    {
        // The cast holds because the constructor only accepts a LocalMultiVolumeRestoreServer,
        // which it passes up as restoreServer.
        return ((LocalMultiVolumeRestoreServer)restoreServer).getSegmentFile(this, volumeNum, path, pauser);
    }

	@Override
	public int getNextQueueToRead(MultiVolumeQueueReader emptyReader, int emptyQueueNum, PauserControlleeIF pauser) throws IOException, AbortedException 
	{
		return ((LocalMultiVolumeRestoreServer)restoreServer).getNextQueueToRead(this, emptyReader, emptyQueueNum, pauser);
	}

	public int getActiveRootNum()
	{
		return activeRootNum;
	}

	public void setActiveRootNum(int activeRootNum) 
	{
		this.activeRootNum = activeRootNum;
	}

	protected ClientFile getActiveRoot() throws IOException
	{
		ClientFile returnRoot = null;
		// If the active volume has no root, the result is null. Otherwise the session's root path
		// is resolved under that volume root. For example, active root 1 with root path a/b gives
		// volumeRoots[1]/a/b.
		ClientFile curVolumeRoot = volumeRoots[activeRootNum];
		if (curVolumeRoot != null)
			returnRoot = curVolumeRoot.getChild(getRoot().getFilePath());
		return returnRoot;
	}
}
