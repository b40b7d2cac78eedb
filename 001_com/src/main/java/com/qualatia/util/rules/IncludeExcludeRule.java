package com.qualatia.util.rules;

import com.qualatia.util.FilePath;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A tree of items selected or deselected below a root path, as ticked in a browser. Each node
 * may set a state that its whole subtree inherits until a deeper node sets its own. An item
 * matches (kFileMatches) when it and everything below it are selected, kPartialMatch when only
 * part of it is. When inverted the rule matches the items that are deselected with nothing
 * selected below them, so it can serve as an exclude rule.
 */
public class IncludeExcludeRule extends NameRule
{
	static final long serialVersionUID = 4122309547702816060L;

	static class Node implements Serializable
	{
		static final long serialVersionUID = 4122309547702816061L;
		Boolean selected;	// null inherits the parent's state
		HashMap<String, Node> children = new HashMap<String, Node>();

		Node(Boolean selected)
		{
			this.selected = selected;
		}

		Node copy()
		{
			Node returnNode = new Node(selected);
			for (String childName:children.keySet())
				returnNode.children.put(childName, children.get(childName).copy());
			return returnNode;
		}

		/**
		 * Whether anything below this node, whose state is inheritedState, has the state checkState
		 */
		boolean hasStateBelow(boolean inheritedState, boolean checkState)
		{
			for (Node child:children.values())
			{
				boolean childState = child.selected != null ? child.selected : inheritedState;
				if (childState == checkState || child.hasStateBelow(childState, checkState))
					return true;
			}
			return false;
		}
	}

	protected String [] rootComponents = new String[0];
	protected Node root = new Node(Boolean.FALSE);
	protected boolean inverted;

	public IncludeExcludeRule()
	{
		super(File.separator, true, true);
	}

	/**
	 * Sets the root path and clears the tree to one state: everything excluded or, with exclude
	 * false, everything included
	 */
	public synchronized void setRoot(String rootPath, boolean exclude)
	{
		rootComponents = splitPath(rootPath);
		root = new Node(!exclude);
	}

	public synchronized void setInverted(boolean inverted)
	{
		this.inverted = inverted;
	}

	/**
	 * Selects (or deselects) path and everything below it
	 */
	public synchronized void includeExclude(FilePath path, boolean selected)
	{
		String [] components = splitPath(path.toString());
		if (!isUnderRoot(components))
			return;
		Node curNode = root;
		for (int curComponentNum = rootComponents.length; curComponentNum < components.length; curComponentNum++)
		{
			Node childNode = curNode.children.get(components[curComponentNum]);
			if (childNode == null)
			{
				childNode = new Node(null);
				curNode.children.put(components[curComponentNum], childNode);
			}
			curNode = childNode;
		}
		curNode.selected = selected;
		curNode.children.clear();
	}

	/**
	 * Whether the tree holds a node of its own for path
	 */
	public synchronized boolean nodeExists(FilePath path)
	{
		String [] components = splitPath(path.toString());
		if (!isUnderRoot(components))
			return false;
		Node curNode = root;
		for (int curComponentNum = rootComponents.length; curNode != null && curComponentNum < components.length; curComponentNum++)
			curNode = curNode.children.get(components[curComponentNum]);
		return curNode != null;
	}

	@Override
	public synchronized RuleMatch matchesRule(String path)
	{
		if (path == null)
			return RuleMatch.kNoMatch;
		String [] components = splitPath(path);
		boolean state;
		boolean mixed;
		if (isUnderRoot(components))
		{
			Node curNode = root;
			state = root.selected;
			for (int curComponentNum = rootComponents.length; curNode != null && curComponentNum < components.length; curComponentNum++)
			{
				curNode = curNode.children.get(components[curComponentNum]);
				if (curNode != null && curNode.selected != null)
					state = curNode.selected;
			}
			mixed = curNode != null && curNode.hasStateBelow(state, !state);
		}
		else
		{
			// A parent of the root holds whatever is selected below the root, other paths nothing
			boolean rootParent = components.length < rootComponents.length && startsWith(rootComponents, components);
			boolean anySelected = rootParent && (root.selected || root.hasStateBelow(root.selected, true));
			state = false;
			mixed = anySelected;
		}
		if (mixed)
			return inverted ? RuleMatch.kNoMatch : RuleMatch.kPartialMatch;
		if (state != inverted)
			return RuleMatch.kFileMatches;
		return RuleMatch.kNoMatch;
	}

	/**
	 * Returns a copy of this rule whose root is moved below newBase
	 */
	public synchronized IncludeExcludeRule translate(FilePath newBase)
	{
		IncludeExcludeRule returnRule = (IncludeExcludeRule)clone();
		String [] baseComponents = splitPath(newBase.toString());
		returnRule.rootComponents = new String[baseComponents.length + rootComponents.length];
		System.arraycopy(baseComponents, 0, returnRule.rootComponents, 0, baseComponents.length);
		System.arraycopy(rootComponents, 0, returnRule.rootComponents, baseComponents.length, rootComponents.length);
		return returnRule;
	}

	public synchronized Object clone()
	{
		IncludeExcludeRule returnRule = (IncludeExcludeRule)super.clone();
		returnRule.rootComponents = rootComponents.clone();
		returnRule.root = root.copy();
		return returnRule;
	}

	private boolean isUnderRoot(String [] components)
	{
		return components.length >= rootComponents.length && startsWith(components, rootComponents);
	}

	private static boolean startsWith(String [] components, String [] prefix)
	{
		for (int curComponentNum = 0; curComponentNum < prefix.length; curComponentNum++)
		{
			if (!components[curComponentNum].equals(prefix[curComponentNum]))
				return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer rootPath = new StringBuffer();
		for (String curComponent:rootComponents)
			rootPath.append(File.separator).append(curComponent);
		return (inverted ? "Items not selected below " : "Items selected below ") + (rootPath.length() > 0 ? rootPath.toString() : File.separator);
	}
}
