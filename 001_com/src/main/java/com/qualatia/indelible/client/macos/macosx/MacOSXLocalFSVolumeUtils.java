/*
 * Adapts generic local-filesystem backup checks to macOS metadata: it decides whether two metadata
 * records differ, whether a file may be compressed at a destination, how a copy is logged, how a
 * directory listing is rendered to XML and how backup status is judged for symlinks and regular
 * files. Every method casts the generic metadata and file arguments to the macOS types, so callers
 * must pass those. File type 1 is a regular file, 2 a directory and 5 a symlink in every switch
 * here. The only per-instance state is the AFP flag, which makes directory creation and file-list
 * writes open permissions to 0777.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalCDDVDBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
import com.qualatia.indelible.client.macos.macosx.logmessages.RegularFileBackedUp;
import com.qualatia.indelible.client.macos.macosx.logmessages.SymLinkBackedUp;
import com.qualatia.indelible.client.operationqueue.InventoryManager;
import com.qualatia.indelible.client.operationqueue.PropertyInfo;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.FileBackupStatus;
import com.qualatia.indelible.server.LocalFSVolumeUtils;
import com.qualatia.util.BitMask;
import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.ClientFileMetaDataCompareAttr;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;
import com.qualatia.util.macos.MacOSClientFileMetaDataCompareAttr;
import com.qualatia.util.macos.MacOSFileMetaData;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.macos.macosx.MacOSXFileMetaDataMsgPack;
import com.qualatia.util.macos.macosx.MacOSXFileMetaDataParseHandler;
import com.qualatia.util.macos.macosx.MacOSXFileMetaDataSerializeHandler;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MacOSXLocalFSVolumeUtils extends LocalFSVolumeUtils
{
	boolean isAFPVolume;
	
	public MacOSXLocalFSVolumeUtils(boolean isAFPVolume)
	{
		this.isAFPVolume = isAFPVolume;
	}
	
	@Override
	public boolean metadataDiffers(ClientFileMetaData metaDataA, ClientFileMetaData metaDataB)
	{
		// A missing record on either side always counts as a difference, so the caller treats the
		// file as changed rather than comparing.
		if (metaDataA == null || metaDataB == null)
			return true;
		
		// Uses the loose comparison of the macOS metadata, not equals, and negates it because this
		// method answers "differs".
		return !((MacOSFileMetaData)metaDataA).looseEquals((MacOSFileMetaData)metaDataB);
	}

	@Override
	public boolean shouldCompressDestination(FilePath sourcePath, ClientFileMetaData sourceCFMD, 
			BackupDest destination, 
			Logger logger)
	{
		MacOSXFileMetaData sourceMD = (MacOSXFileMetaData) sourceCFMD;
		boolean compress = false;
		// Compression is only considered when the destination's options ask for it, and only for
		// regular files (type 1); any other type returns false.
		if (destination.getOptions().isCompressed())
		{
			if (sourceMD.getFileType() == 1)
			{
				// Both the data fork and the resource fork must be below 0x7fffffff (2147483647)
				// bytes; either fork reaching that size blocks compression and logs a warning.
				if (sourceMD.getDataLength() < 0x7fffffffL && sourceMD.getResourceLength() < 0x7fffffffL)
					compress = true;
				else
					logger.warn(new WarnLogMessage("Cannot compress or encrypt files larger than 2GB (file = {0}", sourcePath));
				if (compress)
				{
					// Make sure the compression suffix doesn't push the name or path past its limit
					FilePath checkPath = null;
					// A CD/DVD destination is also checked against the local FS type, so it is
					// excluded here and handled by the next block; both add the destination's
					// compressed-file extension to the source path.
					if (destination instanceof LocalFSBackupDest)
					{
						if (!(destination instanceof LocalCDDVDBackupDest))
							checkPath = sourcePath.addSuffix(((LocalFSBackupDest)destination).getCompressedFileExtension());
					}
					if (destination instanceof LocalCDDVDBackupDest)
					{
						checkPath = sourcePath.addSuffix(((LocalCDDVDBackupDest)destination).getCompressedFileExtension());
					}
					// Example: a 250-character name plus a 7-character suffix gives 257, which
					// exceeds 255, so compression is turned off and the file keeps its plain name.
					if (checkPath.getName().length() > 255)
					{
						logger.warn(new WarnLogMessage("Cannot compress - name + compression suffix > 255 characters {0}", new Serializable[]{checkPath.getName()}));
						compress = false;
					}
					// The same check applied to the whole path, with 1023 characters as the limit;
					// either check alone is enough to disable compression.
					if (checkPath.getPath().length() > 1023)
					{
						logger.warn(new WarnLogMessage("Cannot compress - path + compression suffix > 1023 characters {0}", new Serializable[]{checkPath.getPath()}));
						compress = false;
					}
				}
			}
		}
		return compress;
	}
	
	
	@Override
	public void logCopy(Logger logger, FilePath sourceFilePath, ClientFile destFileCF, ClientFileMetaData sourceCFMD)
	{
		MacOSXClientFile destFile = (MacOSXClientFile)destFileCF;
		MacOSXFileMetaData sourceMD = (MacOSXFileMetaData)sourceCFMD;
		// Only regular files and symlinks get specific log messages; the symlink message also
		// receives the source metadata, and every other type is logged as unsupported.
		switch(sourceMD.getFileType())
		{
		case 1:
			logger.info(new RegularFileBackedUp(sourceFilePath, destFile));
			break;
			
		case 5:
			logger.info(new SymLinkBackedUp(sourceFilePath, sourceMD, destFile));
			break;

		default:
			logger.info(new InfoLogMessage("Unsupported file type for {0}", new Serializable[]{destFile.getAbsolutePath()}));
			break;
		}
	}
	
	@Override
	public Document createXMLInfo(ClientFile dir, String[]fileNames, boolean storeMD) throws IOException
	{
		// Builds a document with one "files" root; each child of dir named in fileNames becomes a
		// "file", "directory" or "symlink" element.
		Document filesListDoc = new DocumentImpl();
		Element filesElement = filesListDoc.createElement("files");
		filesListDoc.appendChild(filesElement);
		for (int curFileNum = 0; curFileNum < fileNames.length; curFileNum++)
		{
			String curFileName = fileNames[curFileNum];
			// Each name is resolved as a child of dir and its metadata read, so a name that is not
			// present in dir can make getMetaData throw the IOException this method declares.
			MacOSXClientFile curFile = (MacOSXClientFile)dir.getChild(curFileName);
			Element curFileElem = null;
			MacOSXFileMetaData md = (MacOSXFileMetaData)curFile.getMetaData();
			switch (md.getFileType())
			{
			case 1:
				curFileElem = filesListDoc.createElement("file");
				break;
			case 2:
				curFileElem = filesListDoc.createElement("directory");
				break;

			case 5:
				curFileElem = filesListDoc.createElement("symlink");
				break;

			// Types other than 1, 2 and 5 leave the element null, so those entries are silently
			// left out of the listing.
			default:
				break;
			}
			if (curFileElem != null)
			{
				// The metadata child is added only when storeMD is set; the name and modified time
				// are always written.
				if (storeMD)
					curFileElem.appendChild(MacOSXBackupServerUtils.metadataToXML(filesListDoc, md));
				filesElement.appendChild(curFileElem);
				XMLUtils.appendSingleValElementEncoded(filesListDoc, curFileElem, "name", curFileName);
				// The modify time is stored as the decimal string of the long from getTime().
				XMLUtils.appendSingleValElement(filesListDoc, curFileElem, "modified", Long.toString(md.getModifyTime().getTime()));
			}
		}
		return filesListDoc;
	}

	public Element metadataToXML(Document addDoc, MacOSXFileMetaData md)
	{
		// Returns a detached "metadata" element owned by addDoc; the caller must append it where
		// it belongs.
		Element returnElement = addDoc.createElement("metadata");
		// Permissions are written in octal, e.g. an access mask of 0755 (decimal 493) becomes the
		// text "755".
		XMLUtils.appendSingleValElement(addDoc, returnElement, "permissions", Integer.toString(md.getAccessMask(), 8));
		User owner = md.getOwner();
		// The owner name is optional and omitted when no owner is resolved, but the numeric owner
		// and group IDs are always written.
		if (owner != null)
			XMLUtils.appendSingleValElement(addDoc, returnElement, "ownerName", owner.getUserName());
		XMLUtils.appendSingleValElement(addDoc, returnElement, "ownerID", Integer.toString(md.getOwnerID()));
		XMLUtils.appendSingleValElement(addDoc, returnElement, "groupID", Integer.toString(md.getGroupID()));
		XMLUtils.appendSingleValElement(addDoc, returnElement, "createTime", Long.toString(md.getCreateTime().getTime()));
		XMLUtils.appendSingleValElement(addDoc, returnElement, "modifyTime", Long.toString(md.getModifyTime().getTime()));
		// Only symlinks carry a target, written with the encoded variant.
		if (md.getFileType() == 5)
		{
			XMLUtils.appendSingleValElementEncoded(addDoc, returnElement, "symlinktarget", md.getSymlinkTarget());
		}
		return returnElement;
	}

	@Override
	public void writeDirectoryInfoPostProcess(ClientFile fileListFile) throws IOException
	{
		// Does nothing if the file listing was not created; on an AFP volume it rewrites the
		// file's metadata with access mask 0777.
		if (fileListFile.exists())
		{
			if (isAFPVolume)
			{
				MacOSXFileMetaData setMD = (MacOSXFileMetaData) ((MacOSXClientFile)fileListFile).getMetaData();
				setMD.setAccessMask(0777);
				((MacOSXClientFile)fileListFile).setMetaData(setMD);
			}
		}
	}

	@Override
	public void addOSSpecificPropertyInfoToInventory(
			InventoryManager addToInventory) throws IOException
	{
		// Registers the "metadata" property with the macOS metadata class and its serialize, parse
		// and MessagePack handlers so the inventory can store and read it.
		addToInventory.getInventory().addPropertyInfo(new PropertyInfo("metadata", MacOSXFileMetaData.class, MacOSXFileMetaDataSerializeHandler.class, MacOSXFileMetaDataParseHandler.class, MacOSXFileMetaDataMsgPack.class));
	}

	@Override
	public String getCheckName(LocalBackupDest destination, String curFileName)
	{
		// Strips a backup suffix to recover the source name, based on the destination options.
		// Example with both options on: "a.txt.as.gz.enc" does not end in ".as.gz" or ".as.enc",
		// so only the last check matches and removes 10 characters, giving "a.txt".
		String checkFileName = curFileName;
		if (destination.getOptions().isCompressed())
		{
			if (checkFileName.endsWith(".as.gz"))
				checkFileName = checkFileName.substring(0, checkFileName.length() - 6);
		}
		if (destination.getOptions().isPasswordProtected())
		{
			if (checkFileName.endsWith(".as.enc"))
				checkFileName = checkFileName.substring(0, checkFileName.length() - 7);
		}
		if (destination.getOptions().isPasswordProtected() && destination.getOptions().isCompressed())
		{
			if (checkFileName.endsWith(".as.gz.enc"))
				checkFileName = checkFileName.substring(0, checkFileName.length() - 10);
		}
		return checkFileName;
	}

	@Override
	public int getTimeGranularity(FilePath checkPath, ClientFile destFile)
	{
		// Default tolerance is 1000 ms; it becomes 2000 ms if either the source or the destination
		// volume is smb, smbfs or msdos.
		int timeGranularity = 1000;
		try
		{
			ClientFile sourceFile = SystemInfo.getSystemInfo().getClientFileForPath(checkPath);
		
			String sourceVolumeFSType = sourceFile.getVolume().getFsType();
			if (sourceVolumeFSType.equals("smb") || sourceVolumeFSType.equals("smbfs") || sourceVolumeFSType.equals("msdos"))
				timeGranularity = 2000;	// A 2 second granularity between source and dest FS's is allowed
		
			String destVolumeFSType = destFile.getVolume().getFsType();
			if (destVolumeFSType.equals("smb") || destVolumeFSType.equals("smbfs") || destVolumeFSType.equals("msdos"))
				timeGranularity = 2000;	// A 2 second granularity between source and dest FS's is allowed
		}
		catch(IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		return timeGranularity;
	}

	/**
	 * Comparison mask for regular files: every macOS attribute except change time, so a
	 * change-time difference alone does not trigger a backup.
	 */
	private static final BitMask<ClientFileMetaDataCompareAttr> kMacCompareAttrs = new BitMask<ClientFileMetaDataCompareAttr>(new ClientFileMetaDataCompareAttr[]{MacOSClientFileMetaDataCompareAttr.kAllExceptChangeTime});

	@Override
	public FileBackupStatus checkVolumeSpecific(FilePath sourceFilePath, ClientFileMetaData sourceCFMD,
			ClientFile destFileCF)
			throws IOException
	{
		FileBackupStatus status;
		MacOSXFileMetaData sourceMD = (MacOSXFileMetaData)sourceCFMD;
		MacOSXClientFile destFile = (MacOSXClientFile)destFileCF;

		// Symlinks are decided entirely here by comparing type and target, and the method returns
		// early without reaching the generic checks.
		if (sourceMD.getFileType() == 5)
		{
			MacOSXFileMetaData destMD;
			try
			{
				destMD = (MacOSXFileMetaData) destFile.getMetaData();
			} catch (IOException e)
			{
				// Something went wrong getting the metadata for the destination
				status = FileBackupStatus.kBackupNewFile;
				return status;
			}

			// A backup is needed if the destination is no longer a symlink or points elsewhere;
			// e.g. source target "../lib" versus destination target "lib" counts as changed.
			if (destMD.getFileType() != 5
					|| !sourceMD.getSymlinkTarget().equals(destMD.getSymlinkTarget()))
			{
				// File types or targets mismatched, do the backup
				status = FileBackupStatus.kBackupChangedFile;
				return status;
			} else
			{
				// Source and backup file are the same, assume that we don't need to backup.
				status = FileBackupStatus.kNoBackup;
				return status;
			}
		}
		// For other types only an existing destination is compared; if the compare fails the file
		// is marked changed.
		if (destFile.exists()) {
			MacOSXFileMetaData destMD = (MacOSXFileMetaData) destFile.getMetaData();
			if (!sourceMD.compare(destMD, kMacCompareAttrs))
			{
				status = FileBackupStatus.kBackupChangedFile;
				return status;
			}
		}
		// Null means this check reached no verdict (no destination, or metadata matched), leaving
		// the decision to the caller.
		return null;
	}

	@Override
	public boolean isFileSmallerThanCompressionMax(ClientFileMetaData md)
	{
		MacOSXFileMetaData mmd = (MacOSXFileMetaData) md;
		// Both forks must be below 0x100000000 (4294967296) bytes; this limit is separate from the
		// 0x7fffffff limit used in shouldCompressDestination.
		return mmd.getDataLength() < 0x100000000L && mmd.getResourceLength() < 0x100000000L;
	}

	@Override
	public boolean isRegularFile(ClientFile checkFile) throws IOException
	{
		MacOSXFileMetaData metaData = (MacOSXFileMetaData) ((MacOSXClientFile)checkFile).getMetaData();
		return isRegularFile(metaData);
	}

	@Override
	public boolean isRegularFile(ClientFileMetaData checkMD)
	{
		// Type 1 is the regular-file code used throughout this class.
		return checkMD.getFileType() == 1;
	}
	
	@Override
	public void fixMetaDataAfterDirectoryCreate(ClientFile destDir, FilePath src) throws IOException
	{
		// Don't need to do anything with source
	}
	
	@Override
	public void fixMetaDataAfterDirectoryCreate(ClientFile destDir, ClientFileMetaData md) throws IOException
	{
		// Don't need to do anything with source
	}
	@Override
	public void fixMetaDataAfterDirectoryCreate(ClientFile destDir) throws IOException
	{
		// Only AFP volumes are adjusted: the new directory's metadata is read, its access mask set
		// to 0777 and written back.
		if (isAFPVolume)
		{
			MacOSXFileMetaData setMD = (MacOSXFileMetaData) destDir.getMetaData();
			setMD.setAccessMask(0777);
			destDir.setMetaData(setMD);
		}
	}
	@Override
	public void fixMetaDataAfterDirectoryCreate(User owner, ClientFile destDir,
			ClientFileMetaData md) throws IOException
	{
		// Don't need to do anything with these currently
	}

	@Override
	public void fixMetaDataAfterDirectoryCreate(User owner, ClientFile destDir, FilePath src) throws IOException
	{
		// Don't need to do anything with these currently
	}
}
