package com.qualatia.util.macos.macosx;

import com.qualatia.util.BitMask;
import com.qualatia.util.BitTwiddle;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.macos.macosx.nativeifs.MacOSXVolumeAttr;
import com.qualatia.util.macos.macosx.unixerrors.OSXUnixErrorException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Volume on an HFS file system. Files can also be looked up by ID through the /.vol tree.
 */
public class MacOSXHFSVolume extends MacOSXVolume implements Serializable
{
	static final long serialVersionUID = -5469815528545050067L;
	/**
	 * Transient, so it is null after deserialization. In that case getClientFileForFileID throws
	 * IllegalArgumentException.
	 */
	protected transient FilePath dotVolPath;
	
	public MacOSXHFSVolume(MacOSXVolumeCore inCore) throws IOException
	{
        super();
		core = inCore;
		doInit();
	}
	
	protected void doInit() throws IOException
	{
		dotVolPath = FilePath.getFilePath("/.vol/"+volumeDevID);
		super.doInit();
	}
	
	public MacOSXHFSClientFile getClientFile(String basePath, String filePath) throws IOException
	{
        loadCore();
		// Check for a symlink condition.  If filePath is a symlink to a directory mounted on another volume, we're going to report
		// back as if were the mount point.  Note that this will allow you to see what's in the directory but you won't get information
		// about the directory itself.  If we're looking at a normal file or directory it will not appear to be a mount point
		// though it may have other mounted filesystems on it.  We don't really care about those because we're not going to see it
		// anyway.  If a file name does show as a mount point, we're not going to store meta-data about it on this volume but rather
		// on the volume where it's mounted.
        byte [] statBuf = new byte[StatStructure.getBufferSize()];
        boolean isMountPoint = false;
        // lstat examines a symlink itself rather than its target.
        int result = nativeFileUtil.lstat(filePath, statBuf);
        switch(result)
        {
        case 0:
        	break;
        case 2:	// ENOENT
        case 13: // EACCES
        	// Normal conditions
        	break;
        default:
        	throw new IOException("Received system error "+result);
        }
        // A file on a different device than the volume is either elsewhere entirely or a mount
        // point on this volume. The parent's device decides: a parent elsewhere gives null, a
        // parent here marks a mount point.
        if (result == 0)
        {
        	StatStructure stats = StatStructure.getStatStructure(statBuf);
        	if (core != null && core.online && stats.get_st_dev() != volumeDevID)
        	{
        		File thisFile = new File(filePath);
        		String parentPath = thisFile.getParent();
        		byte [] statBuf2 = new byte[StatStructure.getBufferSize()];
        		result = nativeFileUtil.lstat(parentPath, statBuf2);
        		StatStructure stats2 = StatStructure.getStatStructure(statBuf2);
        		if (result != 0 || stats2.get_st_dev() != volumeDevID)
        		{
        			logger.debug("Parent st_dev ("+stats.get_st_dev()+") != volumeDevID ("+volumeDevID+") - returning null from getClientFile");
        			return null;
        		}
        		isMountPoint = true;
        	}
        }
        // check for volume root:
        FilePath checkPath = FilePath.getFilePath(filePath);
        // The volume root always counts as a mount point.
        if (checkPath.equals(volumeRoot.getFilePath()))
        	isMountPoint = true;
        
        MacOSXHFSClientFile returnFile = new MacOSXHFSClientFile(this, basePath, filePath, isMountPoint);
        return returnFile;
	}

