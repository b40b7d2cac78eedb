/*
 * Decides by comparing the path components of the item and the directory, split on '/' and the
 * platform separator. Components compare exactly with equals, so case must agree.
 */
package com.qualatia.util.rules;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileLike;

import java.io.File;

/**
 * Matches the items in or below a directory (the directory included), or with isSubDirectory
 * false every item that is not. toString gives the directory as the eighth word (ninth with
 * "not"), which BackupExecutionAction reads back.
 */
public class SubDirectoryOfRule extends Rule
{
	static final long serialVersionUID = 4122309547702816050L;

	protected String directoryPath;
	protected boolean isSubDirectory;

	public SubDirectoryOfRule(File directory, boolean isSubDirectory)
	{
		// Only the absolute path is kept; a null directory leaves directoryPath null, and every
		// check then returns kNoMatch.
		directoryPath = directory != null ? directory.getAbsolutePath() : null;
		this.isSubDirectory = isSubDirectory;
	}

	public SubDirectoryOfRule(ClientFile directory, boolean isSubDirectory)
	{
		directoryPath = directory != null ? directory.getAbsolutePath() : null;
		this.isSubDirectory = isSubDirectory;
	}

	public boolean isSubDirectory()
	{
		return isSubDirectory;
	}

	public String getDirectoryPath()
	{
		return directoryPath;
	}

	@Override
	public RuleMatch matchesRule(FileLike checkFile)
	{
		return matchesRule(checkFile.getAbsolutePath());
	}

	public RuleMatch matchesRule(String path)
	{
		if (directoryPath == null || path == null)
			return RuleMatch.kNoMatch;
		String [] dirComponents = NameRule.splitPath(directoryPath);
		String [] pathComponents = NameRule.splitPath(path);
		// Only the shared prefix is compared; a path shorter than the directory that agrees on it
		// is an ancestor of the directory.
		int sharedLength = Math.min(pathComponents.length, dirComponents.length);
		boolean inside = true;
		for (int curComponentNum = 0; inside && curComponentNum < sharedLength; curComponentNum++)
			inside = dirComponents[curComponentNum].equals(pathComponents[curComponentNum]);
		// Example: directory /a/b, item /a. The positive rule gives kNoMatch; the negated rule
		// gives kPartialMatch, because /a holds /a/b and also items outside it.
		if (inside && pathComponents.length < dirComponents.length)
			return isSubDirectory ? RuleMatch.kNoMatch : RuleMatch.kPartialMatch;
		// Paths at or below the directory match the positive rule; paths that diverge earlier,
		// such as /a/c against /a/b, match the negated rule.
		if (inside == isSubDirectory)
			return RuleMatch.kFileMatches;
		return RuleMatch.kNoMatch;
	}

	@Override
	public String toString()
	{
		return "The item is " + (isSubDirectory ? "" : "not ") + "a sub directory of " + directoryPath;
	}
}
