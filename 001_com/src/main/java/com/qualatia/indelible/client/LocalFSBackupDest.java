/*
 * Abstract base for a backup destination kept on a filesystem volume, located by a volume plus a
 * path relative to that volume's root, or by a handle to a multi-volume set. The static factory
 * picks an operating-system subclass by class name and builds it through reflection. readInfo
 * parses an XML info file in an info directory under the root to rebuild the options, the sync
 * state, the missing-items action and, for password-protected destinations, the serialized
 * encryption keys. Every option change clears the cached volumeFormat, and getVolumeFormat lazily
 * rebuilds a versioned, incremental or plain format, which getBackupServer opens and wraps in a
 * LocalFSBackupServer.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.client.executor.BackupLoggerPhases;
import com.qualatia.indelible.client.logging.LoggerGroup;
import com.qualatia.indelible.client.mediasets.MediaSetExhaustedException;
import com.qualatia.indelible.client.mediasets.VolumeListSet;
import com.qualatia.indelible.client.mediasets.VolumeSet;
import com.qualatia.indelible.client.objectstorage.IndelibleObjectHandle;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;
import com.qualatia.indelible.server.BackupDest;
import com.qualatia.indelible.server.BackupDestOption;
import com.qualatia.indelible.server.BackupServer;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.DestinationType;
import com.qualatia.indelible.server.DiscInfo;
import com.qualatia.indelible.server.DiscInfoParseHandler;
import com.qualatia.indelible.server.IncrementalLocalFSBackupFormat;
import com.qualatia.indelible.server.LocalFSBackupFormat;
import com.qualatia.indelible.server.LocalFSBackupServer;
import com.qualatia.indelible.server.LocalFSVolumeUtils;
import com.qualatia.indelible.server.VersionedLocalFSBackupFormat;
import com.qualatia.util.ClientFile;
import com.qualatia.util.EncryptionKeys;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.jdk14keycompat.PublicKeyWorkaroundInputStream;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.XMLDocParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.PublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serializable; volumeFormat is transient, so a deserialized instance starts with no format and
 * rebuilds one on the first getVolumeFormat call.
 */
public abstract class LocalFSBackupDest extends LocalBackupDest implements Serializable
{
	static final long serialVersionUID = 3738047390180508252L;

	/**
	 * Volume that holds the destination; together with path it yields the root in getRoot, and
	 * equals and hashCode compare on both.
	 */
	protected Volume destinationVolume;
    /**
     * Set only by setVolumeSet and cleared by setRoot; while null the destination is treated as a
     * single volume and advanceToNextVolume refuses to advance.
     */
    protected IndelibleObjectHandle<VolumeSet>volumeSetHandle;
    /**
     * Path of the root relative to destinationVolume's root, kept without leading separators;
     * empty when the root is the volume root itself.
     */
    protected String path;
    
    public LocalFSBackupDest()
    {
    	super();
    	// This runs the subclass's getVolumeUtils before the subclass constructor body has run, so
    	// an override must not rely on fields that constructor sets.
    	getVolumeFormat();		// Trick to make sure we create the right volume format
    }
    /**
     * Lazily creates the shared date formatter used by getIncrementalInfo. The synchronized
     * recheck stops two threads from both creating one, and the formatter is built in a local so
     * the field is assigned only once the formatter is complete.
     */
    private void initDateFormatter()
    {
        if (dateFormatter == null)
        {
            synchronized(this)
            {
                if (dateFormatter == null)
                {
                    SimpleDateFormat newDateFormatter = createDateFormatter();
                    dateFormatter = newDateFormatter;
                }
            }
        }
    }
    
       
    /**
     * Delegates to the reflective factory, which returns the subclass for the running operating
     * system.
     */
    public static LocalFSBackupDest getLocalFSBackupDest(ClientFile destination)
    {
        return newLocalFSBackupDest(destination);
        
    }
    
    /**
     * Same factory for a VolumeSet destination; the result is the same kind of object, typed only
     * as LocalBackupDest.
     */
    public static LocalBackupDest getLocalFSBackupDest(VolumeSet destination)
    {
        return newLocalFSBackupDest(destination);
    }
    
