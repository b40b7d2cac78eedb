/*
 * Describes a file or folder as seen from a backup when restoring. It is a FileLike whose child
 * lookups return restore descriptors, and it also exposes client metadata, its partial path inside
 * the backup, a file package, extended attribute names and version entries. Because it is
 * Serializable, an implementation can be passed or stored as a whole.
 */
package com.qualatia.indelible.client;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLike;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.exceptions.ForkNotFoundException;

import java.io.IOException;
import java.io.Serializable;

public interface RestoreFileDescriptor extends FileLike, Serializable
{
    /* (non-Javadoc)
     * @see com.qualatia.util.FileLike#getChild(java.lang.String)
     */
	RestoreFileDescriptor getChild(String name) throws IOException;
	RestoreFileDescriptor getChild(FilePath filePath) throws IOException;

	ClientFileMetaData getMetaData() throws IOException;
	RestoreFileDescriptor[] getChildren() throws IOException;
	FilePath getBackupPartialPath();
	FilePackage getFilePackage(boolean createUsingHiddenExtension) throws ForkNotFoundException, IOException;
	public String[] listExtendedAttributes(String[] names);
	public VersionInfo[] getVersions() throws IOException;

	public int getNumChildren() throws IOException;

	public boolean InitUtils() throws IOException;
}
