/*
 * Package-visible holder for the most recently checked and backed-up directories, their paths, and
 * the topmost missing directory.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.indeliblefs.IndelibleDirectoryNodeIF;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePath;

class IndelibleBackupSessionInfo
{
    FilePath lastCheckDirectoryPath;
    FilePath lastBackupDirectoryPath;
    FilePath topMissingDirectory;
	FileLike lastCheckDirectory;
	IndelibleDirectoryNodeIF lastBackupDirectory;
}
