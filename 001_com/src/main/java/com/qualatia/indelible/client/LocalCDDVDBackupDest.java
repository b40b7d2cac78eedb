/*
 * Describes a CD or DVD backup destination: the media set it writes to, disc and media settings,
 * and the path used as its root on the disc. getLocalCDDVDBackupDest picks an OS-specific subclass
 * by class name and builds it reflectively, so callers get a platform implementation without
 * naming it. The media set is held through an IndelibleObjectHandle and fetched on demand by
 * getMediaSet and getName. Both getRestoreServer overloads refuse restores, checkForKeyChange
 * always reports no change, and equals and hashCode extend the parent's comparison with the CD/DVD
 * settings.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.RestoreLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.MediaSet;
import com.qualatia.indelible.client.mediasets.VolumeSet;
import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.indelible.oid.InventoryID;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.LocalCDDVDBackupFormat;
import com.qualatia.indelible.server.LocalFSBackupFormat;
import com.qualatia.indelible.server.RestoreServer;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FilePath;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

/**
 * This class provides all the information required to back up and restore to a local destination.
 *
 */
public abstract class LocalCDDVDBackupDest extends com.qualatia.indelible.client.LocalFSBackupDest
{
	static final long serialVersionUID = -535490870556527005L;
    
	/**
	 * setMediaType and setCdFormat store any int; this class never checks the values against these
	 * constants.
	 */
	public static final int kEitherMediaOK = 0;
    public static final int kCDMedia = 1;
    public static final int kDVDMedia = 2;
    
    public static final int kHFSFormatCD = 0;
    public static final int kHybridFormatCD = 1;
    public static final int kISOFormatCD = 2;
    
    /**
     * The media set is kept as a handle rather than as the MediaSet itself. Null means there is no
     * media set, and getMediaSet then returns null.
     */
    protected IndelibleObjectHandle<MediaSet> mediaSetHandle;
    protected int mediaType;
    protected int cdFormat;
    protected int numberOfCopies;
    protected boolean multipleSessions;
    protected boolean splitLargeFiles;
    protected boolean storeCatalog;
    protected boolean useMediaInDrive;
    protected boolean prestage;
    
    /**
     * The no-arg constructor sets rootPath to "/". When incrementalPath is non-null, getRootPath
     * returns it instead.
     */
    protected FilePath rootPath;
    protected FilePath incrementalPath;

    /**
     * Transient, so it is not serialized. getVolumeFormat(boolean, Logger) calls
     * createVolumeFormat before returning it when asked to create.
     */
    protected transient LocalFSBackupFormat volumeFormat;

	public LocalCDDVDBackupDest()
	{
		super();
		rootPath = FilePath.getFilePath("/");
	}
    
    /**
     * Always reports no key change, so LocalBackupDest.writeInfo never throws
     * KeysDontMatchException for a subclass that keeps this method.
     */
    @Override
    public boolean checkForKeyChange() throws IOException
    {
        return false;
    }

    /**
     * 
     * Returns a new LocalCDDVDBackupDest subtype via Class.forName
     */
    public static LocalCDDVDBackupDest getLocalCDDVDBackupDest()
    {
        return newLocalCDDVDBackupDest(null);
    }
    
