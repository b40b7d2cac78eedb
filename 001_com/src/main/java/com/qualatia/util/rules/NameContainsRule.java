package com.qualatia.util.rules;

public class NameContainsRule extends NameRule
{
	static final long serialVersionUID = 4122309547702816012L;

	public NameContainsRule(String name, boolean caseSensitive, boolean matchSubItems)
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
		name = fold(name);
		return name.contains(fold(pattern));
	}

	@Override
	public String toString()
	{
		return "Name contains \"" + pattern + "\"" + describeSubItems();
	}
}
