/*
 * Describes one node in a browsable tree of backed-up items: its name, path, metadata, versions
 * and child count. Children are reached by passing a name from list() to getChild.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;

public interface RestoreItemInfo
{
	public String[] list() throws IOException;
	public RestoreItemInfo getChild(String childName) throws IOException;
	public boolean isDirectory() throws IOException;
	public ClientFileMetaData getMetaData() throws IOException;
	public String getName() throws IOException;
	public FilePath getPath() throws IOException;
	public VersionInfo[] getVersions() throws IOException;
	public int getNumChildren() throws IOException;
	public BackupSrc getSource();
}