	@Override
	protected MacOSXHFSClientFile makeVolumeRoot(String volumePath)
	{
		return new MacOSXHFSClientFile(this, volumePath, volumePath, true);
	}

	
	@Override
	public MacOSXHFSClientFile getClientFile(ClientFile parent, String fileName) throws IOException
	{
        loadCore();
		// Check for a symlink condition.  If childName is a symlink to a directory mounted on another volume, we're going to report
		// back as if were the mount point.  Note that this will allow you to see what's in the directory but you won't get information
		// about the directory itself.  If we're looking at a normal file or directory it will not appear to be a mount point
		// though it may have other mounted filesystems on it.  We don't really care about those because we're not going to see it
		// anyway.  If a file name does show as a mount point, we're not going to store meta-data about it on this volume but rather
		// on the volume where it's mounted.
        if (core == null)
            return null;
        // An empty name refers to the parent itself.
        if (fileName.length() == 0 && parent instanceof MacOSXHFSClientFile)
        	return (MacOSXHFSClientFile)parent;
        byte [] resultBuf = new byte[16];
        String filePath = parent.getAbsolutePath();
        byte [] statBuf = new byte[StatStructure.getBufferSize()];
        // The parent must be a MacOSXHFSClientFile. The casts below throw ClassCastException
        // otherwise.
        int result = nativeFileUtil.lstat(filePath, statBuf);
        StatStructure parentStat = StatStructure.getStatStructure(statBuf);
        int parentDevID = parentStat.get_st_dev();
        if (result == 0 && parentStat.get_st_dev() != volumeDevID)
        {
    		logger.debug("parentDevID ("+parentDevID+") != volumeDevID ("+volumeDevID+") - returning null from getClientFile");
    		return null;
        }
        MacOSXHFSClientFile returnFile;
        // The child is examined only if lstat on the parent did not fail with ENOENT or EACCES. A
        // child on a device other than the volume's is marked as a mount point.
        if (result != 2 && result != 13)
        {
        	filePath += "/"+fileName;
        	byte [] statBuf2 = new byte[StatStructure.getBufferSize()];
        	result = nativeFileUtil.lstat(filePath, statBuf2);
        	StatStructure ourStat = StatStructure.getStatStructure(statBuf2);
        	int ourDevID = ourStat.get_st_dev();
        	if (result == 0 && ourStat.get_st_dev() != volumeDevID)
        	{
        		returnFile =  new MacOSXHFSClientFile(this, (MacOSXHFSClientFile)parent, fileName, true);
        	}
        	else
        	{
        		returnFile = new MacOSXHFSClientFile(this, (MacOSXHFSClientFile)parent, fileName, false);
        	}
        }
        else
        {
            returnFile = new MacOSXHFSClientFile(this, (MacOSXHFSClientFile)parent, fileName, false);
        }
        return returnFile;
	}

	public long getFSID()
    {
        loadCore();
        return 0L;
    }
    
	@Override
	public void enablePermissions()
    {
        loadCore();
        if (core == null)
            return;
        // Remounts in place with update, keeping ro on a read-only volume so the remount does not
        // make it writable. Arguments 3 and 4 are the mounted device and the mount point.
        String [] args = new String[5];   
        args[0] = "/sbin/mount_hfs";
        args[1] = "-o";
        if (isReadOnly())
        	args[2] = "update,ro";
        else
        	args[2] = "update";
        args[3] = core.volumeInfo.get_f_mntfromname();
        args[4] = core.volumeInfo.get_f_mntonname();
        
        // Waits for mount_hfs to finish. A failure to start or an interrupt is logged, not thrown.
        try
        {
            Process hfsMountProc = Runtime.getRuntime().exec(args);
            hfsMountProc.waitFor();
        }
        catch (IOException e)
        {
            Logger logger = Logger.getLogger(getClass());
            logger.error("Caught exception IOException", e);
        }
        catch (InterruptedException e)
        {
            Logger logger = Logger.getLogger(getClass());
            logger.error("Caught exception InterruptedException", e);
        }
    }

	/**
	 * Only directories are resolved. Files and unknown IDs give null.
	 */
	public FilePath getPathForFileID(long fileID) throws IOException
	{
		MacOSXClientFile volFile = getClientFileForFileID(fileID);
		if (volFile == null)
			return null;
		if (volFile.isDirectory())
			return getPathForDirectory(volFile);
		else	// Not a directory
			return null;	// TODO - implement support for files, links and directories
	}

	private MacOSXClientFile getClientFileForFileID(long fileID) throws IllegalArgumentException, IOException
	{
		if (dotVolPath == null)
			throw new IllegalArgumentException("getPathForFileID not supported for this volume");
		
		FilePath volPath = dotVolPath.getChild(Long.toString(fileID));
		MacOSXClientFile volFile = (MacOSXClientFile) SystemInfo.getSystemInfo().getClientFileForPath(volPath);
		return volFile;
	}

	public FilePath getPathForDirectory(ClientFile directory)
	{
		return null;	// TODO - implement support for files, links and directories
	}

	@Override
	public long filesInUse()
	{
		// 12 bytes: a 4-byte length word, then the 8-byte object count read at offset 4. A native
		// error gives 0.
		byte [] resultBuf = new byte[12];
		try
		{
			nativeFileUtil.getattrlist(getRoot().getAbsolutePath(), resultBuf, null, new BitMask<MacOSXVolumeAttr>(MacOSXVolumeAttr.ATTR_VOL_OBJCOUNT), null, null, null, 0);
		}
		catch (OSXUnixErrorException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			return 0L;
		}
		return BitTwiddle.nativeByteArrayToLong(resultBuf, 4);
	}
}