    /**
     * AIX, BSD and Solaris throw UnsupportedOperationException before any reflection. Every
     * failure after a class name is chosen is logged and turned into InternalError, so callers
     * never receive null.
     */
    private static LocalFSBackupDest newLocalFSBackupDest(Object destination) throws InternalError
    {
        LocalFSBackupDest returnDest = null;
        String className = null;
        Logger logger = Logger.getLogger(LocalFSBackupDest.class);
        switch(SystemInfo.getSystemInfo().getOSType())
        {
        
        case kAIX:
            throw new UnsupportedOperationException();
        case kBSD:
            throw new UnsupportedOperationException();
            
        case kLinux:
        	className = "com.qualatia.indelible.client.linux.LinuxLocalFSBackupDest";
            break;
            
        case kMacOSX:
            className = "com.qualatia.indelible.client.macos.macosx.MacOSXLocalFSBackupDest";
            break;
        case kSolaris:
            throw new UnsupportedOperationException();
        case kWindows:
            className = "com.qualatia.indelible.client.windows.WindowsLocalFSBackupDest";
            
            break;

        }
        try
        {
            Class<?>localFSDestClass = Class.forName(className);
            // The constructor is looked up by the declared type ClientFile or VolumeSet rather
            // than the runtime class, so a subclass instance of either still finds the matching
            // constructor. Only other objects are matched on their exact class, and getConstructor
            // finds public constructors only.
            Class<?> [] constructorArgClasses = null;
            if (destination instanceof ClientFile)
                constructorArgClasses = new Class [] {ClientFile.class};
            if (destination instanceof VolumeSet)
                constructorArgClasses = new Class [] {VolumeSet.class};
            if (constructorArgClasses == null)
                constructorArgClasses = new Class [] {destination.getClass()};
            Constructor<?> localFSBackupDestConstructor = localFSDestClass.getConstructor(constructorArgClasses);
            // A constructor that throws arrives here wrapped by reflection and is caught by the
            // generic catch below, together with lookup and cast failures.
            returnDest = (LocalFSBackupDest) localFSBackupDestConstructor.newInstance(new Object[] {destination});
        } catch (Exception e)
        {
            
            logger.error(new ErrorLogMessage("Could not create LocalFSBackupDest"), e);
        }
        // returnDest stays null on any caught exception, so the logged error is always followed by
        // this InternalError.
        if (returnDest == null)
            throw new InternalError("Could not create LocalFSBackupDest");
        return returnDest;
    }
    
    @Override
    public DestinationType getDestinationType()
    {
        return DestinationType.kVolumeDestination;
    }
    
    @Override
    public void writeInfo() throws IOException, KeysDontMatchException
    {
        // The info file is written only into an existing root; a root that cannot be resolved or
        // is missing on disk is reported as an IOException.
        ClientFile root = getRoot(); 
        if (root != null && root.exists())
            writeInfo(root);
        else
            throw new IOException("root is null or does not exist");
        
    }
    
    @Override
    public boolean hasInfo() throws IOException
    {
        // Both the info directory and the info file inside it must exist; an existing directory
        // with no file counts as having no info.
        File destInfoDir = new File(getRoot(), getInfoDirName());
        File destInfoFile = new File(destInfoDir, getInfoFileName());        
        if (destInfoDir.exists() && destInfoFile.exists())
            return true;
        return false;
        
    }


