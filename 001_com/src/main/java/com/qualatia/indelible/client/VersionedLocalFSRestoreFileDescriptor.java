/*
 * Describes a local file for restore as seen at a session's version time. For a directory, the
 * constructor builds a VersionedFileUtils, and listing and child lookup go through it. Each child
 * becomes another descriptor of this class with an empty versions array. The child's path and
 * partialPath are this descriptor's paths extended by the child's name.
 */
package com.qualatia.indelible.client;

import com.qualatia.indelible.server.VersionedBackupRestoreSessionIF;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLikeFilenameFilter;
import com.qualatia.util.FilePath;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class VersionedLocalFSRestoreFileDescriptor extends
		LocalFSRestoreFileDescriptor {
	private static final long serialVersionUID = 6972988700846270065L;
	/**
	 * Transient, so it is not written when the descriptor is serialized. It is set only when
	 * localFile is a directory.
	 */
	transient VersionedFileUtils versionUtil;
	FilePath path;
	FilePath partialPath;
	VersionedBackupRestoreSessionIF session;
	
	public VersionedLocalFSRestoreFileDescriptor(
			VersionedBackupRestoreSessionIF session, ClientFile localFile, FilePath path, FilePath partialPath, Date [] versions) throws IOException {
		// The session's trash-can owner is handed to the superclass as the owner.
		super(session.getTrashCanOwner(), localFile, versions);
		this.session = session;
		if (localFile.isDirectory())
			versionUtil = new VersionedFileUtils(session, localFile);
		this.localFile = localFile;
		this.path = path;
		this.partialPath = partialPath;
	}

	@Override
	public String getAbsolutePath() {
		return path.getPath();
	}

	@Override
	public FilePath getBackupPartialPath() {
		return partialPath;
	}

	@Override
	public RestoreFileDescriptor[] getChildren() throws IOException {
		// Non-directories return null rather than an empty array.
		if (!isDirectory())
		{
			return null;
		}
		String [] fileNames = versionUtil.list();
		ArrayList<VersionedLocalFSRestoreFileDescriptor> returnList = new ArrayList<VersionedLocalFSRestoreFileDescriptor>(fileNames.length);
		// A child whose descriptor constructor throws IOException is logged and left out, so the
		// result can be shorter than the name list.
		for (int curFileNum = 0; curFileNum < fileNames.length; curFileNum++)
		{
			ClientFile curChild = versionUtil.getChild(fileNames[curFileNum]);
			try {
				returnList.add(new VersionedLocalFSRestoreFileDescriptor(session, curChild, 
						path.getChild(fileNames[curFileNum]), partialPath.getChild(fileNames[curFileNum]), new Date[0]));
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception IOException"), e);
		
			}
		}
		RestoreFileDescriptor [] returnChildren = new RestoreFileDescriptor[returnList.size()];
		returnChildren = (RestoreFileDescriptor[])returnList.toArray(returnChildren);
		return returnChildren;
	}

	@Override
	public String[] list(FileLikeFilenameFilter filter) throws IOException {
		// A null filter keeps every name. Otherwise the filter sees this descriptor's localFile as
		// the parent of each name.
		String [] baseNames = versionUtil.list();
		ArrayList<String> returnList = new ArrayList<String>();
		for (String curBase:baseNames)
		{
			if (filter == null)
				returnList.add(curBase);
			else
			{
				if (filter.accept(localFile, curBase))
					returnList.add(curBase);
			}
		}
		String [] returnNames = new String[returnList.size()];
		returnNames = (String[])returnList.toArray(returnNames);
		return returnNames;
	}

	@Override
	public RestoreFileDescriptor getChild(String childName) throws IOException {
		ClientFile curChild = versionUtil.getChild(childName);
		return new VersionedLocalFSRestoreFileDescriptor(session, curChild, path.getChild(childName), partialPath.getChild(childName), new Date[0]);
	}

	/**
	 * Adds nothing to the superclass result.
	 */
	@Override
	public VersionInfo[] getVersions() throws IOException
	{
		return super.getVersions();
	}
}
