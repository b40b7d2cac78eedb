package com.qualatia.util.rules;

/**
 * Compares item names with the pattern as plain text: no wildcards, never a path.
 */
public abstract class NameTextRule extends NameRule
{
	static final long serialVersionUID = 4122309547702816010L;

	protected NameTextRule(String name, boolean caseSensitive, boolean matchSubItems)
	{
		super(name, caseSensitive, matchSubItems);
	}

	@Override
	protected boolean isPathPattern()
	{
		return false;
	}

	@Override
	protected boolean nameMatches(String name)
	{
		return textMatches(fold(name), fold(pattern));
	}

	/**
	 * name and checkPattern come folded to lower case unless the rule is case-sensitive.
	 */
	protected abstract boolean textMatches(String name, String checkPattern);
}
