/*
 * Restores files from an encrypted backup, decrypting and optionally decompressing each queued
 * item into the destination tree. doFileCopy works out whether to decompress, strips a compressed
 * or encrypted suffix from the destination name, then picks multi-segment decryption, single-file
 * decryption or a plain copy. Progress and bytesBackedUp are updated around the copy, and the item
 * is marked finished afterwards. execute only logs that an encrypted restore is starting and hands
 * off to the base restore.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LocalLoggerGroup;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.LocalMultiVolumeRestoreSession;
import com.qualatia.indelible.server.PerformanceInfo;
import com.qualatia.indelible.server.SegmentInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.logging.DebugLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;

public class EncryptedRestoreExecutionAction extends RestoreExecutionAction {
	private static final long serialVersionUID = 5220299337036947264L;
	/**
	 * Passed to every decrypt call in doFileCopy; it stays null unless setDecryptionKey is called.
	 */
	PrivateKey decryptionKey;

	@Override
	protected void doFileCopy(FileOperationQueueReader queueToProcess, BackupItem curItem, FileCopy fileCopier, BackupDest src, ClientFile destRoot, FilePath partialPath) throws IOException, AbortedException
	{
		copyingLogger.debug(new DebugLogMessage("doFileCopy - decrypting {0}", curItem.getFilePath()));
		FilePackage source = restoreFileForPath(curItem.getFilePath());
		boolean decompress = src.getOptions().isCompressed();
		// splitFileInfo lists the segment files of a split item; null or an empty array means a
		// single file.
		SegmentInfo [] segmentInfo = (SegmentInfo []) (SegmentInfo [])curItem.getProperty("splitFileInfo");
		boolean isMultiSegment = segmentInfo != null && segmentInfo.length > 0;
		// The source destination must be a LocalFSBackupDest, or these casts throw
		// ClassCastException.
		String encryptedFileExtension = ((LocalFSBackupDest)src).getEncryptedFileExtension();
		String compressedSuffix = ((LocalFSBackupDest)src).getCompressedFileExtension();
		User backupSetUser = ((LocalFSBackupDest)src).getBackupSetUser();
		if (decompress)
		{
			if (isMultiSegment)
			{
				String checkName = segmentInfo[0].getSegmentFileName();
				// Only segment 0's name is checked, and only when it ends in .0.spt; any other
				// first name leaves decompress true.
				if (checkName.endsWith(".0.spt"))
				{
					checkName = checkName.substring(0, checkName.length() - 6);
					if (!checkName.endsWith(compressedSuffix))
						decompress = false;	// If it doesn't end in .0.spt compressedSuffix (i.e. blah.gz.0.spt) then don't uncompress
				}
			}
			else
			{
				// With a compressed suffix of .gz, report.txt.gz is restored as report.txt; the
				// encrypted extension is not stripped on this branch.
				if (partialPath.getName().endsWith(compressedSuffix))
				{
					String fileName = partialPath.getName().substring(0, partialPath.getName().length() - compressedSuffix.length());
					partialPath = partialPath.getParent().getChild(fileName);
				}
			}
		}
		else
		{
			// When decompression is off, the encrypted extension is removed instead, so a name of
			// secret.doc plus that extension is written as secret.doc.
			if (partialPath.getName().endsWith(encryptedFileExtension))
			{
				String fileName = partialPath.getName().substring(0, partialPath.getName().length() - encryptedFileExtension.length());
				partialPath = partialPath.getParent().getChild(fileName);
			}
		}

		ClientFile destination = destRoot.getChild(partialPath);
		
		progress.setProgressFile(source.getFilePath(), source.getMetaData().getFileLength(), FileBackupStatus.kBackupChangedFile, false, curItem.getQueuePosition());
		// The source length is added before the copy runs, so bytesBackedUp already counts this
		// file if the copy throws.
		bytesBackedUp += source.getMetaData().getFileLength();
		// Any segments mean multi-volume decryption whatever the extension. Otherwise a name
		// ending in the encrypted extension, or in the compressed suffix while decompress is true,
		// is decrypted. Anything else is copied as it is, still passing the decompress flag.
		if (segmentInfo != null && segmentInfo.length > 0)
		{
			// Multi-volume data file
			copyingLogger.warn(new WarnLogMessage("Decrypting multi segment file {0}", curItem.getFilePath()));
            MultiVolumeRestoreSplitFileDescriptor returnSFD = null;
            // Multi-segment items require the restore session to be a
            // LocalMultiVolumeRestoreSession.
            returnSFD = new MultiVolumeRestoreSplitFileDescriptor(curItem.getFilePath(), segmentInfo, (LocalMultiVolumeRestoreSession)restoreSession, pauser);
            fileCopier.decryptFile(returnSFD, decompress, decryptionKey, destination, true, pauser, progress);
		}
		else if (source.getFilePath().getName().endsWith(encryptedFileExtension) || (decompress && source.getFilePath().getName().endsWith(compressedSuffix)))	//Only do decrypt if file is encrypted
		{
			copyingLogger.warn(new WarnLogMessage("Decrypting regular file {0}", curItem.getFilePath()));
			fileCopier.decryptFile(backupSetUser, source, decompress, decryptionKey, destination, true, pauser, progress);
		}
		else
		{
			copyingLogger.debug(new DebugLogMessage("Plain copying file {0}", curItem.getFilePath()));
			fileCopier.copyFile(backupSetUser, source, decompress, destination, false, true, pauser, progress);
		}
		progress.fileCopied(source, this.objectsToBackup, bytesToBackup, bytesBackedUp);
		copyingLogger.info(new InfoLogMessage("Copied {0} to {1}", source, destination));
		// The queue item is marked done only when the copy returns without an exception.
		curItem.finished();

	}
	
    public void setDecryptionKey(PrivateKey newDecryptionKey)
    {
        decryptionKey = newDecryptionKey;
    }

    /**
     * @return the decryptionKey
     */
    public PrivateKey getDecryptionKey()
    {
        return decryptionKey;
    }
    
    
    @Override
    public ExecutionActionStatus execute(
            LocalLoggerGroup<RestoreLoggerPhases> regLogger, ExecutionEngine inEngine,
            User executionInitiatorUser, ExecutionEnginePauseAbort inPauser, PerformanceInfo performanceInfo) throws AbortedException
    {
        // Logged at warn level in the preflight phase; the base restore does all the work.
        regLogger.getLoggerForPhase(RestoreLoggerPhases.kPreflightPhase).warn(new WarnLogMessage("Starting restore from encrypted backup"));
        return super.execute(regLogger, inEngine,
                executionInitiatorUser, inPauser, performanceInfo);
    }
}
