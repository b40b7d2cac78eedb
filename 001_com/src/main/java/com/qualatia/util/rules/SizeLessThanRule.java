/*
 * Matches files strictly smaller than kbSize*1024 bytes: kbSize 0 matches nothing, kbSize 1
 * matches 0 to 1023 bytes.
 */
package com.qualatia.util.rules;

public class SizeLessThanRule extends SizeRule
{
	static final long serialVersionUID = 4122309547702816043L;

	public SizeLessThanRule(long kbSize)
	{
		super(kbSize);
	}

	@Override
	protected boolean sizeMatches(long length)
	{
		return length < kbSize * 1024;
	}

	@Override
	public String toString()
	{
		return "Size is less than " + kbSize + " KB";
	}
}
