/*
 * Turns a Finder saved-search file into a file list that is evaluated on each walk. getIterator
 * reads the stored Spotlight query and scope list out of the plist with PlistBuddy, runs mdfind
 * with them, and wraps each printed path in a FileListIterator. runCommand is the one subprocess
 * helper for all three commands, and it yields an empty list when a command exits nonzero, so a
 * missing query gives an empty iterator. Equality and hashing follow only the underlying file,
 * never the search results.
 */
package com.qualatia.util.macos.macosx;

import com.qualatia.util.FileList;
import com.qualatia.util.FileListIterator;
import com.qualatia.util.FilePath;
import com.qualatia.util.User;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * A Finder smart folder (a .savedSearch file) as a list of files: each time it is walked, its
 * Spotlight query (RawQuery) is run with mdfind over its search scopes.
 */
public class MacOSXSmartFolder extends FileList
{
	private static final long serialVersionUID = 6187393301440627436L;
	private static final String kPlistBuddy = "/usr/libexec/PlistBuddy";
	private final MacOSXClientFile smartFolderFile;

	public MacOSXSmartFolder(MacOSXClientFile smartFolderFile)
	{
		// The superclass starts with no fixed paths; the contents come only from getIterator at
		// walk time.
		super(smartFolderFile.getName(), new FilePath[0]);
		this.smartFolderFile = smartFolderFile;
	}

	public MacOSXClientFile getSmartFolderFile()
	{
		return smartFolderFile;
	}

	/**
	 * Scopes that are paths limit the search (-onlyin); the named ones (kMDQueryScope...) don't.
	 */
	@Override
	public FileListIterator getIterator(User user)
	{
		ArrayList<FilePath> paths = new ArrayList<FilePath>();
		String path = smartFolderFile.getAbsolutePath();
		// PlistBuddy prints the RawQuery string; an empty result, from a missing key or a failed
		// run, skips the search entirely.
		ArrayList<String> query = runCommand(kPlistBuddy, "-c", "Print :RawQuery", path);
		if (!query.isEmpty())
		{
			ArrayList<String> command = new ArrayList<String>();
			command.add("/usr/bin/mdfind");
			// Each printed line of the array dump is a candidate scope; lines that do not start
			// with a slash, such as brackets or named scopes, are dropped, and with none left
			// mdfind searches everywhere.
			for (String curScope : runCommand(kPlistBuddy, "-c", "Print :SearchCriteria:FXScopeArrayOfPaths", path))
			{
				if (curScope.trim().startsWith("/"))
				{
					command.add("-onlyin");
					command.add(curScope.trim());
				}
			}
			// Only the first output line of the query is used, as mdfind's last argument.
			command.add(query.get(0));
			for (String curPath : runCommand(command.toArray(new String[command.size()])))
				paths.add(FilePath.getFilePath(curPath));
		}
		return new FileListIterator(paths.iterator());
	}

	private static ArrayList<String> runCommand(String... command)
	{
		ArrayList<String> lines = new ArrayList<String>();
		try
		{
			Process process = new ProcessBuilder(command).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
			reader.close();
			// All output is read before waitFor so the child is not left blocked on a full pipe; a
			// nonzero exit discards every line read.
			if (process.waitFor() != 0)
				lines.clear();
		}
		catch (IOException e)
		{
			Logger.getLogger(MacOSXSmartFolder.class).error(new ErrorLogMessage("Could not run {0}", command[0]), e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag; whatever lines were read are still returned.
			Thread.currentThread().interrupt();
		}
		return lines;
	}

	@Override
	public boolean equals(Object checkObject)
	{
		return checkObject instanceof MacOSXSmartFolder && ((MacOSXSmartFolder)checkObject).smartFolderFile.equals(smartFolderFile);
	}

	@Override
	public int hashCode()
	{
		return smartFolderFile.hashCode();
	}
}