    /**
     * Reads just enough of the info file to figure out if we need a sync time and if so, grab it
     */
    public void readLastSyncDate() throws IOException
    {
        // Unlike readInfo this does not reset the options, so kSynchronizeDest is added on top of
        // whatever options are already set. A missing file, an unreadable file or bad XML all make
        // the method return quietly.
        ClientFile root = getRoot();
        if (root != null && root.exists())
        {
            File destInfoDir = new File(root, getInfoDirName());
            File destInfoFile = new File(destInfoDir, getInfoFileName());
            
            if (!hasInfo())
                return;
            
            Document infoFileDoc = null;
            try
            {
                FileInputStream infoFileIn = new FileInputStream(destInfoFile);
                try
                {
                    infoFileDoc = XMLUtils.getDocument(infoFileIn);
                } catch (SAXException e)
                {
                    return;
                }
                finally
                {
                    // Closing in finally releases the file even when parsing throws; the SAX error
                    // is then swallowed by the return above.
                    infoFileIn.close();
                }
            } catch (IOException e)
            {
                return;
            }
            Element rootElem = infoFileDoc.getDocumentElement();
            String synchronizeVal = XMLUtils.getNodeValue(rootElem, "synchronize");
            // Sync data is taken only when the synchronize value starts with Y. A missing or
            // non-numeric lastSyncTime becomes 0, which is the epoch date, and a missing
            // syncSource clears any earlier source.
            if (synchronizeVal != null && isYes(synchronizeVal))
            {
                addOption(BackupDest.kSynchronizeDest);
                String lastSyncVal = XMLUtils.getNodeValue(rootElem, "lastSyncTime");
                String syncPartnerVal = XMLUtils.getNodeValue(rootElem, "syncSource");
                long lastSyncMS;
                if (lastSyncVal != null)
                {
                    try
                    {
                        lastSyncMS = Long.parseLong(lastSyncVal);
                    } catch (NumberFormatException e)
                    {
                        lastSyncMS = 0;
                    }
                }
                else
                    lastSyncMS = 0;
                lastSyncTime = new Date(lastSyncMS);
                if (syncPartnerVal != null)
                    syncSource = new File(syncPartnerVal);
                else
                    syncSource = null;
            }
        }
    }
    @Override
    /**
     * Reads the destination option info
     */
    public void readInfo() throws IOException
    {
        // Options are rebuilt from scratch. A root with no info file is treated as a clone
        // destination, while a file with bad XML fails with IOException rather than falling back.
        ClientFile root = getRoot();
        if (root != null && root.exists())
        {
            resetOptions();
            File destInfoDir = new File(root, getInfoDirName());
            File destInfoFile = new File(destInfoDir, getInfoFileName());
            
            if (!hasInfo())
            {
                // This goes through the overridden setOptions, which checks multi-volume sets and
                // drops the cached volume format.
                setOptions(new BackupDestOption[] {BackupDest.kCloneDest});
                return;
            }
            
            FileInputStream infoFileIn = new FileInputStream(destInfoFile);
            Document infoFileDoc;
            try
            {
                infoFileDoc = XMLUtils.getDocument(infoFileIn);
            } catch (SAXException e)
            {
                throw new IOException("SAXException reading XML data");
            }
            finally
            {
                infoFileIn.close();
            }
            Element rootElem = infoFileDoc.getDocumentElement();
            String compressedVal = XMLUtils.getNodeValue(rootElem, "compressed");
            String incrementalVal = XMLUtils.getNodeValue(rootElem, "incremental");
            String versionedVal = XMLUtils.getNodeValue(rootElem, "versioned");
            String versionedRemovableVal = XMLUtils.getNodeValue(rootElem, "versionedRemovable");
            String passwordProtectedVal = XMLUtils.getNodeValue(rootElem, "passwordProtected");
            String synchronizeVal = XMLUtils.getNodeValue(rootElem, "synchronize");
            String createNewFoldersVal = XMLUtils.getNodeValue(rootElem, "createNewFolders");
            String missingItemsActionVal = XMLUtils.getNodeValue(rootElem, "missingItemsAction");
            String hintVal = XMLUtils.getNodeValue(rootElem, "hint");
            
            boolean compressed = false, passwordProtected = false;
            // Starts true and is cleared by incremental, versioned, versionedRemovable or
            // synchronize; compressed and password protection leave a destination a simple copy.
            boolean isSimpleCopy = true;
            int newMissingItemsActionInt;
            if (compressedVal != null && isYes(compressedVal))
                addOption(BackupDest.kCompressedDest);
            if (passwordProtectedVal != null && isYes(passwordProtectedVal))
                addOption(BackupDest.kPasswordProtectedDest);
            if (incrementalVal != null && isYes(incrementalVal))
            {
                addOption(BackupDest.kIncrementalDest);
                isSimpleCopy = false;
            }
            if (versionedVal != null && isYes(versionedVal))
            {
                addOption(BackupDest.kVersionedDest);
                isSimpleCopy = false;
            }
            if (versionedRemovableVal != null && isYes(versionedRemovableVal))
            {
                addOption(BackupDest.kVersionedRemovableDest);
                isSimpleCopy = false;
            }
            
            if (synchronizeVal != null && isYes(synchronizeVal))
            {
                isSimpleCopy = false;
                // Same parsing as readLastSyncDate: an absent or unparseable lastSyncTime gives
                // the epoch, and an absent syncSource sets the source to null.
                addOption(BackupDest.kSynchronizeDest);
                String lastSyncVal = XMLUtils.getNodeValue(rootElem, "lastSyncTime");
                String syncPartnerVal = XMLUtils.getNodeValue(rootElem, "syncSource");
                long lastSyncMS;
                if (lastSyncVal != null)
                {
                    try
                    {
                        lastSyncMS = Long.parseLong(lastSyncVal);
                    } catch (NumberFormatException e)
                    {
                        lastSyncMS = 0;
                    }
                }
                else
                    lastSyncMS = 0;
                lastSyncTime = new Date(lastSyncMS);
                if (syncPartnerVal != null)
                    syncSource = new File(syncPartnerVal);
                else
                    syncSource = null;
            }
            if (isSimpleCopy)
                addOption(BackupDest.kSimpleCopyDest);
            
            if (createNewFoldersVal != null && isYes(createNewFoldersVal))
                addOption(BackupDest.kCreateNewFolders);
            
            // 256 = leave missing items, 512 = delete missing items, 1024 = move missing items to trash
            if (getOptions().isIncremental() || getOptions().isVersioned())
                newMissingItemsActionInt = 256;
            else
                newMissingItemsActionInt = 512;
            // An unparseable value keeps the type-based default above; a numeric value outside
            // 256, 512 and 1024 becomes 256. For example "2048" gives 256, while "abc" on a
            // destination that is neither incremental nor versioned stays 512.
            if (missingItemsActionVal != null)
            {
                try
                {
                    newMissingItemsActionInt = Integer.parseInt(missingItemsActionVal);
                } catch (NumberFormatException e)
                {
                    
                }
                if (newMissingItemsActionInt != 512 && newMissingItemsActionInt != 256 && newMissingItemsActionInt != 1024)
                    newMissingItemsActionInt = 256;
            }


            // The value is always one of the three cases here, so exactly one missing-items option
            // is added.
            switch (newMissingItemsActionInt)
            {
            case 256:
                addOption(BackupDest.kLeaveMissingItems);
                break;
            case 512:
                addOption(BackupDest.kDeleteMissingItems);
                break;
            case 1024:
                addOption(BackupDest.kMoveMissingItemsToTrash);
                break;
            }
            
            // The hint is cleared first so a destination without a password keeps no hint from an
            // earlier read; a hint is applied only with a password.
            setEncryptionHint("");
            if (getOptions().isPasswordProtected())
            {
                File keyFile = new File(destInfoDir, getKeyFileName());
                // A password-protected destination must have its key file; a missing file makes
                // FileInputStream throw out of readInfo.
                FileInputStream keyFileIn = new FileInputStream(keyFile);
                ObjectInputStream objectIn;
                // Runtimes whose version string starts with 1.4 use a plain ObjectInputStream; all
                // others read the key file through PublicKeyWorkaroundInputStream.
                if (System.getProperty("java.version").startsWith("1.4"))
                    objectIn = new ObjectInputStream(keyFileIn);
                else
                    objectIn = new PublicKeyWorkaroundInputStream(keyFileIn);
         
                try {
                    // Deserialization failures are only printed, so the previous encryption keys
                    // stay in place and readInfo still succeeds.
                    setEncryptionKeys((EncryptionKeys)objectIn.readObject());
                } catch (OptionalDataException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                objectIn.close();
                if (hintVal != null)
                    setEncryptionHint(hintVal);
            }
                

        }
        else
            throw new IOException("root is null or does not exist");
    }
    
    /**
     * Case-insensitive test of the first character: "yes", "Y" and "yellow" pass, while "no" and
     * "" fail. A null argument would throw, so every caller checks for null first.
     */
    protected boolean isYes(String checkStr)
    {
        return checkStr.toUpperCase().startsWith("Y");
    }
    public Date getLastSyncTime()
    {
        return lastSyncTime;
    }
    public void setLastSyncTime(Date lastSyncTime)
    {
        this.lastSyncTime = lastSyncTime;
    }
    public File getSyncSource()
    {
        return syncSource;
    }
    public void setSyncSource(File syncPartner)
    {
        this.syncSource = syncPartner;
    }
    /*
     * Returns the root info dir (always!)
     */
    public ClientFile getMasterInfoDir() throws IOException
    {
        // The info directory is looked up under the volume-and-path root and is never created
        // here.
        return getInfoDirForDirectory(getRoot(true), false);      
    }

    /**
     * Returns the info child of destDir even when it does not exist and create is false, so
     * callers must check exists. The result of mkdir is not checked. An existing non-directory
     * with that name is an IOException.
     */
    public ClientFile getInfoDirForDirectory(ClientFile destDir, boolean create) throws IOException
    {
        ClientFile infoDir = destDir.getChild(getInfoDirName());
        if (infoDir != null)
        {
            if (!infoDir.exists())
            {
                if (create)
                    infoDir.mkdir();
            }
            else
            {
                if (!infoDir.isDirectory())
                    throw new IOException(infoDir+" is not a directory");
            }
        }
        return infoDir;
    }
    

    
    public IncrementalBackupInfo[] getIncrementalInfo()
    {       
        // Only incremental or versioned-removable destinations have dated subfolders. The method
        // returns null, never an empty array, when the type does not apply, when nothing matches
        // and when no name parses.
        if ((!getOptions().isIncremental()) && (!getOptions().isVersionedRemovableDest()))
            return null;
        // Accepted names are full-<date>, incremental-<date>, level-<n>-<date> and
        // versioned-<n>-<date>; every other entry in the root is ignored.
        String[] incrementalDirs = getRoot(true).list(new FilenameFilter()
        {
            
            public boolean accept(File parent, String name)
            {
                if (name.startsWith("full-"))
                    return true;
                if (name.startsWith("incremental-"))
                    return true;
                if (name.startsWith("level-"))
                    return true;
                if (name.startsWith("versioned-"))
                    return true;
                return false;
            }
        });
        // list returns null when the root cannot be listed, which is handled the same way as an
        // empty listing.
        if (incrementalDirs == null || incrementalDirs.length == 0)
            return null;
        initDateFormatter();
        ArrayList<IncrementalBackupInfo> returnInfoList = new ArrayList<IncrementalBackupInfo>();
        for (int curIncrementalDirNum = 0; curIncrementalDirNum < incrementalDirs.length; curIncrementalDirNum++)
        {
            String name = incrementalDirs[curIncrementalDirNum];
            String datePart = null;
            int level = 0;
            if (name.startsWith("full-"))
            {
                // The date part starts at index 5, just after "full-", and a full backup is level
                // 0.
                datePart = name.substring(5);
                level = 0;
            }
            if (name.startsWith("incremental-"))
            {
                // The date part starts at index 12, just after "incremental-", and a plain
                // incremental is level 1.
                datePart = name.substring(12);
                level = 1;
            }
            if (name.startsWith("level-"))
            {
                // The level number starts at index 6. For "level-3-<date>" the next dash is at 7,
                // the level is "3" and the date starts at 8. A dash at 6 (an empty number) or no
                // dash at all (-1) skips the entry.
                int levelNumEndPos = name.indexOf('-', 6);
                if (levelNumEndPos < 7)
                    continue;
                String levelNumString = name.substring(6, levelNumEndPos);
                try
                {
                    level = Integer.parseInt(levelNumString);
                } catch(NumberFormatException e)
                {
                    continue;
                }
                datePart = name.substring(levelNumEndPos+1);
            }
            
            if (name.startsWith("versioned-"))
            {
                // Same scheme with the number starting at index 10, after "versioned-". A dash
                // before index 11 means an empty number, so the entry is skipped.
                int levelNumEndPos = name.indexOf('-', 10);
                if (levelNumEndPos < 11)
                    continue;
                String levelNumString = name.substring(10, levelNumEndPos);
                try
                {
                    level = Integer.parseInt(levelNumString);
                } catch(NumberFormatException e)
                {
                    continue;
                }
                datePart = name.substring(levelNumEndPos+1);
            }
            
            if (datePart != null)
            {
                Date incrementalTime;
                // SimpleDateFormat is not thread-safe, so each parse holds the shared formatter's
                // lock. A date that does not parse is logged and that folder is skipped.
                synchronized(dateFormatter)
                {
                    try
                    {
                        incrementalTime = dateFormatter.parse(datePart);
                    } catch (ParseException e)
                    {
                        Logger exceptionLogger = Logger.getLogger(getClass());
                        exceptionLogger.error(new ErrorLogMessage("Caught exception ParseException"), e);
                        continue;
                    }
                }
                // Entries carry no folder, only the level and time, and are sorted by
                // IncrementalBackupInfo's natural ordering before return.
                IncrementalBackupInfo curInfo = new IncrementalBackupInfo((ClientFile)null, level, incrementalTime);
                returnInfoList.add(curInfo);
            }
        }
        if (returnInfoList.size() == 0)
            return null;
        IncrementalBackupInfo returnInfo[] = new IncrementalBackupInfo[returnInfoList.size()];
        returnInfo = (IncrementalBackupInfo[])returnInfoList.toArray(returnInfo);
        Arrays.sort(returnInfo);
        return returnInfo;
    }        

    public ClientFile getRoot()
    {
        return getRoot(false);
    }

    /**
     * Resolves path against the current volume and sets the file's base to its own path. The
     * result is null when no volume is set or when resolving throws IOException, which is logged.
     */
    public ClientFile getRoot(boolean ignoreSubDir)
    {
        try
        {
            ClientFile returnRoot = null;
            if (destinationVolume != null)
            {
                returnRoot = destinationVolume.getRelativeClientFile(path);
                if (returnRoot != null)
                    returnRoot.setBase(returnRoot.getFilePath());
            }
            return returnRoot;
            
        } catch (IOException e)
        {
            Logger exceptionLogger = Logger.getLogger(getClass());
            exceptionLogger.error(new ErrorLogMessage("Caught exception IOException"), e);
            return null;
        }
    }
    
    public Volume getDestinationVolume()
    {
        return destinationVolume;
    }

    /**
     * Returns the destination root for the destination, accounting for the destination's root and the incremental root.
     */
    public ClientFile getDestRoot()
    {
        // incrementalRoot replaces the plain root only while the incremental option is set and the
        // root is non-null.
        if (getOptions().isIncremental() && incrementalRoot != null)
            return incrementalRoot;
        return getRoot();
    }

    public ClientFile getDestRootForSource(BackupSrc source) throws IOException
    {
        ClientFile root = getRoot();
        if (source != null)
        {
            // With createNewFolders each source gets a child folder named after the last component
            // of its root path; without it all sources share the root.
            if (getOptions().createNewFolders())
            {
                String name = source.getBackupSrcRootPath().getName();
                // For a remote volume on Windows the child lookup runs as the backup set's user
                // through the security manager, and the token is reverted right after.
                if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && root.getVolume().isRemote())
                {
                    SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
                    SystemInfo.getSystemInfo().getSecurityManager().runAsUser(getBackupSetUser());
                    root = root.getChild(name);
                    SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
                }
                else
                    root = root.getChild(name);
            }

        }

        return root;      
    }
    
