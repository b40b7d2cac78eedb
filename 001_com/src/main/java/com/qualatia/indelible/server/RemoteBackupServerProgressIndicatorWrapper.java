/*
 * Adapts the RMI interface to the local BackupServerProgressIndicatorIF, so a session can report
 * progress without handling remote errors. Each forwarding method calls the remote method of the
 * same name, passing its arguments in the same order. It turns a RemoteException into an error log
 * entry. oldVersionFileRemoved and the scanning and copying flags never reach the remote side, so
 * they keep working when that side cannot be reached.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.logging.exceptionmsgs.RemoteLogMessage;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * Lets a backup session in this process report to a progress indicator exported by another
 * process. A call that fails remotely is logged and the backup goes on; the getters then return 0.
 * The scanning and copying flags are kept here, and removals of old versions (which the remote
 * indicator has no call for) are only logged.
 */
public class RemoteBackupServerProgressIndicatorWrapper implements BackupServerProgressIndicatorIF
{
	/**
	 * Stub in this process for the indicator exported by the other process; every forwarded call
	 * goes through it.
	 */
	private RemoteBackupServerProgressIndicatorIF remote;
	private Logger logger = Logger.getLogger(RemoteBackupServerProgressIndicatorWrapper.class);
	/**
	 * volatile so a flag set on one thread is seen by readers on other threads without locking.
	 */
	private volatile boolean scanning, copying;

	public RemoteBackupServerProgressIndicatorWrapper(RemoteBackupServerProgressIndicatorIF remote)
	{
		this.remote = remote;
	}

	@Override
	public void setProgressFile(FilePath currentFile, long totalLength, FileBackupStatus fileBackupStatus, boolean includedInArchive, long bytesRead)
	{
		try
		{
			// Only RemoteException is caught; any unchecked exception thrown through the stub
			// still reaches the caller.
			remote.setProgressFile(currentFile, totalLength, fileBackupStatus, includedInArchive, bytesRead);
		} catch (RemoteException e)
		{
			// Each failed call logs its own error entry, so an unreachable remote side adds one
			// entry per progress call.
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void setTotalFilesToBeBackedup(int totalFilesToBeBackedup)
	{
		try
		{
			remote.setTotalFilesToBeBackedup(totalFilesToBeBackedup);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void setTotalBytesToBeBackedup(long totalBytesToBeBackedup)
	{
		try
		{
			remote.setTotalBytesToBeBackedup(totalBytesToBeBackedup);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateProgress(long bytesRead)
	{
		try
		{
			// A synchronous RMI call: the calling thread waits until the remote side returns or
			// the call fails.
			remote.updateProgress(bytesRead);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void fileRemoved(FileLike fileLike)
	{
		try
		{
			remote.fileRemoved(fileLike);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateOldVersionCleanupScanningProgress(FileLike currentFile, long filesScanned, long totalSize)
	{
		try
		{
			remote.updateOldVersionCleanupScanningProgress(currentFile, filesScanned, totalSize);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void fileCopied(FileLike file, int index, long millisecondsToCopy, long fileSize)
	{
		try
		{
			remote.fileCopied(file, index, millisecondsToCopy, fileSize);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public int getTotalFilesBackedUp()
	{
		try
		{
			return remote.getTotalFilesBackedUp();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		// Reached only after a failed remote call, where the 0 cannot be told apart from a real
		// count of zero.
		return 0;
	}

	@Override
	public int getTotalFilesRemoved()
	{
		try
		{
			return remote.getTotalFilesRemoved();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
		// Same fallback as getTotalFilesBackedUp: 0 after a logged RemoteException.
		return 0;
	}

	@Override
	public void fileSelected(ClientFile fileToChecksum, FileBackupStatus fileBackupStatus)
	{
		try
		{
			remote.fileSelected(fileToChecksum, fileBackupStatus);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void directoryFileChecked(FilePath directory, String fileName, int fileNumber, int totalNumberOfFilesInDirectory)
	{
		try
		{
			remote.directoryFileChecked(directory, fileName, fileNumber, totalNumberOfFilesInDirectory);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updatePreflightProgress(FileLike file, long fileNumber, long totalNumberOfFilesToScan, long sizeToScan)
	{
		try
		{
			remote.updatePreflightProgress(file, fileNumber, totalNumberOfFilesToScan, sizeToScan);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updatePreparingProgress(float percentComplete)
	{
		try
		{
			remote.updatePreparingProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateErasingProgress(float percentComplete)
	{
		try
		{
			remote.updateErasingProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateSessionOpenProgress(float percentComplete)
	{
		try
		{
			remote.updateSessionOpenProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateTrackOpenProgress(float percentComplete)
	{
		try
		{
			remote.updateTrackOpenProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateBurnProgress(float percentComplete)
	{
		try
		{
			remote.updateBurnProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateTrackCloseProgress(float percentComplete)
	{
		try
		{
			remote.updateTrackCloseProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateSessionCloseProgress(float percentComplete)
	{
		try
		{
			remote.updateSessionCloseProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void updateVerifyProgress(float percentComplete)
	{
		try
		{
			remote.updateVerifyProgress(percentComplete);
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void burnAborting()
	{
		try
		{
			remote.burnAborting();
		} catch (RemoteException e)
		{
			logger.error(new RemoteLogMessage(), e);
		}
	}

	@Override
	public void oldVersionFileRemoved(FileLike fileRemoved)
	{
		// The isDebugEnabled guard skips building the path string when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug("Removed old version " + fileRemoved.getAbsolutePath());
	}

	@Override
	public void setScanning(boolean scanning)
	{
		// Kept only in this process; the remote indicator is never told, so isScanning reflects
		// calls made here alone.
		this.scanning = scanning;
	}

	@Override
	public boolean isScanning()
	{
		return scanning;
	}

	@Override
	public void setCopying(boolean copying)
	{
		// Like scanning, this flag is local and is never forwarded.
		this.copying = copying;
	}

	@Override
	public boolean isCopying()
	{
		return copying;
	}
}
