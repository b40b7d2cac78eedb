/*
 * Plain-text rule matching names that begin with the pattern, compared after fold; an empty
 * pattern matches every name, since startsWith("") is true.
 */
package com.qualatia.util.rules;

public class NameStartsWithRule extends NameTextRule
{
	static final long serialVersionUID = 4122309547702816013L;

	public NameStartsWithRule(String name, boolean caseSensitive, boolean matchSubItems)
	{
		super(name, caseSensitive, matchSubItems);
	}

	@Override
	protected boolean textMatches(String name, String checkPattern)
	{
		return name.startsWith(checkPattern);
	}

	@Override
	public String toString()
	{
		return "Name starts with \"" + pattern + "\"" + describeSubItems();
	}
}