    /**
     * Splits the new root into its volume and a relative path. For a volume rooted at
     * /Volumes/Backup and a root of /Volumes/Backup/daily, the substring is "/daily" and the loop
     * strips it to "daily". This assumes newRoot lies under its own volume's root.
     */
    public void setRoot(ClientFile newRoot)
    {

        this.destinationVolume = newRoot.getVolume();
        String fullPath = newRoot.getAbsolutePath();
        path = fullPath.substring(destinationVolume.getRoot().getAbsolutePath().length());
        while (path.startsWith(File.separator))
        {
            path = path.substring(1);
        }
        // Clearing the handle drops any multi-volume set, so getVolumeSet falls back to a
        // one-volume list and advancing is no longer possible.
        volumeSetHandle = null;
    }
    
    public void setVolumeSet(VolumeSet inVolumeSet)
    {
        // Mirrors the check in setOptions, so the rule holds in both orders: a multi-volume set
        // cannot be combined with synchronize or versioned.
        if (inVolumeSet.hasMultipleEntries() && (getOptions().isSynchronize() || getOptions().isVersioned()))
            throw new IllegalArgumentException("Can't have multiple volumes in a BackupDest that is versioned or synchronized");
        volumeSetHandle = new IndelibleObjectHandle<VolumeSet>(inVolumeSet);
        // An empty path makes the root the top of whichever volume the set currently points at,
        // which stays true after advanceToNextVolume switches volumes.
        path = "";
        destinationVolume = inVolumeSet.getCurrentVolume();
    }
    
