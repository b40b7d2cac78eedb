/*
 * Declares the per-platform helper operations a local file-system backup needs at the destination:
 * comparing metadata, choosing compression, logging copies, writing directory XML info, fixing
 * metadata on created directories, and checking regular files and volume-specific status. Only
 * createDir and getTimeGranularity have bodies here, and every other operation is left to
 * subclasses.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public abstract class LocalFSVolumeUtils {

	public abstract boolean metadataDiffers(ClientFileMetaData metaDataA,
			ClientFileMetaData metaDataB);

	public abstract boolean shouldCompressDestination(FilePath checkPath, ClientFileMetaData checkMD, BackupDest destination, Logger logger);

	public abstract void logCopy(Logger logger, FilePath sourcePath, ClientFile destFile, ClientFileMetaData sourceMD);
	
	/**
	 * Creates the directory and any missing parents only when it is absent, so calling it on an
	 * existing directory does nothing.
	 */
	public void createDir(ClientFile destDir) throws IOException
	{
		if (!destDir.exists())
		{
			destDir.mkdirs();
		}
	}
	
	public abstract Document createXMLInfo(ClientFile directory, String[] fileListing, boolean includeSymlinkContents)
			throws IOException;

	public abstract void writeDirectoryInfoPostProcess(ClientFile directory) throws IOException;

	public abstract void addOSSpecificPropertyInfoToInventory(InventoryManager inventoryManager) throws IOException;

	/**
	 * The five overloads differ in whether an owning user is given and whether source metadata, a
	 * source path or neither is supplied.
	 */
	public abstract void fixMetaDataAfterDirectoryCreate(User user, ClientFile dir, ClientFileMetaData sourceMD) throws IOException;
	
	public abstract void fixMetaDataAfterDirectoryCreate(User user, ClientFile dir, FilePath sourcePath) throws IOException;
	
	public abstract void fixMetaDataAfterDirectoryCreate(ClientFile dir) throws IOException;

	public abstract void fixMetaDataAfterDirectoryCreate(ClientFile dir, ClientFileMetaData sourceMD) throws IOException;

	public abstract void fixMetaDataAfterDirectoryCreate(ClientFile dir, FilePath sourcePath) throws IOException;
	
	public abstract String getCheckName(LocalBackupDest destination, String name);
	
	/**
	 * The value is in milliseconds, and subclasses can override it for a given path or destination
	 * file.
	 */
	public int getTimeGranularity(FilePath checkPath, ClientFile destFile)
	{
		return 1000;	// Timestamps are compared at one-second granularity
	}
	
	public abstract FileBackupStatus checkVolumeSpecific(FilePath checkPath, ClientFileMetaData checkMD, ClientFile destFile) throws IOException;
	
	public abstract boolean isFileSmallerThanCompressionMax(ClientFileMetaData checkMD);

	public abstract boolean isRegularFile(ClientFile file) throws IOException;
	
	public abstract boolean isRegularFile(ClientFileMetaData metaData);

}
