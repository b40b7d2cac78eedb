/*
 * Declares the progress callbacks a backup session sends across a process boundary. They cover
 * counts and sizes of files selected, copied and removed, progress within the current file, and
 * preflight and old-version cleanup scans. They also carry float progress values for each disc
 * stage: preparing, erasing, opening and closing sessions and tracks, burning and verifying. Every
 * method declares RemoteException, and each call is a synchronous RMI round trip. FilePath,
 * FileLike, ClientFile and FileBackupStatus arguments must be marshalled by RMI to reach the other
 * process.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Backup progress callbacks exported over RMI by the process that started a remote backup session;
 * the session's process reaches them through RemoteBackupServerProgressIndicatorWrapper.
 */
public interface RemoteBackupServerProgressIndicatorIF extends Remote
{
	public void burnAborting() throws RemoteException;
	public void dataCopyFinished() throws RemoteException;
	public void directoryFileChecked(FilePath data, String inProgressFileName, int totalFiles, int directoryNum) throws RemoteException;
	public void fileCopied(FileLike fileCopied, int totalFilesBackedUp, long totalBytesBackedUp, long bytesToBackup) throws RemoteException;
	public void fileRemoved(FileLike removedFile) throws RemoteException;
	public void fileSelected(ClientFile fileSelected, FileBackupStatus backupStatus) throws RemoteException;
	/**
	 * The byte getters and setters let the session process read and replace counters held by the
	 * process that exports the indicator.
	 */
	public long getBytesCopied() throws RemoteException;
	public long getBytesToCopy() throws RemoteException;
	public int getTotalFilesBackedUp() throws RemoteException;
	public int getTotalFilesRemoved() throws RemoteException;
	public void setBytesCopied(long tempBytesCopied) throws RemoteException;
	public void setBytesToCopy(long tempBytesToCopy) throws RemoteException;
	public void setProgressFile(FilePath inProgressFile, long fileSize, FileBackupStatus backupStatus, boolean fileUnchanged, long bytesCopied) throws RemoteException;
	public void setTotalBytesToBeBackedup(long inTotalBytesToBeBackedup) throws RemoteException;
	public void setTotalFilesToBeBackedup(int totalFilesToBeBackedUp) throws RemoteException;
	public void startingDataCopy() throws RemoteException;
	public long totalUnits() throws RemoteException;
	public long unitsCompleted() throws RemoteException;
	public void updateBurnProgress(float percent) throws RemoteException;
	public void updateErasingProgress(float percent) throws RemoteException;
	public void updateOldVersionCleanupScanningProgress(FileLike file, long totalFiles, long totalBytes) throws RemoteException;
	public void updatePreflightProgress(FileLike file, long totalFiles, long totalBytes, long totalSegments) throws RemoteException;
	public void updatePreparingProgress(float progress) throws RemoteException;
	public void updateProgress(long tempBytesCopied) throws RemoteException;
	public void updateSessionCloseProgress(float percent) throws RemoteException;
	public void updateSessionOpenProgress(float progress) throws RemoteException;
	public void updateTrackCloseProgress(float percent) throws RemoteException;
	public void updateTrackOpenProgress(float progress) throws RemoteException;
	public void updateVerifyProgress(float percent) throws RemoteException;
}