    /**
     * Without a handle each call builds a new VolumeListSet holding only the current volume, so
     * changes to that list are not kept. A failure to load the stored set is an InternalError.
     */
    public VolumeSet getVolumeSet()
    {
        VolumeSet returnSet = null;
        if (volumeSetHandle != null)
        {
            try
            {
                returnSet = volumeSetHandle.getObject();
            } catch (IOException e)
            {
                throw new InternalError("Could not retrieve media set");
            }
        }
        else
        {
            returnSet = new VolumeListSet();
            ((VolumeListSet)returnSet).addVolume(destinationVolume);
        }
        return returnSet;
    }
    
    /**
     * Only a destination given a volume set can advance. The set is advanced and stored through
     * the media set storage before destinationVolume is switched, so the stored position matches
     * the volume now in use.
     */
    public void advanceToNextVolume() throws MediaSetExhaustedException
    {
        if (volumeSetHandle == null)
            throw new MediaSetExhaustedException();
        try
        {
            VolumeSet volumeSet = volumeSetHandle.getObject();
            volumeSet.advanceMedia();
            ObjectStorage.getMediaSetStorage().updateMediaSet(volumeSet);
            destinationVolume = volumeSet.getCurrentVolume();
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new InternalError("Could not update media set");
        }
    }
    @Override
    public String toString()
    {
        // Shows the volume name when the destination is the whole volume, and the full path
        // otherwise.
        ClientFile root = getRoot();
        if (destinationVolume != null && destinationVolume.getRoot().equals(root))
            return destinationVolume.getVolumeName();
        else
            return root.getAbsolutePath();
    }
    public abstract String getCompressedFileExtension();

