/*
 * Wraps a local ClientFile as a RestoreFileDescriptor, so a local directory tree can be walked and
 * read through the same interface as a restore source. Most queries go straight to localFile. On
 * Windows, some calls switch to the owner's identity first when the file's volume is remote and no
 * impersonation is already active: backup partial path, metadata, directory test, listing and
 * single-name child lookup. Those calls run SetSecurityTokens, then runAsUser(owner), and then
 * RevertToSelf after the access. Child descriptors share this descriptor's owner and versions
 * array, and listings drop entries named ".indelible-info".
 */
package com.qualatia.indelible.client;

import com.qualatia.util.ClientFile;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLike;
import com.qualatia.util.FileLikeFilenameFilter;
import com.qualatia.util.FilePackage;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.exceptions.ForkNotFoundException;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class LocalFSRestoreFileDescriptor implements RestoreFileDescriptor
{
    private static final long serialVersionUID = 5159881931767162358L;
    /**
     * The file that every query is delegated to; it is protected, so subclasses in the package
     * hierarchy can reach it directly.
     */
    protected ClientFile localFile;
    /**
     * Handed unchanged to every child descriptor built here; getVersions does not read it.
     */
    private Date[] versions;
    /**
     * Optional display name that overrides localFile's own name; only the four-argument
     * constructor sets it, and children never receive one.
     */
    private String name;
    /**
     * User impersonated for remote Windows access and passed to the Windows forms of
     * getFilePackage, isMountPoint and exists.
     */
    private User owner;
    
    public LocalFSRestoreFileDescriptor(User backupSetUser, ClientFile localFile, Date versions[])
    {
        this.localFile = localFile;
        this.versions = versions;
        owner = backupSetUser;
    }

    public LocalFSRestoreFileDescriptor(User backupSetUser, ClientFile localFile, String name, Date versions[])
    {
        this.localFile = localFile;
        this.name = name;
        this.versions = versions;
        owner = backupSetUser;
    }

    /**
     * A null name falls back to localFile's name, so descriptors made by getChild or getChildren
     * always report the file's real name.
     */
    public String getName() {
        if (name != null)
            return name;
        else
            return localFile.getName();
    }

    public String getAbsolutePath() {
        return localFile.getAbsolutePath();
    }
    
    public FilePath getFilePath()
    {
        return localFile.getFilePath();
    }

    public FilePath getBackupPartialPath()
    {
		// On remote Windows volumes, access the file while running as the owner
    	boolean isWinRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && localFile.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
    	// The isImpersanatingUser test skips the switch when an impersonation is already active,
    	// so RevertToSelf here never ends an impersonation begun by a caller.
    	if (isWinRemote)
    	{
    		// Tokens are set before switching to the owner, and RevertToSelf follows the read so
    		// that later calls run as the process again.
    		SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
    		SystemInfo.getSystemInfo().getSecurityManager().runAsUser(owner);
    		FilePath retValue = localFile.getBackupPartialPath();
    		SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
    		return retValue;
    		
    	}
    	else
    		return localFile.getBackupPartialPath();
    }

    public ClientFileMetaData getMetaData() throws IOException {
		// On remote Windows volumes, access the file while running as the owner
    	boolean isWinRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && localFile.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
    	if (isWinRemote)
    	{
    		SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
    		SystemInfo.getSystemInfo().getSecurityManager().runAsUser(owner);
    		// The finally block reverts the identity even when getMetaData throws an IOException.
    		try {
    			return localFile.getMetaData();
    		} finally {
    			SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
    		}
    		
    	}
    	else
    		return localFile.getMetaData();
    }

    public boolean isDirectory() {
		// On remote Windows volumes, access the file while running as the owner
    	boolean isWinRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && localFile.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
    	if (isWinRemote)
    	{
    		SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
    		SystemInfo.getSystemInfo().getSecurityManager().runAsUser(owner);
    		boolean retValue = localFile.isDirectory();
    		SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
    		return retValue;
    		
    	}
    	else
    		return localFile.isDirectory();
    }
    
    public boolean isFile()
    {
    	return localFile.isFile();
    }
    
    /**
     * Rejects only the exact name ".indelible-info" and accepts everything else; list(),
     * getChildren and getNumChildren all share this one static filter.
     */
    static FileLikeFilenameFilter ignoreIndelibleInfo = new FileLikeFilenameFilter()
    {
		private static final long serialVersionUID = 1839070759136831076L;

		@Override
		public boolean accept(FileLike dir, String name) {
		    if (name.equals(".indelible-info"))
		        return false;
		    else
		        return true;
		}
    };
    @Override
    public RestoreFileDescriptor[] getChildren() throws IOException
    {
        if (isDirectory())
        {
            // Listing goes through list(filter), so the names are read under impersonation when
            // needed; the per-child getChild calls below are made without it.
            String[] fileNames = list(ignoreIndelibleInfo);
            if (fileNames == null)
                return null;
            // One descriptor is made per surviving name, so a directory holding a, .indelible-info
            // and b yields two children; a non-directory yields null, not an empty array.
            RestoreFileDescriptor returnChildren[] = new RestoreFileDescriptor[fileNames.length];
            for (int curFileNum = 0; curFileNum < fileNames.length; curFileNum++)
            {
                returnChildren[curFileNum] = new LocalFSRestoreFileDescriptor(owner, localFile.getChild(fileNames[curFileNum]), versions);
            }
            return returnChildren;
        }
        return null;
    }

    @Override
    public String[] list() throws IOException {
        return list(ignoreIndelibleInfo);
    }
    
    @Override
    public int getNumChildren() throws IOException {
        // Counts the names after filtering, so ".indelible-info" is never included in the total.
        return list(ignoreIndelibleInfo).length;
    }

    public String[] list(FileLikeFilenameFilter filter) throws IOException
    {
        // Raw names are read first, possibly as the owner, and then filtered by the calling
        // identity; the filter receives localFile as its directory argument.
        String baseNames[] = null;
        boolean isWinRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && localFile.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
    	if (isWinRemote)
    	{
    		SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
    		SystemInfo.getSystemInfo().getSecurityManager().runAsUser(owner);
    		try {
    			baseNames = localFile.list();
    		} finally {
    			SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
    		}
    	}
    	else 
    		baseNames = localFile.list();
    	ArrayList<String> returnList = new ArrayList<String>();
    	for (String curBase:baseNames)
    	{
    		// A null filter keeps every name.
    		if (filter == null || filter.accept(localFile, curBase))
				returnList.add(curBase);
    	}
		// The array is sized to the kept names, so toArray fills it in place and returns it.
		String returnNames[] = new String[returnList.size()];
		returnNames = returnList.toArray(returnNames);
		return returnNames;
    }

    @Override
	public String[] listExtendedAttributes(String[] ignoreNames)
	{
		// Local files report no extended attributes, whatever names are passed in.
		return new String[0];
	}

    @Override
	public RestoreFileDescriptor getChild(String childName) 
    throws IOException
    {
    	ClientFile baseName = 	null;
    	boolean isWinRemote = SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && localFile.getVolume().isRemote() && !SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser();
    	if (isWinRemote)
    	{
    		SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
    		SystemInfo.getSystemInfo().getSecurityManager().runAsUser(owner);
    		baseName = localFile.getChild(childName);
    		SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
    	}
    	else
    		baseName = localFile.getChild(childName);
	    // The child keeps the owner and versions but has no name override.
	    return new LocalFSRestoreFileDescriptor(owner, baseName, versions);
	}

    @Override
	public RestoreFileDescriptor getChild(FilePath childPath) 
    throws IOException
    {
	    // Walks the path one component at a time, starting from this descriptor. An absolute path
	    // skips component 0. For example, an absolute path with components root, a, b resolves to
	    // this.getChild("a").getChild("b"). An absolute single-component path returns this
	    // descriptor unchanged.
	    RestoreFileDescriptor curFile = this;
	    if (!childPath.isAbsolute() || childPath.getNumComponents() != 1)
	    {
	    	int startComponent = 0;
	    	if (childPath.isAbsolute())
	    		startComponent = 1;
	        for (int curComponentNum = startComponent; curComponentNum < childPath.getNumComponents(); curComponentNum++)
	        {
	            curFile = curFile.getChild(childPath.getComponent(curComponentNum));
	        }
	    }
	    return curFile;
	}

    @Override
    public long lastModified() {
        return localFile.lastModified();
    }
    @Override
    public long length() {
        return localFile.length();
    }
    
    @Override
	public long totalLength() {
		return localFile.totalLength();
	}

    @Override
    public FilePackage getFilePackage(boolean createMetadata) {
    	try {
			// Only the Windows branch passes owner and createMetadata; on other systems
			// createMetadata has no effect.
			if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
				return FilePackage.getFilePackage(owner, localFile.getFilePath(), localFile, createMetadata);
			else
				return FilePackage.getFilePackage(localFile.getFilePath(), localFile);
		} catch (ForkNotFoundException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
		}
		// Both exception kinds are logged, and the caller gets null instead of a package.
		return null;
    }

    @Override
    public boolean isMountPoint() {
    	// Windows checks are made on behalf of owner; other systems use the plain check.
    	if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
    		return localFile.isMountPoint(owner);
    	else
    		return localFile.isMountPoint();
    }

    @Override
    public boolean exists() {
    	if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
    		return localFile.exists(owner);
    	else
    		return localFile.exists();
    }
	
    @Override
	public VersionInfo[] getVersions() throws IOException
	{
		// Always empty, whatever the versions field holds.
		return new VersionInfo[0];
	}

	@Override
	public int getNumForks()
	{
		return localFile.getNumForks();
	}

	@Override
	public String[] getForkNames()
	{
		return localFile.getForkNames();
	}

	@Override
	public InputStream getForkInputStream(String streamName) throws ForkNotFoundException
	{
		return localFile.getForkInputStream(streamName);
	}

	@Override
	public OutputStream getForkOutputStream(String streamName) throws ForkNotFoundException
	{
		return localFile.getForkOutputStream(streamName);
	}
	@Override
	public InputStream getForkInputStream(String streamName, boolean noCache) throws ForkNotFoundException
	{
		return localFile.getForkInputStream(streamName, noCache);
	}

	@Override
	public OutputStream getForkOutputStream(String streamName, boolean noCache) throws ForkNotFoundException
	{
		return localFile.getForkOutputStream(streamName, noCache);
	}


	@Override
	public boolean InitUtils() throws  IOException
	{
		// There is nothing to initialise for local files, so this reports success at once.
		return true;
	}

}
