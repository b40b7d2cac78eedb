/*
 * Package-private holder pairing a directory path with its FileBackupInfo; it has no methods.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.FilePath;

class DirStackInfo
{
    FilePath dirPath;
    FileBackupInfo dirInfo;
}
