/*
 * Matches files strictly larger than kbSize*1024 bytes: with kbSize 1, 1024 bytes fails and 1025
 * bytes matches.
 */
package com.qualatia.util.rules;

public class SizeGreaterThanRule extends SizeRule
{
	static final long serialVersionUID = 4122309547702816042L;

	public SizeGreaterThanRule(long kbSize)
	{
		super(kbSize);
	}

	@Override
	protected boolean sizeMatches(long length)
	{
		return length > kbSize * 1024;
	}

	@Override
	public String toString()
	{
		return "Size is greater than " + kbSize + " KB";
	}
}