    public abstract String getEncryptedFileExtension();
    
    @Override
    public BackupServer getBackupServer(Date versionTime, int incrementalLevel, LoggerGroup<BackupLoggerPhases> logger, boolean readOnly) throws IOException, KeysDontMatchException
    {
    	// The cached format for the current options is opened in the requested mode before the
    	// server that uses it is built.
    	LocalFSBackupFormat volumeFormat = getVolumeFormat();
    	volumeFormat.open(readOnly);
        LocalFSBackupServer backupServer = new LocalFSBackupServer(this, volumeFormat, readOnly);
        return backupServer;
    }
    
    @Override
    public void setOptions(BackupDestOption[] newOptions) {
    	// Check if we have multiple entires, if so we can't have synchronize or versioned set
    	VolumeSet checkSet = getVolumeSet();
    	// Any single synchronize or versioned option in the array rejects the whole call before
    	// any option is applied.
    	if (checkSet != null && checkSet.hasMultipleEntries())
    	{
    		for (int checkOptionNum = 0; checkOptionNum < newOptions.length; checkOptionNum++)
    		{
    			if (newOptions[checkOptionNum].isSynchronize() || newOptions[checkOptionNum].isVersioned())
    	            throw new IllegalArgumentException("Can't have multiple volumes in a BackupDest that is versioned or synchronized");
    		}
    	}
    	super.setOptions(newOptions);
    	volumeFormat = null;	// getVolumeFormat builds it again for the new options
    }
    