    /**
     * Chooses the implementation class from the OS that SystemInfo reports. On any other OS
     * className stays null and Class.forName fails. Every failure, including a missing class or
     * constructor, is logged and turned into InternalError, so the method never returns null.
     */
    private static LocalCDDVDBackupDest newLocalCDDVDBackupDest(Object destination) throws InternalError
    {
        LocalCDDVDBackupDest returnDest = null;
        System.getProperty("os.name");
        String className = null;
        Logger logger = Logger.getLogger(LocalFSBackupDest.class);
        if (SystemInfo.getSystemInfo().getOSType() == OSType.kMacOSX)
        	className = "com.qualatia.indelible.client.macos.macosx.MacOSXLocalCDDVDBackupDest";
        if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows)
        	className = "com.qualatia.indelible.client.windows.WindowsLocalCDDVDBackupDest";
        if (SystemInfo.getSystemInfo().getOSType() == OSType.kLinux)
        	className = "com.qualatia.indelible.client.linux.LinuxLocalCDDVDBackupDest";
    	try
        {
            Class<LocalCDDVDBackupDest> localFSDestClass = (Class<LocalCDDVDBackupDest>) Class.forName(className);
            Class [] constructorArgClasses = null;
            // ClientFile and VolumeSet arguments are matched to constructors declared with exactly
            // those types, so subclass instances still find them. Any other object needs a public
            // constructor taking its exact runtime class, and null selects the public no-arg
            // constructor.
            if (destination instanceof ClientFile)
                constructorArgClasses = new Class[]{ClientFile.class};
            if (destination instanceof VolumeSet)
                constructorArgClasses = new Class[]{VolumeSet.class};
            if (destination == null)
            	constructorArgClasses = new Class [0];	// This will require that the user use empty create routine
            if (constructorArgClasses == null)
            	constructorArgClasses = new Class[]{destination.getClass()};
            Constructor<LocalCDDVDBackupDest> localCDDVDBackupDestConstructor = localFSDestClass.getConstructor(constructorArgClasses);
            Object [] constructorArgs;
            if (destination != null)
            {
            	constructorArgs = new Object[1];
            	constructorArgs[0] = destination;
            }
            else
            {
            	constructorArgs = new Object [0];
            }
            returnDest = localCDDVDBackupDestConstructor.newInstance(constructorArgs);
        }
        catch (Exception e)
        {
            logger.error(new ErrorLogMessage("Could not create LocalFSBackupDest"), e);
        }
        if (returnDest == null)
        {
            throw new InternalError("Could not create LocalFSBackupDest");
        }
        return returnDest;
    }

    @Override
    public abstract String getCompressedFileExtension();
    
    @Override
    public abstract String getEncryptedFileExtension();
    
    /**
     * Creates the formatter at most once per instance. The outer check skips the lock once the
     * formatter is set, and the check inside the lock stops two threads that both saw null from
     * each building one.
     */
    private void initDateFormatter()
    {
        if (dateFormatter == null)
           {
               synchronized(this)
               {
            	   if (dateFormatter == null)
            	   {
            		   SimpleDateFormat   newDateFormatter = createDateFormatter();
            		   dateFormatter = newDateFormatter;
            	   }
               }
           }
    }

    
    @Override
    public DestinationType getDestinationType()
    {
    	return DestinationType.kCDDVDDestination;
    }

    public FilePath getRootPath()
	{
		if (incrementalPath != null)
			return incrementalPath;
		return rootPath;
	}


	public MediaSet getMediaSet() throws RemoteException, IOException
	{
		if (mediaSetHandle != null)
			return mediaSetHandle.getObject();
		return null;
	}


	/**
	 * Passing null clears the handle, so getMediaSet then returns null and getName falls back to
	 * "CD/DVD".
	 */
	public void setMediaSet(MediaSet mediaSet)
	{
		if (mediaSet != null)
			mediaSetHandle = new IndelibleObjectHandle<MediaSet>(mediaSet);
		else
			mediaSetHandle = null;
	}


	public boolean isPrestage()
	{
		return prestage;
	}


	public void setPrestage(boolean prestage)
	{
		this.prestage = prestage;
	}


	public int getCdFormat()
	{
		return cdFormat;
	}


	public void setCdFormat(int cdFormat)
	{
		this.cdFormat = cdFormat;
	}


	public int getMediaType()
	{
		return mediaType;
	}


	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}


	public boolean isMultipleSessions()
	{
		return multipleSessions;
	}


	public void setMultipleSessions(boolean multipleSessions)
	{
		this.multipleSessions = multipleSessions;
	}


	public int getNumberOfCopies()
	{
		return numberOfCopies;
	}


	public void setNumberOfCopies(int numberOfCopies)
	{
		this.numberOfCopies = numberOfCopies;
	}


	public boolean isSplitLargeFiles()
	{
		return splitLargeFiles;
	}


	public void setSplitLargeFiles(boolean splitLargeFiles)
	{
		this.splitLargeFiles = splitLargeFiles;
	}


	public boolean isStoreCatalog()
	{
		return storeCatalog;
	}


	public void setStoreCatalog(boolean storeCatalog)
	{
		this.storeCatalog = storeCatalog;
	}


	public boolean isUseMediaInDrive()
	{
		return useMediaInDrive;
	}


	public void setUseMediaInDrive(boolean useMediaInDrive)
	{
		this.useMediaInDrive = useMediaInDrive;
	}


	/**
	 * volumeSetHandle comes from the parent class. An IOException while fetching the set is
	 * rethrown as InternalError, so callers see no checked exception.
	 */
	@Override
	public VolumeSet getVolumeSet()
	{
		VolumeSet returnSet = null;
        if (volumeSetHandle != null) 
		{
			try {
				returnSet = volumeSetHandle.getObject();
			} catch (IOException e) {
				throw new InternalError("Could not retrieve media set");
			}
		}
		return returnSet;
	}


	@Override
	public LocalFSBackupFormat getVolumeFormat()
	{
		return volumeFormat;
	}

    /**
     * Both restore entry points throw: this overload with UnsupportedOperationException, and the
     * one taking a trash-can owner with IllegalArgumentException.
     */
    @Override
    public RestoreServer getRestoreServer(String backupDestFolder, InventoryID tempInventoryID, boolean deleteInventoryOnClose, LoggerGroup<RestoreLoggerPhases> logger, boolean readOnly) throws IOException, KeysDontMatchException
    {
        // This should never be called
        throw new UnsupportedOperationException();
    }

	public RestoreServer getRestoreServer(String backupDestFolder,
			User trashCanOwner, InventoryID tempInventoryID,
			boolean deleteInventoryOnClose, LoggerGroup<RestoreLoggerPhases> logger, boolean readOnly) throws IOException, KeysDontMatchException
	{
		throw new IllegalArgumentException("Can't do a restore with a CDDVDBackupDest");
	}

	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.LocalCDDVDBackupDest#toString()
	 */
	@Override
	public String toString()
	{
		return "CD/DVD";
	}
    
    @Override
    public boolean needsRemoteBackupServer()
    {
        return false;
    }

	@Override
	public abstract String getInfoFileName();


	@Override
	public abstract String getInfoDirName();


	@Override
	public abstract String getFileListFileName();

    /**
     * When create is true, createVolumeFormat runs first. The cast needs the stored format to be a
     * LocalCDDVDBackupFormat; a null volumeFormat comes back as null.
     */
    public LocalCDDVDBackupFormat getVolumeFormat(boolean create, Logger logger)
    {
        if (create)
            createVolumeFormat(logger);
        return (LocalCDDVDBackupFormat)volumeFormat;
    }

    /**
     * Returns the user-friendly name of this destination: the media set's name, or "CD/DVD"
     * if there is none.
     */

    @Override
    public String getName()
    {
        String returnName = null;
        
        try
        {
            // The handle's object is fetched twice, once for the null check and once for the name.
            // Fetch errors are logged and leave the fallback name in place.
            if (mediaSetHandle != null && mediaSetHandle.getObject() != null)
                returnName = mediaSetHandle.getObject().getName();
        } catch (RemoteException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        } catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
        if (returnName == null)
            returnName = "CD/DVD";
        return returnName;
    }


	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.LocalFSBackupDest#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Starts from the parent's hash and folds in each CD/DVD field, multiplying by 31 at every
		// step; booleans contribute 1231 or 1237, the values Boolean.hashCode gives. These are the
		// same fields equals compares, so equal objects hash equally, while rootPath,
		// incrementalPath and volumeFormat take part in neither method.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + cdFormat;
		result = prime
				* result
				+ ((mediaSetHandle == null) ? 0 : mediaSetHandle.hashCode());
		result = prime * result + mediaType;
		result = prime * result + (multipleSessions ? 1231 : 1237);
		result = prime * result + numberOfCopies;
		result = prime * result + (prestage ? 1231 : 1237);
		result = prime * result + (splitLargeFiles ? 1231 : 1237);
		result = prime * result + (storeCatalog ? 1231 : 1237);
		result = prime * result + (useMediaInDrive ? 1231 : 1237);
		return result;
	}


	/* (non-Javadoc)
	 * @see com.qualatia.indelible.client.LocalFSBackupDest#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// super.equals runs first. The getClass test then makes instances of two different
		// subclasses unequal even when every field matches.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocalCDDVDBackupDest other = (LocalCDDVDBackupDest) obj;
		if (cdFormat != other.cdFormat)
			return false;
		if (mediaSetHandle == null)
		{
			if (other.mediaSetHandle != null)
				return false;
		} else if (!mediaSetHandle.equals(other.mediaSetHandle))
			return false;
		if (mediaType != other.mediaType)
			return false;
		if (multipleSessions != other.multipleSessions)
			return false;
		if (numberOfCopies != other.numberOfCopies)
			return false;
		if (prestage != other.prestage)
			return false;
		if (splitLargeFiles != other.splitLargeFiles)
			return false;
		if (storeCatalog != other.storeCatalog)
			return false;
		if (useMediaInDrive != other.useMediaInDrive)
			return false;
		return true;
	}
}
