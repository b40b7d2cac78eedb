/*
 * Holds the settings and on-disk layout names shared by local backup destinations, and writes them
 * out. writeInfo(ClientFile) creates the info directory under a root and, for password-protected
 * destinations, serializes the encryption keys into a key file. It then records each option from
 * getOptions() as a Y/N or numeric element of a backupDest XML document, saved as the info file.
 * Subclasses supply the directory and file names through the abstract getters and implement
 * hasInfo, readInfo and the writeInfo that takes no root. The static helpers build a GMT timestamp
 * formatter and the versioned-removable directory names that use it.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.server.BackupDest;
import com.qualatia.util.ClientFile;
import com.qualatia.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for information about a local backup destination to keep track of things like passwords, etc.
 *
 */
public abstract class LocalBackupDest extends BackupDest
{
    public static final String kMissingItemsActionElemName = "missingItemsAction";
    public static final String kCreateNewFoldersElemName = "createNewFolders";
    public static final String kNoStr = "N";
    public static final String kYesStr = "Y";
    public static final String kSyncSourceElemName = "syncSource";
    public static final String kLastSyncTimeElemName = "lastSyncTime";
    public static final String kSynchronizeElemName = "synchronize";
    public static final String kPasswordProtectedElemName = "passwordProtected";
    public static final String kVersionedElemName = "versioned";
    public static final String kVersionedRemovableElemName = "versionedRemovable";
    public static final String kIncrementalElemName = "incremental";
    public static final String kCompressedElemName = "compressed";
    public static final String kBackupDestElem = "backupDest";
    public static final String kPassphraseHintElemName = "hint";
	/**
	 * The formatter, version directory name, incremental directory name and incremental root below
	 * are transient, so default serialization does not save them and they must be set again after
	 * an instance is read back.
	 */
	static final long serialVersionUID = -7955273064173197399L;
	protected transient DateFormat dateFormatter;
	protected transient String currentVersionDirName;

    private transient String incrementalDirName;
    protected transient ClientFile	incrementalRoot;

    /**
     * These three fields are serialized. writeInfo records lastSyncTime and syncSource only when
     * the synchronize option is on, and each only when it is non-null.
     */
    protected Date lastSyncTime;
    protected Date versionTime;
    protected File syncSource;
    
    public static SimpleDateFormat createDateFormatter()
    {
    	// Produces fourteen digits running from year down to second. Fixing the zone to GMT makes
    	// one instant give the same string on any machine, and because the fields run from largest
    	// to smallest the strings sort in time order.
    	SimpleDateFormat newDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        newDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return newDateFormatter;
    }
    
    /**
     * Builds "versioned-" + level + '-' + timestamp. With level 2 and the formatter from
     * createDateFormatter, the result is "versioned-2-" followed by the 14-digit GMT time.
     */
    public static String makeVersionedRemovableDirName(DateFormat dateFormatter, Date newVersionTime, int incrementalLevel)
    {
        String versionedRemovableDirName = "";
        String dateString = dateFormatter.format(newVersionTime);
        versionedRemovableDirName = "versioned-"+incrementalLevel+'-'+dateString;
        return versionedRemovableDirName;
    }
    
    
	public abstract String getInfoDirName();
    public abstract String getInfoFileName();
    
    public abstract String getKeyFileName();
    

    /**
     * This file contains a list of files on the volume, their inventory IDs, checksums, etc. to allow some range
     * of backup operations
     */

    public abstract String getFileListFileName(); 
    
    
    /**
     * Returns the name of the file that we use for the volume inventory.
     */
    public String getInventoryFileName()
    {
        return "disc-inventory.xml.gz";
    }

    public String getIncrementalInventoryFileName()
    {
        return "inventory.xml.gz";
    }
   
    public String getSourcesFileName()
    {
        return "sources.xml";
    }