    @Override
    public void addOption(BackupDestOption addOption) {
    	super.addOption(addOption);
    	// Each added option can change the backup type, so the cached format is dropped here as
    	// well. Unlike setOptions, no multi-volume check is made.
    	volumeFormat = null;
    }
    
    @Override
    public boolean checkForKeyChange() throws IOException 
    {
        // Reports true only when a key file exists, holds keys, and its encryption key differs
        // from the current one. A missing file or null keys give false.
        ClientFile destInfoDir = getRoot().getChild(getInfoDirName());
        File keyFile = new File(destInfoDir, getKeyFileName());
        if (keyFile.exists())
        {
            FileInputStream keyFileIn = new FileInputStream(keyFile);
            // Here the key file is read with a plain ObjectInputStream on every runtime, unlike
            // readInfo.
            ObjectInputStream objectIn = new ObjectInputStream(keyFileIn);
     
            try {
                try {
					EncryptionKeys existingKeys = (EncryptionKeys)objectIn.readObject();
					if (existingKeys == null)
						return false;
					PublicKey currentEncryptKey = existingKeys.getEncryptionKey();
					PublicKey newEncryptKey = getEncryptionKeys().getEncryptionKey();
					if (currentEncryptKey.equals(newEncryptKey))
						return false;
					return true;
				} catch (OptionalDataException e1) {
	                // This catch logs without returning, so control falls through to the final
	                // return false; the other two catches return false directly.
	                Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception checking old key file"), e1);
				} catch (ClassNotFoundException e1) {
		             Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception checking old key file"), e1);
		             return false;

				} catch (IOException e1) {
		             Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception checking old key file"), e1);
		             return false;
				}
            }
            finally
            {
    			// Runs on every exit from the inner block, including the early returns, so the key
    			// file is always closed once it was opened.
    			objectIn.close();
            }
        }
        return false;
    }
    public String getPath() {
        // On Windows a path shorter than four characters gets a backslash appended, so "c:"
        // becomes "c:\".
        if (SystemInfo.getSystemInfo().getOSType() == OSType.kWindows && path.length() < 4)
        	return path+"\\";	// This is to handle the weird case of path being just c:
        return path;
	}
    

