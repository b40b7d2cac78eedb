/*
 * Plain-text rule matching names equal to the whole pattern after fold; an empty pattern matches
 * nothing, because splitPath never yields empty components.
 */
package com.qualatia.util.rules;

public class NameEqualsRule extends NameTextRule
{
	static final long serialVersionUID = 4122309547702816011L;

	public NameEqualsRule(String name, boolean caseSensitive, boolean matchSubItems)
	{
		super(name, caseSensitive, matchSubItems);
	}

	@Override
	protected boolean textMatches(String name, String checkPattern)
	{
		return name.equals(checkPattern);
	}

	@Override
	public String toString()
	{
		return "Name is \"" + pattern + "\"" + describeSubItems();
	}
}
