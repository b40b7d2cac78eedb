/*
 * Describes one backup source: a whole volume, a path relative to a volume's root, or a FileList.
 * It can also name the user the backup runs as and record the date of the last backup.
 * getBackupSrcRoot turns the volume and relative path into a ClientFile, and getName, getSource
 * and toString each report whichever form is set. The transient volumeRootPath lets getVolume
 * retry the volume lookup when construction could not resolve it. equals and hashCode compare only
 * path, volume and fileList.
 */
package com.qualatia.indelible.server;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.Volume;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public class BackupSrc implements Serializable
{
    static final long serialVersionUID = -8178082986354383569L;
    private Volume volume;
    /**
     * Null when the source is a whole volume or a file list; otherwise a path string relative to
     * the volume's root.
     */
    private String path;
    private FileList fileList;
    /**
     * Stays null until it is set or read; reading it first turns null into the epoch date.
     */
    private Date lastBackup = null;
    /**
     * Not serialized, so after deserialization getVolume can no longer use it to find a missing
     * volume.
     */
    private transient FilePath volumeRootPath;
    private User backupSetUser;
    
    public BackupSrc(Volume newVolume, String value)
    {
        volume = newVolume;
        path = value;
        backupSetUser = null;
    }
    
    /**
     * backupSetUser is left null here.
     */
    public BackupSrc(Volume newVolume)
    {
        volume = newVolume;
        path = null;
    }
    
    public BackupSrc(ClientFile newFile) {
        volume = newFile.getVolume();
        FilePath fullPath = newFile.getFilePath();
        // Example: with volume root /Volumes/X and file /Volumes/X/docs, path becomes "docs".
        path = fullPath.getPathRelativeTo(volume.getRoot().getFilePath()).toString();
	}

    public BackupSrc(FileList newSmartFolder) {
    	fileList = newSmartFolder;
    	path = null;
    	volume = null;
	}
    
    public BackupSrc(Volume newVolume, User backupUser)
    {
        volume= newVolume;
        path = null;
        backupSetUser = backupUser;
    }
    
    public BackupSrc(ClientFile newFile, User backupUser) {
        volume = newFile.getVolume();
        FilePath fullPath = newFile.getFilePath();
        path = fullPath.getPathRelativeTo(volume.getRoot().getFilePath()).toString();
        backupSetUser = backupUser;
	}

    public BackupSrc(FileList newSmartFolder, User backupUser) {
    	fileList = newSmartFolder;
    	path = null;
    	volume = null;
    	backupSetUser = backupUser;
	}

    /**
     * If the given path is the volume's root, path stays null and the source covers the whole
     * volume. On IOException, volume and path both stay null and the error is only logged.
     */
    public BackupSrc(FilePath volumeRootPath, User backupUser)
    {
        this.volumeRootPath = volumeRootPath;
        try
        {
            ClientFile sourceRoot = SystemInfo.getSystemInfo().getClientFileForPath(volumeRootPath);
            volume = sourceRoot.getVolume();
            if (!sourceRoot.getFilePath().equals(volume.getRoot().getFilePath()))
                path = sourceRoot.getFilePath().getPathRelativeTo(volume.getRoot().getFilePath()).toString();
            else
                path = null;
        }
        catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
        backupSetUser = backupUser;
    }

    public User getBackupSetUser()
    {
        return backupSetUser;
    }
    
    public void setBackupSetUser(User owner)
    {
        backupSetUser = owner;
    }

    public FilePath getBackupSrcRootPath()
    {
        FilePath pathValue = null;
        // getBackupSrcRoot is called again in both branches below, so the root is resolved a
        // second time.
        if (getBackupSrcRoot() != null)
        {
            if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && getVolume().isExternal())
            {
                // On Windows, resolve the path of an external volume while running as the backup set user
                SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
                SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
                try
                {
                    SystemInfo.getSystemInfo().getSecurityManager().runAsUser(getBackupSetUser());
                    pathValue = getBackupSrcRoot().getFilePath();
                }
                finally
                {
                    // Runs in finally, so the impersonation ends even if resolving the path
                    // throws.
                    SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
                }
            }
            else
                pathValue = getBackupSrcRoot().getFilePath();
        }
        return pathValue;
    }
    public ClientFile getBackupSrcRoot()
	{
        ClientFile returnFile;
		// Returns null on IOException and when neither path nor volume is set, as for a file-list
		// source.
		if (path != null)
		{
			try
            {
                returnFile = volume.getRelativeClientFile(path);
                returnFile.setBase(returnFile.getFilePath());	// We set the base explicitly here because the relativeness of this path only has meaning within its volume
                return returnFile;
            }
            catch (IOException e)
            {
                Logger	exceptionLogger = Logger.getLogger(getClass());
                exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
                return null;
            }
		}
		else
			if (volume != null)
				return (volume.getRoot());
			else
				return null;
	}
    
	public boolean inBackupSrc(ClientFile checkFile) 
	{
		// Needs a volume-based source, because volume is dereferenced first.
		if (volume.isInVolume(checkFile)
				&& (path == null || isInsideRoot(checkFile.getAbsolutePath(), getBackupSrcRoot().getAbsolutePath())))
					return true;
		return false;
	}

	private static boolean isInsideRoot(String checkPath, String rootPath)
	{
		// Example: with root /a/b, the paths /a/b and /a/b/c match but /a/bc does not; a root that
		// already ends in the separator does not get a second one.
		String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		return checkPath.equals(rootPath) || checkPath.startsWith(prefix);
	}

	public Date getLastBackupDate() 
	{
		if (lastBackup == null)
			lastBackup = new Date(0);
		return lastBackup;
	}
	
	public void setLastBackupDate(Date newLastDate)
	{
		lastBackup = newLastDate;
	}

	public Volume getSourceVolume() 
	{
        // Only a whole-volume source returns its volume here; path-based and file-list sources
        // return null.
        if (path != null)
            return null;
		return volume;
	}
	
	public Volume getVolume()
	{
	    // Resolves the volume lazily when construction left it null but kept the root path.
	    if (volume == null && volumeRootPath != null)
	    {
	        try
            {
                volume = SystemInfo.getSystemInfo().getVolumeManager().getVolumeForPath(volumeRootPath);
            }
            catch (IOException e)
            {
                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
            }
	    }
	    return volume;
	}

	public String getPath() {
		return path;
	}

	public ClientFile getSourceDirectory() 
	{
		// Null for whole-volume and file-list sources; otherwise the resolved root, which can
		// itself be null if resolution fails.
		if (path == null)
			return null;
		return getBackupSrcRoot();
	}

	@Override
	public int hashCode() 
	{
		// Uses path, volume and fileList, the same fields equals compares; backupSetUser and
		// lastBackup take no part.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((path == null) ? 0 : path.hashCode());
		result = PRIME * result + ((volume == null) ? 0 : volume.hashCode());
		result = PRIME * result + ((fileList == null) ? 0 : fileList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
        BackupSrc other = (BackupSrc) obj;
		if (path == null) 
		{
			if (other.path != null)
				return false;
		} 
		else if (!path.equals(other.path))
			return false;
		if (volume == null) 
		{
			if (other.volume != null)
				return false;
		} 
		else if (!volume.equals(other.volume))
			return false;
		if (fileList == null) 
		{
			if (other.fileList != null)
				return false;
		} 
		else if (!fileList.equals(other.fileList))
			return false;
		return true;
	}

	public FileList getFileList()
	{
		return fileList;
	}
	
	public String getName()
	{
	    // The first match wins: the list's name, the root's absolute path (falling back to the raw
	    // path), the volume name, then the last element of volumeRootPath.
	    if (fileList != null)
	        return fileList.getName();
	    if (path != null)
	    {
	        ClientFile root = this.getBackupSrcRoot();
	        return(root != null ? root.getAbsolutePath() : path);
	    }
	    if (volume != null)
	        return(volume.getVolumeName());
	    if (volumeRootPath != null)
	        return volumeRootPath.getName();
	    return null;
	}
	
	public Object getSource()
	{
        // Follows the same order as getName but returns the object itself, so a path source whose
        // root cannot be resolved gives null.
        if (fileList != null)
            return fileList;
        if (path != null)
            return getBackupSrcRoot();
        if (volume != null)
            return(volume);
        return null;
	}

	@Override
	public String toString()
	{
		String returnString = getName();
		// A null name becomes a localized placeholder, so toString never returns null.
		if (returnString == null)
			returnString = Internationalization.__("Unnamed Backup Source");
		
		return returnString;
	}
}
