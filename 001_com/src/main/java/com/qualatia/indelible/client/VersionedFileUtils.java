/*
 * Builds the listing of a directory as it stood at the session's version time, and resolves each
 * child name to the file that holds that version's content. readFilesInfo caches an array of
 * VersionedFileInfo entries for one version time. When no earlier version directory exists, the
 * entries come from the live directory. Otherwise they come from the "files" XML in the closest
 * version directory, and the later version directories are collected in ascending numeric order.
 * getChild searches those later directories for a saved copy and otherwise falls back to the live
 * directory. On a remote volume, when the code is not already impersonating, both methods run as
 * the session's trash-can owner and revert afterwards.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.server.VersionedBackupRestoreSessionIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VersionedFileUtils {
	/**
	 * Cached entries from the last successful readFilesInfo. Entries taken from the live directory
	 * carry actualFile; entries parsed from XML leave it null.
	 */
	private VersionedFileInfo [] files;
	private VersionedBackupRestoreSessionIF session;
	private ClientFile currentDirectory;
	private ClientFile versionsDir;
	/**
	 * Version time, in milliseconds, that the cache was built for. Zero means nothing is cached
	 * yet.
	 */
	private long lastVersionTime;
	private Document filesDocument;
	private LaterVersionDirFilter laterVersionFilter;
	/**
	 * Version directories selected as later than the start version directory, sorted ascending by
	 * numeric name. It is empty when none exist.
	 */
	private ClientFile [] laterDirs;

	/**
	 * Orders version directory names by their numeric value, so "9" sorts before "10" (plain
	 * string order would put "10" first). Every name compared must parse as a long, or a
	 * NumberFormatException is thrown.
	 */
	static Comparator<String> versionNamesComparator = 
        new Comparator<String>() 
        {
            public int compare(String fileA, String fileB) 
            {
                long aLong = Long.parseLong(fileA);
                long bLong = Long.parseLong(fileB);
                return aLong < bLong ? -1 : (aLong > bLong ? 1 : 0);
            }
        };
        
	public VersionedFileUtils(VersionedBackupRestoreSessionIF session, ClientFile inDirectory) throws IOException
	{
		this.session = session;
		this.currentDirectory = inDirectory;
		lastVersionTime = 0;
		versionsDir = session.getVersionsDirForDirectory(currentDirectory);
	}
	
	/**
	 * Returns an empty array when readFilesInfo reports that the version's file list is missing or
	 * unreadable.
	 */
	public String[] list() throws IOException
	{
		if (!readFilesInfo(session))
			return new String[0];
		String [] returnNames = new String[files.length];
		for(int curFileNum = 0; curFileNum < files.length; curFileNum++)
		{
			returnNames[curFileNum] = files[curFileNum].name;
		}
		return returnNames;
	}
	
	/**
	 * Returns null when the info can't be read or no entry has this name. IOException from reading
	 * the info is logged here rather than thrown.
	 */
	public ClientFile getChild(String childName) throws IOException
	{
		try {
			if (!readFilesInfo(session))
				return null;
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException"), e);
			return null;
		}
		VersionedFileInfo childInfo = null;
		// Impersonation happens only on a remote volume when no impersonation is already active,
		// so a nested call leaves the outer caller's identity alone. Every return path below
		// reverts when this flag is set.
		boolean isRemote = SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser() == false && currentDirectory.getVolume().isRemote();
		if (isRemote)
		{
			SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser(session.getTrashCanOwner());
		}
		for(int curFileNum = 0; curFileNum < files.length; curFileNum++)
		{
			if (files[curFileNum].name.equals(childName))
			{
				childInfo = files[curFileNum];
				break;
			}
		}

		if (childInfo == null)
		{
			if (isRemote)
			{
				SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
			}
			return null;
		}
		// Entries listed from the live directory already hold their file and need no version
		// lookup.
		if (childInfo.actualFile != null)
		{
			if (isRemote)
			{
				SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
			}
			return childInfo.actualFile;
		}
		
		ClientFile foundFile = null;
		
		// Later version directories are scanned oldest first, and within each one "modified" is
		// checked before "deleted". The first existing copy found wins, so the copy nearest after
		// the version time is used.
		for(int curLaterDirNum = 0; curLaterDirNum < laterDirs.length; curLaterDirNum++)
		{
			ClientFile curVersionDir = laterDirs[curLaterDirNum];
			ClientFile curModifiedDir;
			// A missing subdirectory or a lookup error counts as absent, and the scan goes on.
			try {
				curModifiedDir = curVersionDir.getChild("modified");
			} catch (IOException e) {
				curModifiedDir = null;
			}
			ClientFile curDeletedDir;
			try {
				curDeletedDir = curVersionDir.getChild("deleted");
			} catch (IOException e) {
				curDeletedDir = null;
			}
			
			if (curModifiedDir != null)
			{
				try {
					foundFile = curModifiedDir.getChild(childName);
				} catch (IOException e) {
					foundFile = null;
				}
			}
			if (foundFile != null && foundFile.exists())
				break;
			if (curDeletedDir != null)
			{
				try {
					foundFile = curDeletedDir.getChild(childName);
				} catch (IOException e) {
					foundFile = null;
				}
			}
			if (foundFile != null && foundFile.exists())
				break;
		}
		if (foundFile == null || foundFile.exists() == false)
		{
			try {
				foundFile = currentDirectory.getChild(childName);	// If it's not in a later version or deleted, get the version in this directory
			} catch (IOException e) {
				// Reverts before rethrowing, so a failed fallback lookup does not leave
				// impersonation active.
				if (isRemote)
				{
					SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
				}
				throw e;
			}
		}
		
		if (isRemote)
		{
			SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
		}
		return foundFile;
	}
	
	/**
	 * Synchronized because it rebuilds the shared files, laterDirs and lastVersionTime fields. It
	 * returns false when the start version has no readable or parsable "files" list, and it throws
	 * IllegalArgumentException when the session has no version time.
	 */
	synchronized boolean readFilesInfo(VersionedBackupRestoreSessionIF session) throws IOException
	{
		if (session.getVersionTime() == null)
			throw new IllegalArgumentException("Version time not set");
		
		boolean isRemote = SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser() == false && currentDirectory.getVolume().isRemote();
		if (isRemote)
		{
			SystemInfo.getSystemInfo().getSecurityManager().SetSecurityTokens();
			SystemInfo.getSystemInfo().getSecurityManager().runAsUser(session.getTrashCanOwner());
		}
		try {
		// Rereads only when the version time differs from the cached one; an unchanged time
		// returns true with the previous array.
		if (session.getVersionTime().getTime() != lastVersionTime)	// If the version time has changed, we need to get new version information
		{
			ClientFile startVersionDir = session.getClosestVersionDirForDirectory(currentDirectory);
			
			if (startVersionDir == null)	//  If we didn't find an earlier version, just get the contents of the current directory
			{
				ClientFile [] children = currentDirectory.listClientFiles(new FilenameFilter()
				{

					public boolean accept(File file, String curFileName) 
					{
						// Skips the ".indelible-info" entry so it never appears in listings.
						if (curFileName.equals(".indelible-info"))
							return false;
						return true;
					}
					
				});
				if (children == null)
				{
					if (isRemote)
					{
						SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
					}
					throw new IOException("Couldn't read children for "+currentDirectory.getAbsolutePath());
				}
				files = new VersionedFileInfo[children.length];
				for (int curChildNum = 0; curChildNum < children.length; curChildNum++)
				{
					VersionedFileInfo curVFI = new VersionedFileInfo();
					ClientFile curChild = children[curChildNum];
					curVFI.actualFile = curChild;
					curVFI.name = curChild.getName();
					curVFI.modifiedTime = curChild.lastModified();
					// Types: 0 = file, 1 = directory, 2 = symlink
					if (curChild.isFile())
						curVFI.setType(0);
					else
					{
						// Anything that is neither a file nor a directory is recorded as type 2.
						if (curChild.isDirectory())
							curVFI.setType(1);
						else
							curVFI.setType(2);
					}

					files[curChildNum] = curVFI;
				}
				if (isRemote)
				{
					SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
				}

				// This path does not record lastVersionTime, so the next call lists the live
				// directory again.
				return true;
			}
			
			ClientFile versionsDir = session.getVersionsDirForDirectory(currentDirectory);
			
			laterVersionFilter = new LaterVersionDirFilter(startVersionDir);
			// The names accepted by LaterVersionDirFilter for the start directory become
			// laterDirs.
			String [] laterDirNames = versionsDir.list(laterVersionFilter);
			// A null or empty listing gives an empty array, so getChild goes straight to the
			// live-directory fallback.
			if (laterDirNames != null && laterDirNames.length > 0)
			{
				Arrays.sort(laterDirNames, versionNamesComparator);
				laterDirs = new ClientFile[laterDirNames.length];
				for (int curLaterDirNum = 0; curLaterDirNum < laterDirNames.length; curLaterDirNum++)
				{
					laterDirs[curLaterDirNum] = versionsDir.getChild(laterDirNames[curLaterDirNum]);
				}
			}
			else
				laterDirs = new ClientFile[0];
			ClientFile fileListFile = startVersionDir.getChild("files");
			if (fileListFile == null || fileListFile.exists() == false)
			{
				if (isRemote)
				{
					SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
				}
				return false;
			}
			try {
				filesDocument = XMLUtils.getDocument(new FileInputStream(fileListFile));
			} catch (FileNotFoundException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception FileNotFoundException"), e);
				return false;
			} catch (SAXException e) {
				if (isRemote)
				{
					SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
				}
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception SAXException"), e);
				return false;
			} catch (IOException e) {
				if (isRemote)
				{
					SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
				}
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException"), e);
				return false;
			}
			// Each Element child of the root is one entry: its tag name gives the type, and its
			// "name" and "modified" values fill the entry. Text nodes such as whitespace are
			// skipped. For example, 3 elements separated by 4 whitespace nodes give a length of 7
			// but only 3 entries.
			NodeList children = filesDocument.getDocumentElement().getChildNodes();
			VersionedFileInfo [] newInfo = new VersionedFileInfo[children.getLength()];
			int curNewInfoNum = 0;
			for (int curChildNum = 0; curChildNum < children.getLength(); curChildNum++)
			{
				Node curChildNode = children.item(curChildNum);
				if (curChildNode instanceof Element)
				{
					VersionedFileInfo curNewInfo = new VersionedFileInfo();
					newInfo[curNewInfoNum] = curNewInfo;
					
					Element curChildElem = (Element)curChildNode;
					String nodeTypeStr = curChildElem.getNodeName();
					// A tag other than file, directory or symlink gets no setType call.
					if (nodeTypeStr.equals("file"))
						curNewInfo.setType(0);
					if (nodeTypeStr.equals("directory"))
						curNewInfo.setType(1);
					if (nodeTypeStr.equals("symlink"))
						curNewInfo.setType(2);
					
					curNewInfo.name = XMLUtils.getNodeValue(curChildElem, "name");
					String modifiedStr = XMLUtils.getNodeValue(curChildElem, "modified");
					// A "modified" value that is not a long throws NumberFormatException out of
					// this method.
					curNewInfo.modifiedTime = Long.parseLong(modifiedStr);
					
					curNewInfo.actualFile = null;
					curNewInfoNum++;
				}
			}
			// Trims the array down to the elements actually found, as in the 7-to-3 example above.
			if (curNewInfoNum < newInfo.length)
			{
				files = new VersionedFileInfo[curNewInfoNum];
				System.arraycopy(newInfo, 0, files, 0, curNewInfoNum);
			}
			else
				files = newInfo;
			
			// Recorded only after a successful parse, so a failed attempt is retried on the next
			// call.
			lastVersionTime = session.getVersionTime().getTime();
		}
		if (isRemote)
		{
			SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();                                    
		}
		
		return true;
		} finally {
			// Reverts on any path that still leaves impersonation active, including exceptions
			// thrown by the session or file calls.
			if (isRemote && SystemInfo.getSystemInfo().getSecurityManager().isImpersanatingUser())
				SystemInfo.getSystemInfo().getSecurityManager().RevertToSelf();
		}
	}
}
