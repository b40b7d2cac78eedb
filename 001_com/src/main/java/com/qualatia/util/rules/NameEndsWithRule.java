/*
 * Plain-text rule matching names that end with the pattern, compared after fold; an empty pattern
 * matches every name, since endsWith("") is true.
 */
package com.qualatia.util.rules;

public class NameEndsWithRule extends NameTextRule
{
	static final long serialVersionUID = 4122309547702816014L;

	public NameEndsWithRule(String name, boolean caseSensitive, boolean matchSubItems)
	{
		super(name, caseSensitive, matchSubItems);
	}

	@Override
	protected boolean textMatches(String name, String checkPattern)
	{
		return name.endsWith(checkPattern);
	}

	@Override
	public String toString()
	{
		return "Name ends with \"" + pattern + "\"" + describeSubItems();
	}
}
