package com.qualatia.util.rules;

public class NameStartsWithRule extends NameRule
{
	static final long serialVersionUID = 4122309547702816013L;

	public NameStartsWithRule(String name, boolean caseSensitive, boolean matchSubItems)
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
		return name.startsWith(fold(pattern));
	}

	@Override
	public String toString()
	{
		return "Name starts with \"" + pattern + "\"" + describeSubItems();
	}
}
