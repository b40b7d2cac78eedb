/*
 * Plain-text rule matching names that contain the pattern, compared after fold; an empty pattern
 * matches every name, since any string contains "".
 */
package com.qualatia.util.rules;

public class NameContainsRule extends NameTextRule
{
	static final long serialVersionUID = 4122309547702816012L;

	public NameContainsRule(String name, boolean caseSensitive, boolean matchSubItems)
	{
		super(name, caseSensitive, matchSubItems);
	}

	@Override
	protected boolean textMatches(String name, String checkPattern)
	{
		return name.contains(checkPattern);
	}

	@Override
	public String toString()
	{
		return "Name contains \"" + pattern + "\"" + describeSubItems();
	}
}
