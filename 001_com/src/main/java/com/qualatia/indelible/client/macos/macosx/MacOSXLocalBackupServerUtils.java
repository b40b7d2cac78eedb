package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.macos.macosx.logmessages.RegularFileBackedUp;
import com.qualatia.indelible.client.macos.macosx.logmessages.SymLinkBackedUp;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Contains functionality common between the MacOSXLocalFSBackupServer
 * and the MacOSXLocalCDDVDBackupServer classes.  This is a *utility* class,
 * therefore an abstract class is sufficient to encapsulate common behavior.
 *
 */
public abstract class
MacOSXLocalBackupServerUtils
{
    /**
     * Determine if the file (sourceFile) should be compressed when moved to
     * long term storage (on destination).
     * @param sourceFile
     * @param sourceMD
     * @param destination
     * @param logger    information only for logging failures
     * @return
     */
    protected static boolean
    shouldCompressDestination(
            MacOSXClientFile sourceFile, MacOSXFileMetaData sourceMD,
            BackupDest destination, Logger logger)
    {
        // Compression is chosen only when the destination asks for it, the file is type 1, both
        // forks are under 4GB, and the suffixed name and path fit the limits below.
        boolean         compress = false;

        // If the backup destination wants the file compressed...
        if (destination.getOptions().isCompressed())
        {
            // Is it a regular file?
            if (sourceMD.getFileType() == 1)
            {
                // Don't support files larger than 4GB if they want compression
                if (sourceMD.getDataLength() < 0x100000000L &&
                        sourceMD.getResourceLength() < 0x100000000L )
                {
                    // 0x100000000L is 2^32 = 4294967296 bytes, so a data or resource fork of
                    // 4294967296 bytes or more turns compression off.
                    compress = true;
                }
                else
                {
                    // File is too large.
                    logger.warn(new WarnLogMessage(
                            "Cannot compress or encrypt files larger than 4GB (file = {0}",
                            new Serializable [] {sourceFile.getAbsolutePath()}));
                }

                // If OK with sourceFile, are you ok with the compressed filename/path?
                if (compress)
                {
                    FilePath checkPath = null;
                    // The exclusion makes each destination take at most one of these two branches.
                    if (destination instanceof LocalFSBackupDest && !(destination instanceof LocalCDDVDBackupDest))
                    {
                        checkPath = sourceFile.getBackupPartialPath().addSuffix(((LocalFSBackupDest)destination).getCompressedFileExtension());
                    }
                    if (destination instanceof LocalCDDVDBackupDest)
                    {
                        checkPath = sourceFile.getBackupPartialPath().addSuffix(((LocalCDDVDBackupDest)destination).getCompressedFileExtension());
                    }
                    // File name and extension may not exceed 255 characters
                    if (checkPath.getName().length() > 255)
                    {
                        logger.warn(new WarnLogMessage("Cannot compress - name + compression suffix > 255 characters {0}",
                                new Serializable[] {checkPath.getName()}));
                        // For example, a 250-character name plus the 6-character ".as.gz" gives
                        // 256 characters, which disables compression.
                        compress = false;
                    }
                    // File path may not exceed 1023 characters
                    if (checkPath.getPath().length() > 1023)
                    {
                        logger.warn(new WarnLogMessage("Cannot compress - path + compression suffix > 1023 characters {0}",
                                new Serializable[] {checkPath.getPath()}));
                        // Both limits are checked independently, so one file can log both
                        // warnings.
                        compress = false;
                    }
                }
            }
        }
        return compress;
    }

    /**
     * Logs the outcome of one copy by file type. Types 1 and 5 get their own messages, 3/4 and 6/7
     * are reported as skipped, and any other type as unsupported.
     */
    protected static void
    logCopy(Logger localLogger,
            MacOSXClientFile sourceFile, MacOSXClientFile destFile, MacOSXFileMetaData sourceMD)
    {
        switch(sourceMD.getFileType())
        {
        case 1:
            localLogger.info(new RegularFileBackedUp(sourceFile, destFile));
            break;
        case 3:
        case 4:
            // The reported paths come from destFile, not sourceFile.
            localLogger.info(new ErrorLogMessage("Skipping device file {0} (will be recreated automatically)", new Serializable [] {destFile.getAbsolutePath()}));
            break;
        case 5:
            localLogger.info(new SymLinkBackedUp(sourceFile, sourceMD, destFile));
            break;
        case 6:
        case 7:
            localLogger.info(new ErrorLogMessage("Skipping temporary communication file {0} (will be recreated automatically)", new Serializable [] {destFile.getAbsolutePath()}));
            break;
        default:
            localLogger.info(new InfoLogMessage("Unsupported file type for {0}", new Serializable [] {destFile.getAbsolutePath()} ));
        }
    }
}