    /**
     * Builds the format on first use and after any option change, since setOptions and addOption
     * both clear it.
     */
    public LocalFSBackupFormat getVolumeFormat() {
    	if (volumeFormat == null)
    		createVolumeFormat(Logger.getLogger(getClass()));
		return volumeFormat;
	}
	protected void createVolumeFormat(Logger logger) {
		// Versioned and incremental types get their own formats; every other backup type uses the
		// plain LocalFSBackupFormat.
		switch(getOptions().getBackupType())
		{
		case kVersionedDest:
			volumeFormat = new VersionedLocalFSBackupFormat(this, getVolumeUtils());
			break;
		case kIncrementalDest:
			volumeFormat = new IncrementalLocalFSBackupFormat(this, getVolumeUtils());
			break;
		default:
			volumeFormat = new LocalFSBackupFormat(this, getVolumeUtils());
			break;
		}
	}
    
    protected abstract LocalFSVolumeUtils getVolumeUtils();
	
	/**
	 * Transient, so it is not serialized; getVolumeFormat recreates it from the current options
	 * when it is null.
	 */
	protected transient LocalFSBackupFormat volumeFormat;

    /**
     * Versions are listed only when the format's simple class name is exactly one of the two
     * versioned names. The match is by name, not by type, so any other format class yields none.
     * Errors are logged, and the result is an empty array, never null.
     */
    public VersionInfo[] getAvailableVersions(BackupSrc source)
    {
        LocalFSBackupFormat volumeFormat = getVolumeFormat();
        try
        {
            if (volumeFormat != null)
            {
                String className = volumeFormat.getClass().getSimpleName();
                if (!className.isEmpty())
                {
                    if (className.equals("VersionedLocalFSBackupFormat"))
                    {
                        return volumeFormat.getAvailableVersions(source);
                    }
                    else if (className.equals("WindowsVersionedLocalFSBackupFormat"))
                    {
                        return volumeFormat.getAvailableVersions(source);
                    }
                }
            } 
        }
        catch (FileNotFoundException e1)
        {
            // A missing destination directory is an expected case and is logged without the stack
            // trace.
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Destination dir not present, no old versions available"));
        }
        catch (IOException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception retrieving versions"), e);
        }
        return new VersionInfo[0];
    }
    
    @Override
    public String getName() 
    {
        // The last path component of the resolved root.
        return getRoot().getName();
    }
    @Override
    public boolean freeSpaceAvailable() {
         // Only checks that the destination root exists; it does not compare against the free
         // space figure.
         if (getDestRoot().exists())
        	 return true;
         return false;
    }
    @Override
    public long getTotalSpace() {
        // Both space figures come from the current volume, so they follow the switch made by
        // advanceToNextVolume.
        return destinationVolume.totalSpace();
    }
    @Override
    public long getFreeSpace() {
        return destinationVolume.freeSpace();
    }
    @Override
    public int hashCode()
    {
        // Identity is the volume plus the relative path; options, keys and sync state are left
        // out, consistent with equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((destinationVolume == null) ? 0 : destinationVolume.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so destinations of two platform subclasses are never equal even with
        // the same volume and path.
        if (getClass() != obj.getClass())
            return false;
        LocalFSBackupDest other = (LocalFSBackupDest) obj;
        if (destinationVolume == null)
        {
            if (other.destinationVolume != null)
                return false;
        } else if (!destinationVolume.equals(other.destinationVolume))
            return false;
        if (path == null)
        {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        return true;
    }

    @Override
	public boolean available() {
		// Available means the root resolves to an existing file; a missing volume or a resolution
		// error counts as unavailable.
		ClientFile root = getRoot();
		if (root != null && root.exists())
		{
			return true;
		}
		return false;
	}
    
    /**
     * Reads the disc info file from the master info directory with an XML parser expecting a
     * discInfo root element. The pauser lets a long parse be paused or aborted with
     * AbortedException, and a missing file is an IOException.
     */
    public DiscInfo loadDiscInfo(PauserControlleeIF pauser) throws IOException, AbortedException
    {
        ClientFile masterInfoDir = getMasterInfoDir();
        ClientFile discInfoFile = masterInfoDir.getChild(getDiscInfoFileName());
        if (!discInfoFile.exists())
        	throw new IOException("Could not find discinfo file in "+ masterInfoDir.getAbsolutePath());
        DiscInfoParseHandler discInfoParseHandler = new DiscInfoParseHandler();
        XMLDocParser<DiscInfo> parser = new XMLDocParser<DiscInfo>("discInfo", discInfoParseHandler);
        FileInputStream discInfoInputStream = new FileInputStream(discInfoFile);
        InputSource discInfoIS = new InputSource(discInfoInputStream);
		parser.parse(discInfoIS, pauser);
		discInfoInputStream.close();
        return discInfoParseHandler.getValue();
    }
}
