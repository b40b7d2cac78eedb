/*
 * Supplies the Linux rules of the local file-system backup format. These cover when a copy is
 * current, when it may be compressed, how directory listings and metadata are written as XML, and
 * which stored name maps back to which source name. checkVolumeSpecific and metadataDiffers decide
 * whether a file is backed up again. createXMLInfo and metadataToXML build the per-directory file
 * list. getCheckName undoes the suffixes that shouldCompressDestination and the destination's
 * extensions add.
 */
package com.qualatia.indelible.client.linux;

import com.qualatia.indelible.client.LocalBackupDest;
import com.qualatia.indelible.client.LocalFSBackupDest;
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
import com.qualatia.util.User;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.linux.LinuxClientFileMetaData;
import com.qualatia.util.linux.LinuxClientFileMetaDataMsgPack;
import com.qualatia.util.linux.LinuxClientFileMetaDataParseHandler;
import com.qualatia.util.linux.LinuxClientFileMetaDataSerializeHandler;
import com.qualatia.util.logging.InfoLogMessage;
import com.qualatia.util.logging.WarnLogMessage;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Linux hooks of the local file-system backup format: files have one fork, so compression is
 * limited only by name and path length; a copy is current when its type, length and modify time
 * match the source.
 */
public class LinuxLocalFSVolumeUtils extends LocalFSVolumeUtils
{
	/**
	 * Compression is refused when the name or the path, with the compressed suffix added, would go
	 * over these limits.
	 */
	public static final int kMaxNameLength = 255;
	public static final int kMaxPathLength = 4095;
	/**
	 * These are the only attributes checkVolumeSpecific compares for files other than symbolic
	 * links, so a change to permissions or owner alone does not mark a file as changed there.
	 */
	private static final BitMask<ClientFileMetaDataCompareAttr> kCompareAttrs = new BitMask<ClientFileMetaDataCompareAttr>(
			ClientFileMetaDataCompareAttr.kFileType, ClientFileMetaDataCompareAttr.kDataLength, ClientFileMetaDataCompareAttr.kModifyTime);

	@Override
	public boolean metadataDiffers(ClientFileMetaData metaDataA, ClientFileMetaData metaDataB)
	{
		// A missing side counts as a difference, so the file is copied again.
		if (metaDataA == null || metaDataB == null)
			return true;
		return !metaDataA.looseEquals(metaDataB);
	}

	@Override
	public boolean shouldCompressDestination(FilePath sourcePath, ClientFileMetaData sourceMD, BackupDest destination, Logger logger)
	{
		// Only regular files bound for a compressing LocalFSBackupDest qualify; anything else gets
		// false without a warning.
		if (!destination.getOptions().isCompressed() || !isRegularFile(sourceMD) || !(destination instanceof LocalFSBackupDest))
			return false;
		FilePath checkPath = sourcePath.addSuffix(((LocalFSBackupDest)destination).getCompressedFileExtension());
		// Example: a 250-character name plus ".gz.enc" makes 257 characters, which is over 255, so
		// a warning is logged and the file is left uncompressed.
		if (checkPath.getName().length() > kMaxNameLength || checkPath.getPath().length() > kMaxPathLength)
		{
			logger.warn(new WarnLogMessage("Cannot compress - name or path + compression suffix too long {0}", checkPath.getPath()));
			return false;
		}
		return true;
	}

	@Override
	public void logCopy(Logger logger, FilePath sourcePath, ClientFile destFile, ClientFileMetaData sourceMD)
	{
		if (sourceMD.getFileType() == ClientFileMetaData.kTypeSymbolicLink)
			logger.info(new InfoLogMessage("Symbolic link {0} ({1}) backed up to {2}", sourcePath, ((LinuxClientFileMetaData)sourceMD).getLinkTarget(), destFile.getAbsolutePath()));
		else if (isRegularFile(sourceMD))
			logger.info(new InfoLogMessage("{0} backed up to {1}", sourcePath, destFile.getAbsolutePath()));
		else
			logger.info(new InfoLogMessage("Unsupported file type for {0}", destFile.getAbsolutePath()));
	}

	@Override
	public Document createXMLInfo(ClientFile dir, String[] fileNames, boolean storeMD) throws IOException
	{
		// Builds a "files" root with one child per name. Each child holds an optional metadata
		// element, then the encoded name, then the modify time in milliseconds since the epoch.
		Document filesListDoc = new DocumentImpl();
		Element filesElement = filesListDoc.createElement("files");
		filesListDoc.appendChild(filesElement);
		for (String curFileName:fileNames)
		{
			// An IOException while reading any child's metadata ends the whole document build.
			LinuxClientFileMetaData md = (LinuxClientFileMetaData)dir.getChild(curFileName).getMetaData();
			String elementName;
			switch (md.getFileType())
			{
			case ClientFileMetaData.kTypeFile:
				elementName = "file";
				break;
			case ClientFileMetaData.kTypeDirectory:
				elementName = "directory";
				break;
			case ClientFileMetaData.kTypeSymbolicLink:
				elementName = "symlink";
				break;
			// Any other file type is left out of the list: continue moves on to the next name, not
			// just out of the switch.
			default:
				continue;
			}
			Element curFileElem = filesListDoc.createElement(elementName);
			if (storeMD)
				curFileElem.appendChild(metadataToXML(filesListDoc, md));
			filesElement.appendChild(curFileElem);
			XMLUtils.appendSingleValElementEncoded(filesListDoc, curFileElem, "name", curFileName);
			XMLUtils.appendSingleValElement(filesListDoc, curFileElem, "modified", Long.toString(md.getModifyTime().getTime()));
		}
		return filesListDoc;
	}

