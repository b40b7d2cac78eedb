/*
 * Matches files whose size truncated to whole KB equals kbSize: with kbSize 2, lengths 2048
 * through 3071 bytes match.
 */
package com.qualatia.util.rules;

public class SizeEqualsRule extends SizeRule
{
	static final long serialVersionUID = 4122309547702816041L;

	public SizeEqualsRule(long kbSize)
	{
		super(kbSize);
	}

	@Override
	protected boolean sizeMatches(long length)
	{
		return length / 1024 == kbSize;
	}

	@Override
	public String toString()
	{
		return "Size is " + kbSize + " KB";
	}
}
