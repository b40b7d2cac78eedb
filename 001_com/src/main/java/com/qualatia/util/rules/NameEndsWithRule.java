package com.qualatia.util.rules;

public class NameEndsWithRule extends NameRule
{
	static final long serialVersionUID = 4122309547702816014L;

	public NameEndsWithRule(String name, boolean caseSensitive, boolean matchSubItems)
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
		return name.endsWith(fold(pattern));
	}

	@Override
	public String toString()
	{
		return "Name ends with \"" + pattern + "\"" + describeSubItems();
	}
}
