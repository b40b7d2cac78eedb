package com.qualatia.util.rules;

import com.qualatia.util.FileLike;

import java.io.File;
import java.util.ArrayList;

/**
 * Matches items by name with a wildcard pattern ('*' any characters, '?' one character). A pattern
 * holding a separator is matched against the whole path instead: "**" stands for any number of
 * path components and a leading separator anchors the pattern at the root.
 * With matchSubItems set, an item also matches when one of its parent directories matches, so a
 * matching directory takes its whole contents with it.
 */
public class NameRule extends Rule
{
	static final long serialVersionUID = 4122309547702816003L;

	protected String pattern;
	protected boolean caseSensitive;
	protected boolean matchSubItems;

	public NameRule(String pattern, boolean caseSensitive, boolean matchSubItems)
	{
		this.pattern = pattern;
		this.caseSensitive = caseSensitive;
		this.matchSubItems = matchSubItems;
	}

	public String getPattern()
	{
		return pattern;
	}

	@Override
	public RuleMatch matchesRule(FileLike checkFile)
	{
		return matchesRule(checkFile.getAbsolutePath());
	}

	public RuleMatch matchesRule(String path)
	{
		if (path == null || pattern == null)
			return RuleMatch.kNoMatch;
		String [] components = splitPath(path);
		if (isPathPattern())
		{
			String [] patternComponents = splitPath(pattern);
			if (pattern.charAt(0) != '/' && pattern.charAt(0) != File.separatorChar)
			{
				// A relative path pattern may match at any depth
				String [] anchored = new String[patternComponents.length + 1];
				anchored[0] = "**";
				System.arraycopy(patternComponents, 0, anchored, 1, patternComponents.length);
				patternComponents = anchored;
			}
			int shortest = matchSubItems ? 0 : components.length;
			for (int checkLength = components.length; checkLength >= shortest; checkLength--)
			{
				if (pathMatches(patternComponents, 0, components, 0, checkLength))
					return RuleMatch.kFileMatches;
			}
			return RuleMatch.kNoMatch;
		}
		if (components.length == 0)
			return RuleMatch.kNoMatch;
		if (nameMatches(components[components.length - 1]))
			return RuleMatch.kFileMatches;
		if (matchSubItems && matchesParents())
		{
			for (int curComponentNum = 0; curComponentNum < components.length - 1; curComponentNum++)
			{
				if (nameMatches(components[curComponentNum]))
					return RuleMatch.kFileMatches;
			}
		}
		return RuleMatch.kNoMatch;
	}

	protected boolean isPathPattern()
	{
		return pattern.indexOf('/') >= 0 || pattern.indexOf(File.separatorChar) >= 0;
	}

	/**
	 * Whether a parent directory's name may make the item match when matchSubItems is set
	 */
	protected boolean matchesParents()
	{
		return true;
	}

	protected boolean nameMatches(String name)
	{
		return wildcardMatches(fold(pattern), 0, fold(name), 0);
	}

	protected String fold(String checkString)
	{
		if (caseSensitive)
			return checkString;
		return checkString.toLowerCase();
	}

	private boolean pathMatches(String [] patternComponents, int patternIndex, String [] components, int componentIndex, int numComponents)
	{
		if (patternIndex == patternComponents.length)
			return componentIndex == numComponents;
		String curPattern = patternComponents[patternIndex];
		if (curPattern.equals("**"))
		{
			for (int skip = componentIndex; skip <= numComponents; skip++)
			{
				if (pathMatches(patternComponents, patternIndex + 1, components, skip, numComponents))
					return true;
			}
			return false;
		}
		if (componentIndex == numComponents)
			return false;
		if (!wildcardMatches(fold(curPattern), 0, fold(components[componentIndex]), 0))
			return false;
		return pathMatches(patternComponents, patternIndex + 1, components, componentIndex + 1, numComponents);
	}

	static boolean wildcardMatches(String checkPattern, int patternIndex, String name, int nameIndex)
	{
		while (patternIndex < checkPattern.length())
		{
			char patternChar = checkPattern.charAt(patternIndex);
			if (patternChar == '*')
			{
				for (int skip = nameIndex; skip <= name.length(); skip++)
				{
					if (wildcardMatches(checkPattern, patternIndex + 1, name, skip))
						return true;
				}
				return false;
			}
			if (nameIndex >= name.length())
				return false;
			if (patternChar != '?' && patternChar != name.charAt(nameIndex))
				return false;
			patternIndex++;
			nameIndex++;
		}
		return nameIndex == name.length();
	}

	/**
	 * Splits a path on '/' and the platform separator, dropping empty components
	 */
	static String [] splitPath(String path)
	{
		ArrayList<String> components = new ArrayList<String>();
		int start = 0;
		for (int curCharNum = 0; curCharNum <= path.length(); curCharNum++)
		{
			if (curCharNum == path.length() || path.charAt(curCharNum) == '/' || path.charAt(curCharNum) == File.separatorChar)
			{
				if (curCharNum > start)
					components.add(path.substring(start, curCharNum));
				start = curCharNum + 1;
			}
		}
		return components.toArray(new String[components.size()]);
	}

	protected String describeSubItems()
	{
		if (matchSubItems)
			return " (with folder contents)";
		return "";
	}

	@Override
	public String toString()
	{
		return "Name matches \"" + pattern + "\"" + describeSubItems();
	}
}
