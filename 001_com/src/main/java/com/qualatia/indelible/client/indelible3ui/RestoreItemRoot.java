/*
 * Builds the top "/" node of the restore tree from an array of backup sources, with one child per
 * source. Each child is keyed by the last name of the source's root path, with a " #n" suffix when
 * that name is already taken. The keys live in a TreeMap, so list() returns them sorted. getChild
 * wraps the matching source in a RestoreItemSourceRoot that shares this node's
 * DestinationDetailModel. getVersions asks the remote session for each source's versions at "/"
 * and merges them.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.server.BackupSrc;
import com.qualatia.indelible.server.RemoteRestoreSession;
import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FilePath;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.TreeMap;

public class RestoreItemRoot implements RestoreItemInfo
{
	private RemoteRestoreSession session;
	private BackupSrc[] sources;
	private DestinationDetailModel parent;
	/**
	 * Display name to source. Keys are unique, so every source in the array gets exactly one
	 * entry.
	 */
	private TreeMap<String, BackupSrc> children;
	
	public RestoreItemRoot(RemoteRestoreSession session, BackupSrc[] sources, DestinationDetailModel parent)
	{
		if (session == null || sources == null)
			throw new IllegalArgumentException(Internationalization.__("session and source cannot be null"));
		children = new TreeMap<String, BackupSrc>();
		this. session = session;
		this.sources = sources;
		this.parent = parent;
		for (BackupSrc curSrc:sources)
		{
			String curSrcName = curSrc.getBackupSrcRootPath().getName();
			// The name is taken, so suffixes are tried from #1 upward. Example: three sources
			// whose roots are all named "Docs" become "Docs", "Docs #1" and "Docs #2".
			if (children.get(curSrcName) != null)
			{
				int identityNum = 1;
				String checkName = curSrcName + " #" + identityNum;
				while (children.get(checkName) != null)
				{
					identityNum ++;
					checkName = curSrcName + " #" + identityNum;
				}
				children.put(checkName, curSrc);
			}
			else
			{
				children.put(curSrcName, curSrc);
			}
		}
	}
	@Override
	public String[] list()
	{
		String[] returnNames = children.keySet().toArray(new String[0]);
		
		return returnNames;
	}

	@Override
	public int getNumChildren() throws IOException
	{
		// Equals list().length, because the constructor stores each source under its own key.
		return sources.length;
	}
	@Override
	public RestoreItemInfo getChild(String childName) throws RemoteException, IOException
	{
		// A name that list() did not return gives null.
		BackupSrc child = children.get(childName);
		RestoreItemSourceRoot returnRoot = null;
		if (child != null)
			returnRoot = new RestoreItemSourceRoot(child, parent);
		return returnRoot;
	}

	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public ClientFileMetaData getMetaData() throws IOException
	{
		return null;
	}

	@Override
	public String getName() throws IOException
	{
		return "/";
	}

	@Override
	public FilePath getPath() throws IOException
	{
		return FilePath.getFilePath("/");
	}

	@Override
	public VersionInfo[] getVersions() throws IOException
	{
		ArrayList<VersionInfo>list = new ArrayList<VersionInfo>();
		for (BackupSrc curSource:sources)
		{
			VersionInfo[] curVersions = session.listVersionsForSource(curSource, FilePath.getFilePath("/"));
			for (VersionInfo addVersion:curVersions)
			{
				// Duplicates are dropped by VersionInfo.equals. The first source's versions come
				// first, each in the order the session returned them.
				if (!list.contains(addVersion))
					list.add(addVersion);
			}
		}
		return list.toArray(new VersionInfo[list.size()]);
	}
	@Override
	public BackupSrc getSource()
	{
		// The root spans all sources, so it has no single one.
		return null;
	}

}