    /**
     * Clone destinations return before anything is created on disk. For password-protected
     * destinations, KeysDontMatchException is thrown when checkForKeyChange reports a change,
     * before the key file is touched. Otherwise the keys are written first and the XML info file
     * second, so a failure during the key step leaves any earlier info file unchanged.
     */
    public void writeInfo(ClientFile root) throws IOException, KeysDontMatchException, FileNotFoundException
    {
        ClientFile destInfoDir = root.getChild(getInfoDirName());
        if (getOptions().isClone())
            return;	// If we are cloning, nothing is written for this backup destination
        // A false result from mkdir is reported as an IOException naming the directory, rather
        // than surfacing later when the files are written.
        if (!destInfoDir.exists())
            if (! destInfoDir.mkdir())
                throw new IOException("Could not create directory "+destInfoDir.toString());
        ClientFile destInfoFile = destInfoDir.getChild(getInfoFileName());
        if (getOptions().isPasswordProtected())
        {
            File keyFile = new File(destInfoDir, getKeyFileName());
            if (checkForKeyChange())
            {
                throw new KeysDontMatchException(keyFile);
            }
            // The object returned by getEncryptionKeys is written with Java serialization,
            // replacing any existing key file in the info directory.
            FileOutputStream keyFileOut = new FileOutputStream(keyFile);
            ObjectOutputStream objectOut = new ObjectOutputStream(keyFileOut);

            objectOut.writeObject(getEncryptionKeys());
            objectOut.close();
        }
        Document outputDoc = new DocumentImpl();
        Element rootElem = outputDoc.createElement(kBackupDestElem);
        outputDoc.appendChild(rootElem);
        // Each boolean option is written as an element holding kYesStr or kNoStr, so a reader
        // finds the element whatever the setting. The hint element appears only for
        // password-protected destinations.
        if (getOptions().isCompressed())
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kCompressedElemName, kYesStr);
        else
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kCompressedElemName, kNoStr);
        
        if (getOptions().isIncremental())
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kIncrementalElemName, kYesStr);
        else
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kIncrementalElemName, kNoStr);
        if (getOptions().isVersioned())
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kVersionedElemName, kYesStr);
        else
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kVersionedElemName, kNoStr);
        if (getOptions().isVersionedRemovableDest())
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kVersionedRemovableElemName, kYesStr);
        else
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kVersionedRemovableElemName, kNoStr);
        if (getOptions().isPasswordProtected())
        {
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kPasswordProtectedElemName, kYesStr);
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kPassphraseHintElemName, getEncryptionHint());
        }
        else
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kPasswordProtectedElemName, kNoStr);
        if (getOptions().isSynchronize())
        {
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kSynchronizeElemName, kYesStr);
            // Stored as milliseconds since the epoch in decimal; for example, one second past the
            // epoch is written as "1000".
            if (lastSyncTime != null)
            	XMLUtils.appendSingleValElement(outputDoc, rootElem, kLastSyncTimeElemName, Long.toString(lastSyncTime.getTime()));
            if (syncSource != null)
            	XMLUtils.appendSingleValElement(outputDoc, rootElem, kSyncSourceElemName, syncSource.getAbsolutePath());
        }
        else
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kSynchronizeElemName, kNoStr);
        if (getOptions().createNewFolders())
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kCreateNewFoldersElemName, kYesStr);
        else
            XMLUtils.appendSingleValElement(outputDoc, rootElem, kCreateNewFoldersElemName, kNoStr);
        // The missing-items action is stored as its int value in decimal.
        XMLUtils.appendSingleValElement(outputDoc, rootElem, kMissingItemsActionElemName, 
                                        Integer.toString(getOptions().getMissingItemAction()));
        XMLUtils.serializeToFile(outputDoc, destInfoFile);
    }
    
    /**
     * Returns the name of the file that we write the disc info to.
     */
    public abstract String getDiscInfoFileName();
    
    public abstract boolean hasInfo() throws IOException;
    
    public abstract void writeInfo() throws IOException, KeysDontMatchException;

    public abstract void readInfo() throws IOException;
}
