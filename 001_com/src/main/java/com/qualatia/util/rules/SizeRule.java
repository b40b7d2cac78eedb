package com.qualatia.util.rules;

import com.qualatia.util.FileLike;

/**
 * Base of the size rules. Sizes are in kilobytes (1024 bytes) and only files match.
 */
public abstract class SizeRule extends Rule
{
	static final long serialVersionUID = 4122309547702816040L;

	protected long kbSize;

	protected SizeRule(long kbSize)
	{
		this.kbSize = kbSize;
	}

	public long getKBSize()
	{
		return kbSize;
	}

	@Override
	public RuleMatch matchesRule(FileLike checkFile)
	{
		if (checkFile.isDirectory() || !sizeMatches(checkFile.length()))
			return RuleMatch.kNoMatch;
		return RuleMatch.kFileMatches;
	}

	protected abstract boolean sizeMatches(long length);
}
