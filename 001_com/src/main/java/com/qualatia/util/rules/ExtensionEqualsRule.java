package com.qualatia.util.rules;

/**
 * Matches items whose extension (the part of the name after the last '.') is, or with is false
 * is not, the given one.
 */
public class ExtensionEqualsRule extends NameRule
{
	static final long serialVersionUID = 4122309547702816021L;

	protected boolean is;

	public ExtensionEqualsRule(String extension, boolean is, boolean caseSensitive, boolean matchSubItems)
	{
		super(extension != null && extension.startsWith(".") ? extension.substring(1) : extension, caseSensitive, matchSubItems);
		this.is = is;
	}

	public boolean isIs()
	{
		return is;
	}

	@Override
	protected boolean isPathPattern()
	{
		return false;
	}

	@Override
	protected boolean matchesParents()
	{
		return is;
	}

	@Override
	protected boolean nameMatches(String name)
	{
		int dotIndex = name.lastIndexOf('.');
		String extension = dotIndex > 0 ? name.substring(dotIndex + 1) : "";
		return fold(extension).equals(fold(pattern)) == is;
	}

	@Override
	public String toString()
	{
		return "Extension is " + (is ? "" : "not ") + "\"" + pattern + "\"" + describeSubItems();
	}
}
