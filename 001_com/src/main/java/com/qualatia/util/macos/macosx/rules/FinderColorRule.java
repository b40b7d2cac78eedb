package com.qualatia.util.macos.macosx.rules;

import com.qualatia.util.ClientFileMetaData;
import com.qualatia.util.FileLike;
import com.qualatia.util.macos.MacOSFileMetaData;
import com.qualatia.util.macos.MacOSFinderColor;
import com.qualatia.util.rules.Rule;
import com.qualatia.util.rules.RuleMatch;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Matches items by their Finder label: those labelled color, or with is false all others. Items
 * whose metadata carries no Finder flags, or cannot be read, never match.
 */
public class FinderColorRule extends Rule
{
	static final long serialVersionUID = 4122309547702816100L;

	protected MacOSFinderColor color;
	protected boolean is;

	public FinderColorRule(MacOSFinderColor color, boolean is)
	{
		this.color = color;
		this.is = is;
	}

	@Override
	public RuleMatch matchesRule(FileLike checkFile)
	{
		ClientFileMetaData md;
		try
		{
			md = checkFile.getMetaData();
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).debug("Could not read metadata of "+checkFile.getAbsolutePath()+": "+e);
			return RuleMatch.kNoMatch;
		}
		if (!(md instanceof MacOSFileMetaData))
			return RuleMatch.kNoMatch;
		if ((((MacOSFileMetaData)md).getFinderColor() == color) == is)
			return RuleMatch.kFileMatches;
		return RuleMatch.kNoMatch;
	}

	@Override
	public String toString()
	{
		return "Finder label "+(is ? "is " : "is not ")+color;
	}
}
