/*
 * Remote callback through which backup work reports progress: file and byte totals, per-file
 * status, removals, preflight and old-version cleanup scans, and per-directory checks. Extending
 * Remote lets an exported implementation receive these calls across RMI. It also extends the burn
 * and file-copy progress interfaces, so one object can serve all three roles.
 */
package com.qualatia.indelible.server;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileCopyProgressIndicatorIF;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;
import com.qualatia.util.discburning.BurnProgressIndicator;

import java.rmi.Remote;

public interface BackupServerProgressIndicatorIF extends Remote, BurnProgressIndicator, FileCopyProgressIndicatorIF
{
	public void setProgressFile(FilePath currentFile, long totalLength, FileBackupStatus fileBackupStatus, boolean includedInArchive, long bytesRead);
	public void setTotalFilesToBeBackedup(int totalFilesToBeBackedup);
	public void setTotalBytesToBeBackedup(long totalBytesToBeBackedup);
	public void updateProgress(long bytesRead);
	public void fileRemoved(FileLike fileLike);
	public void updateOldVersionCleanupScanningProgress(FileLike currentFile, long filesScanned, long totalSize);
	public void fileCopied(FileLike file, int index, long millisecondsToCopy, long fileSize);
	public int getTotalFilesBackedUp();
	public int getTotalFilesRemoved();
	public void fileSelected(ClientFile fileToChecksum, FileBackupStatus fileBackupStatus);
	public void directoryFileChecked(FilePath directory, String fileName, int fileNumber, int totalNumberOfFilesInDirectory);
	public void updatePreflightProgress(FileLike file,
										long fileNumber, long totalNumberOfFilesToScan,
										long sizeToScan);
}
