/*
 * Restores one queued item from an encrypted backup destination. doFileCopy first finds the stored
 * file, which may carry the compressed or encrypted extension on disk, decides whether
 * decompression applies, and strips that extension from the relative path so the restored copy
 * gets the plain name. It then decrypts either a split file through a multi-volume descriptor or a
 * single file, or plain-copies a file that has neither extension, and finally updates progress and
 * marks the item finished. Every decrypt call uses the key stored through setDecryptionKey.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.ExecutionEngine;
import com.qualatia.indelible.client.executor.ExecutionEnginePauseAbort;
import com.qualatia.indelible.client.operationqueue.BackupItem;
import com.qualatia.indelible.client.operationqueue.FileOperationQueueReader;
import com.qualatia.indelible.server.LocalMultiVolumeRestoreServer;
import com.qualatia.indelible.server.SegmentInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileCopy;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.pauseabort.AbortedException;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;

import org.apache.log4j.Logger;

public class EncryptedRestoreExecutionAction extends RestoreExecutionAction {

	private static final long serialVersionUID = 5220299337036947264L;
	
	PrivateKey decryptionKey;
	
    protected void doFileCopy(FileOperationQueueReader queueToProcess, BackupItem curItem, FileCopy fileCopier, LocalFSBackupDest src,
    		ClientFile destRoot, String compressedSuffix, FilePath partialPath) throws IOException, AbortedException
    {
        logger.warn(new WarnLogMessage("doFileCopy - decrypting {0}", new Serializable[]{curItem.getFilePath()}));
    	ClientFile source = restoreFileForPath(src, curItem.getFilePath());
    	boolean decompress = src.getOptions().isCompressed();
    	SegmentInfo [] segmentInfo = (SegmentInfo [])curItem.getProperty("splitFileInfo");
    	// A split file is recognised by a non-empty splitFileInfo property; without it segmentInfo
    	// is null or empty and the single-file path is taken.
    	boolean isMultiSegment = segmentInfo != null && segmentInfo.length > 0;
		if (decompress)
		{
			if (isMultiSegment)
			{
				// Only the first segment's name decides: a name of X plus the compressed suffix
				// plus ".0.spt" keeps decompression on, while X.0.spt turns it off, and a name
				// without the ".0.spt" ending leaves decompress true.
				String checkName = segmentInfo[0].getSegmentFileName();
				if (checkName.endsWith(".0.spt"))
				{
					// Strip the ".0.spt" segment suffix
					checkName = checkName.substring(0, checkName.length() - 6);
					if (!checkName.endsWith(compressedSuffix))
					{
						decompress = false;
					}
				}
			}
			else
			{
				// If the plain name is missing, the name with the compressed suffix is tried, and
				// partialPath gains the suffix only when that file exists, so the strip below
				// removes it again.
				if (!source.exists())
				{
					FilePath sourcePath = source.getFilePath();
					sourcePath = sourcePath.addSuffix(compressedSuffix);
					source = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath);
					if (source.exists())
						partialPath = partialPath.addSuffix(compressedSuffix);
				}
				// A relative path without the compressed suffix means the stored file was not
				// compressed, so it is copied without decompressing and keeps its name.
				if (partialPath.getName().endsWith(compressedSuffix))
				{
					String fileName = partialPath.getName().substring(0, 
							partialPath.getName().length() - compressedSuffix.length());
					partialPath = partialPath.getParent().getChild(fileName);
				}
				else
					decompress = false;
			}
		}
		else
		{
			// The same lookup as above but with the encrypted extension; here decompress stays
			// false whatever is found.
			if (!source.exists())
			{
				FilePath sourcePath = source.getFilePath();
				sourcePath = sourcePath.addSuffix(src.getEncryptedFileExtension());
				ClientFile sourceParentDir = SystemInfo.getSystemInfo().getClientFileForPath(sourcePath.getParent());
				source = (ClientFile) sourceParentDir.getChild(sourcePath.getName());
				if (source.exists())
					partialPath = partialPath.addSuffix(src.getEncryptedFileExtension());
			}
			if (partialPath.getName().endsWith(src.getEncryptedFileExtension()))
			{
				String fileName = partialPath.getName().substring(0, 
						partialPath.getName().length() - src.getEncryptedFileExtension().length());
				partialPath = partialPath.getParent().getChild(fileName);
			}
		}
	    
	    // Built only after the suffix stripping, so the restored file takes the name without the
	    // compressed or encrypted extension.
	    ClientFile destination = (ClientFile)destRoot.getChild(partialPath);
	    
        progress.setProgressFile(source);
        // The byte count is added before copying, so progress reports count this file while it is
        // still being written.
        bytesBackedUp += source.length();
        if (segmentInfo != null && segmentInfo.length > 0)
		{
        	logger.warn(new WarnLogMessage("Decrypting multi segment file {0}", new Serializable[]{curItem.getFilePath()}));
			MultiVolumeRestoreSplitFileDescriptor returnSFD = null;
			returnSFD = 
					new MultiVolumeRestoreSplitFileDescriptor(curItem.getFilePath(), 
							segmentInfo, (LocalMultiVolumeRestoreServer) restoreServer, pauser);
            fileCopier.decryptFile(returnSFD, decompress, decryptionKey, destination, true, pauser, progress);
		}
		else
		{
			// Decrypts only names ending in the encrypted extension, or in the compressed
			// extension when decompressing; anything else is copied as-is, with the decompress
			// flag still passed through.
			if (source.getName().endsWith(src.getEncryptedFileExtension()) ||
					(decompress && source.getName().endsWith(src.getCompressedFileExtension())))
			{
				logger.warn(new WarnLogMessage("Decrypting regular file {0}", new Serializable[]{curItem.getFilePath()}));
				fileCopier.decryptFile(source, decompress, decryptionKey, destination, true, pauser, progress);
			}
			else
			{
				logger.warn(new WarnLogMessage("Plain copying file {0}", new Serializable[]{curItem.getFilePath()}));
        		fileCopier.copyFile(source, decompress, destination, false, true, pauser, progress);
			}
		}
        progress.fileCopied(source, objectsToBackup, bytesToBackup, bytesBackedUp);
        logger.warn(new InfoLogMessage("com.qualatia.indelible.client.logMessages", "RestoreExecutionAction.7", 
                new Serializable[]{source, destination}));
        // Reached only when the copy did not throw, so a failed file is not marked finished here.
        curItem.finished();
    }

	public void setDecryptionKey(PrivateKey newDecryptionKey) 
	{
		decryptionKey = newDecryptionKey;
	}

	public PrivateKey getDecryptionKey() 
	{
		return decryptionKey;
	}
	
	public boolean execute(Logger inLogger, ExecutionEngine inEngine, User executionInitiatorUser, 
			ExecutionEnginePauseAbort inPauser) throws AbortedException
	{
		inLogger.warn(new WarnLogMessage("Starting restore from encrypted backup"));
		return super.execute(inLogger, inEngine, executionInitiatorUser, inPauser);
	}
}