	private Element metadataToXML(Document addDoc, LinuxClientFileMetaData md)
	{
		Element returnElement = addDoc.createElement("metadata");
		// Only the low twelve mode bits are kept, written in octal. For example, mode 0100644
		// masks to 0644 and is stored as "644".
		XMLUtils.appendSingleValElement(addDoc, returnElement, "permissions", Integer.toString(md.getMode() & 07777, 8));
		XMLUtils.appendSingleValElement(addDoc, returnElement, "ownerID", Integer.toString(md.getOwnerID()));
		XMLUtils.appendSingleValElement(addDoc, returnElement, "groupID", Integer.toString(md.getGroupID()));
		XMLUtils.appendSingleValElement(addDoc, returnElement, "createTime", Long.toString(md.getCreateTime().getTime()));
		XMLUtils.appendSingleValElement(addDoc, returnElement, "modifyTime", Long.toString(md.getModifyTime().getTime()));
		// Only symbolic links get a target element, and it is encoded the same way as the file
		// name.
		if (md.getFileType() == ClientFileMetaData.kTypeSymbolicLink)
			XMLUtils.appendSingleValElementEncoded(addDoc, returnElement, "symlinktarget", md.getLinkTarget());
		return returnElement;
	}

	@Override
	public void writeDirectoryInfoPostProcess(ClientFile fileListFile) throws IOException
	{
		// The file list keeps the permissions it was written with
	}

	@Override
	public void addOSSpecificPropertyInfoToInventory(InventoryManager addToInventory) throws IOException
	{
		// Registers the "metadata" inventory property with its class and its XML and MessagePack
		// handlers, so inventory entries can carry Linux metadata.
		addToInventory.getInventory().addPropertyInfo(new PropertyInfo("metadata", LinuxClientFileMetaData.class, LinuxClientFileMetaDataSerializeHandler.class,
				LinuxClientFileMetaDataParseHandler.class, LinuxClientFileMetaDataMsgPack.class));
	}

	@Override
	public String getCheckName(LocalBackupDest destination, String curFileName)
	{
		// Maps a stored name back to its source name by dropping one suffix, checking the
		// compressed suffix first. For example, "a.txt.gz" gives "a.txt" when compressing, and
		// "a.txt.enc" gives "a.txt" when only password protected. Other names pass through
		// unchanged.
		String checkFileName = curFileName;
		if (destination instanceof LocalFSBackupDest)
		{
			LocalFSBackupDest fsDest = (LocalFSBackupDest)destination;
			String compressedExtension = fsDest.getCompressedFileExtension();
			String encryptedExtension = fsDest.getEncryptedFileExtension();
			if (destination.getOptions().isCompressed() && checkFileName.endsWith(compressedExtension))
				checkFileName = checkFileName.substring(0, checkFileName.length() - compressedExtension.length());
			else if (destination.getOptions().isPasswordProtected() && checkFileName.endsWith(encryptedExtension))
				checkFileName = checkFileName.substring(0, checkFileName.length() - encryptedExtension.length());
		}
		return checkFileName;
	}

	/**
	 * Symbolic links are compared by target; other files are changed when type, length or modify
	 * time differ. Returns null when the copy is missing or current.
	 */
	@Override
	public FileBackupStatus checkVolumeSpecific(FilePath sourcePath, ClientFileMetaData sourceMD, ClientFile destFile) throws IOException
	{
		if (sourceMD.getFileType() == ClientFileMetaData.kTypeSymbolicLink)
		{
			LinuxClientFileMetaData destMD;
			try
			{
				// Destination metadata that can't be read is taken to mean there is no copy yet.
				destMD = (LinuxClientFileMetaData)destFile.getMetaData();
			}
			catch (IOException e)
			{
				return FileBackupStatus.kBackupNewFile;
			}
			if (destMD.getFileType() != ClientFileMetaData.kTypeSymbolicLink
					|| !((LinuxClientFileMetaData)sourceMD).getLinkTarget().equals(destMD.getLinkTarget()))
				return FileBackupStatus.kBackupChangedFile;
			return FileBackupStatus.kNoBackup;
		}
		// The destination's metadata is read only when the destination exists, and only the three
		// kCompareAttrs are compared.
		if (destFile.exists() && !sourceMD.compare(destFile.getMetaData(), kCompareAttrs))
			return FileBackupStatus.kBackupChangedFile;
		return null;
	}

	@Override
	public boolean isFileSmallerThanCompressionMax(ClientFileMetaData md)
	{
		// 0x100000000 is 2^32 bytes, so files of that length or more are not treated as
		// compressible.
		return md.getDataLength() < 0x100000000L;
	}

	@Override
	public boolean isRegularFile(ClientFile checkFile) throws IOException
	{
		return isRegularFile(checkFile.getMetaData());
	}

	@Override
	public boolean isRegularFile(ClientFileMetaData checkMD)
	{
		// Only plain files count; directories and symbolic links do not.
		return checkMD.getFileType() == ClientFileMetaData.kTypeFile;
	}

	@Override
	public void fixMetaDataAfterDirectoryCreate(ClientFile destDir, FilePath sourcePath) throws IOException
	{
	}

	@Override
	public void fixMetaDataAfterDirectoryCreate(ClientFile destDir, ClientFileMetaData sourceMD) throws IOException
	{
	}

	@Override
	public void fixMetaDataAfterDirectoryCreate(ClientFile destDir) throws IOException
	{
	}

	@Override
	public void fixMetaDataAfterDirectoryCreate(User owner, ClientFile destDir, ClientFileMetaData sourceMD) throws IOException
	{
	}

	@Override
	public void fixMetaDataAfterDirectoryCreate(User owner, ClientFile destDir, FilePath sourcePath) throws IOException
	{
	}
}
