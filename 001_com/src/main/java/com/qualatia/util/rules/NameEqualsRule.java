package com.qualatia.util.rules;

public class NameEqualsRule extends NameRule
{
	static final long serialVersionUID = 4122309547702816011L;

	public NameEqualsRule(String name, boolean caseSensitive, boolean matchSubItems)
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
		return name.equals(fold(pattern));
	}

	@Override
	public String toString()
	{
		return "Name is \"" + pattern + "\"" + describeSubItems();
	}
}
