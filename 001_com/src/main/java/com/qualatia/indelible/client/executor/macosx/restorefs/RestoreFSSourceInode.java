package com.qualatia.indelible.client.executor.macosx.restorefs;

import com.qualatia.indelible.server.RemoteRestoreFileDescriptor;
import com.qualatia.luwak.FUSEAttr;
import com.qualatia.luwak.FUSEDirEntry;
import com.qualatia.luwak.inode.FUSEInode;
import com.qualatia.luwak.inode.FUSEReqInfo;
import com.qualatia.luwak.inode.exceptions.InodeException;
import com.qualatia.luwak.inode.exceptions.InodeIOException;
import com.qualatia.luwak.inode.exceptions.NoEntryException;
import com.qualatia.luwak.util.FUSEFileHandle;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.linux.LinuxClientFileMetaData;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.unix.UnixDate;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

/**
 * Inode for a file or directory taken from a remote restore file descriptor.
 */
public class RestoreFSSourceInode extends RestoreFSBaseInode 
{
	RemoteRestoreFileDescriptor file;

	public RestoreFSSourceInode(RestoreFSVolume volume, long inodeNum,
			long generation, long parentInodeNum, RemoteRestoreFileDescriptor file) 
	{
		super(volume, inodeNum, generation, parentInodeNum);
		this.file = file;
	}

	@Override
	protected void loadEntries(FUSEReqInfo reqInfo, int flags)
			throws InodeException 
	{
		if (dirEntries.size() > 0)	// Only build the list once, as the other directories do
			return;
		try 
		{
			// Entry inode numbers come from the volume's virtual counter, not from the remote
			// metadata. On IOException the error is logged and any entries already added are kept.
			RemoteRestoreFileDescriptor files[] = file.getChildren();
			for (RemoteRestoreFileDescriptor curFile:files)
			{
				String curName = curFile.getName();
				ClientFileMetaData md = curFile.getMetaData();
				// Every entry takes a virtual inode number, unique across dates and sources
				long inodeNum = volume.getVirtualInodeNum();
				int inodeType;
				// File type 1 is a regular file, 2 a directory; entry types 8 = regular, 4 = directory
				switch (md.getFileType())
				{
				case 1:
					inodeType = 8;
					break;
					
				case 2:
					inodeType = 4;
					break;
					
				// Unknown file types are listed as regular files.
				default:
					inodeType = 8;
				}
				dirEntries.addEntry(inodeNum, inodeType, curName);
				
			}
		} catch (IOException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		
	}

	/**
	 * An inode already held by the inode manager is reused. Otherwise the child is fetched by name
	 * and registered under its entry inode number.
	 */
	@Override
	public FUSEInode<RestoreFSVolume> lookup(FUSEReqInfo reqInfo, String name)
			throws InodeException 
	{
		if (dirEntries.size() == 0)
			loadEntries(reqInfo, 0);
		FUSEDirEntry lookupEntry = dirEntries.getDirEntry(name);
		if (lookupEntry == null)
			throw new NoEntryException();
		RestoreFSInode retrieveInode = volume.getInodeManager().retrieveInode(lookupEntry.getInodeNum());
		if (retrieveInode == null)
		{
			try 
			{
				RemoteRestoreFileDescriptor lookupFile = file.getChild(name);
				long inodeNum = lookupEntry.getInodeNum();
				FUSEAttr attr = attrForFile(lookupFile.getMetaData());
				attr.setInode(inodeNum);
				retrieveInode = new RestoreFSSourceInode(volume, inodeNum, 0, getInodeNum(),lookupFile);
				retrieveInode.setAttr(attr);
				((RestoreFSInodeManager)volume.getInodeManager()).addInode(retrieveInode);
			} catch (IOException e)
			{
				throw new InodeIOException();
			}
		}
		return retrieveInode;
	}

	/**
	 * Example: access mask 0644 with type 1 gives mode 0x8000|0644 = 0100644. The block count is
	 * truncated, so a 1000-byte file gives 1 block. Unknown types are treated as regular files.
	 */
	public static FUSEAttr attrForFile(ClientFileMetaData anyMD) throws InodeException 
	{
		FUSEAttr returnAttr = new FUSEAttr();
		// Linux metadata has no inode number or link count; the caller sets the inode number
		if (!(anyMD instanceof MacOSXFileMetaData))
			return attrForFile(returnAttr, (LinuxClientFileMetaData)anyMD, anyMD.getFileType() == 2 ? 0x4000 : 0x8000);
		MacOSXFileMetaData md = (MacOSXFileMetaData)anyMD;
		returnAttr.setInode(md.getInodeNum());
		int mode = md.getAccessMask();
		// File type 1 is a regular file (S_IFREG), 2 a directory (S_IFDIR)
		switch(md.getFileType())
		{
			case 1:
				mode |= 0x8000;
				break;
			case 2:
				mode |= 0x4000;
				break;
			default:
				mode |= 0x8000;
		}
		returnAttr.setMode(mode);
		returnAttr.setNLink(md.getLinkCount());
		returnAttr.setUID(md.getOwnerID());
		returnAttr.setGID(md.getGroupID());
		returnAttr.setRDev(0);
		returnAttr.setSize(md.getFileLength());
		returnAttr.setBlockSize(512);
		returnAttr.setBlocks(md.getFileLength()/512);
		returnAttr.setATime(new UnixDate(md.getAccessTime()));
		returnAttr.setCTime(new UnixDate(md.getCreateTime()));
		returnAttr.setMTime(new UnixDate(md.getModifyTime()));
		return returnAttr;
	}

	private static FUSEAttr attrForFile(FUSEAttr returnAttr, LinuxClientFileMetaData md, int typeBits)
	{
		returnAttr.setMode(md.getMode() | typeBits);
		returnAttr.setNLink(1);
		returnAttr.setUID(md.getOwnerID());
		returnAttr.setGID(md.getGroupID());
		returnAttr.setSize(md.getFileLength());
		returnAttr.setBlockSize(512);
		returnAttr.setBlocks(md.getFileLength()/512);
		returnAttr.setATime(new UnixDate(md.getAccessTime()));
		returnAttr.setCTime(new UnixDate(md.getCreateTime()));
		returnAttr.setMTime(new UnixDate(md.getModifyTime()));
		return returnAttr;
	}

	/**
	 * Reads go through a file handle on the file package of the backed-up file.
	 */
	@Override
	public FUSEFileHandle open(FUSEReqInfo reqInfo, int flags) throws InodeException
	{
		try
		{
			RestoreFSFileHandle returnHandle = volume.getAdapter().allocateFileHandle();
			returnHandle.setFile(file.getFilePackage(false));
			return returnHandle;
		} catch (IOException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InodeIOException();
		}
	}

	/**
	 * A remote failure is logged and reported as an I/O error.
	 */
	@Override
	public String[] listXAttr(FUSEReqInfo reqInfo) throws InodeException
	{
		try 
		{
			String[] xattrNames = file.listExtendedAttributes(new String[0]);
			return xattrNames;
		} catch (RemoteException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InodeIOException();
		}
	}
}
