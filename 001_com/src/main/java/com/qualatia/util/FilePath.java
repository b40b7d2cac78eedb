package com.qualatia.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An immutable path held as its components. An absolute path starts with the root component "/",
 * so "/a/b" has the three components "/", "a" and "b", the root alone has one, and the root is its
 * own parent. A relative path such as "a/b" has no root component; the empty relative path has
 * none at all.
 */
public final class FilePath implements Serializable
{
	private static final long serialVersionUID = 4468180361325815243L;
	public static final String kRootComponent = "/";
	public static final char kSeparatorChar = '/';

	private final String [] components;

	private FilePath(String [] components)
	{
		this.components = components;
	}

	/**
	 * Parses a path string. Empty components (double or trailing slashes) are dropped.
	 */
	public static FilePath getFilePath(String path)
	{
		ArrayList<String> componentList = new ArrayList<String>();
		if (path.length() > 0 && path.charAt(0) == kSeparatorChar)
			componentList.add(kRootComponent);
		addComponents(componentList, path);
		return new FilePath(componentList.toArray(new String[componentList.size()]));
	}

	public static FilePath getFilePath(File file)
	{
		if (file instanceof ClientFile)
			return ((ClientFile)file).getFilePath();
		return getFilePath(file.getAbsolutePath());
	}

	public static FilePath getFilePath(ClientFile file)
	{
		return file.getFilePath();
	}

	public static FilePath getFilePath(FileLike file)
	{
		return file.getFilePath();
	}

	private static void addComponents(ArrayList<String> componentList, String path)
	{
		for (String curComponent : path.split(String.valueOf(kSeparatorChar)))
		{
			if (curComponent.length() > 0)
				componentList.add(curComponent);
		}
	}

	public boolean isAbsolute()
	{
		return components.length > 0 && components[0].equals(kRootComponent);
	}

	public boolean isRoot()
	{
		return isAbsolute() && components.length == 1;
	}

	public int getNumComponents()
	{
		return components.length;
	}

	public String getComponent(int componentNum)
	{
		return components[componentNum];
	}

	/**
	 * The last component: "/" for the root, "" for the empty relative path.
	 */
	public String getName()
	{
		if (components.length == 0)
			return "";
		return components[components.length - 1];
	}

	/**
	 * The text after the last '.' of the name, without the dot; "" if the name has none.
	 */
	public String getSuffix()
	{
		String name = getName();
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex < 0)
			return "";
		return name.substring(dotIndex + 1);
	}

	/**
	 * The root and the empty relative path are their own parents.
	 */
	public FilePath getParent()
	{
		if (components.length == 0 || isRoot())
			return this;
		return removeTrailingComponents(1);
	}

	/**
	 * Appends the components of name, which may hold several separated by '/'.
	 */
	public FilePath getChild(String name)
	{
		ArrayList<String> componentList = new ArrayList<String>(Arrays.asList(components));
		addComponents(componentList, name);
		return new FilePath(componentList.toArray(new String[componentList.size()]));
	}

	/**
	 * Appends the components of childPath. The root component of an absolute childPath is skipped,
	 * so "/x".getChild("/a/b") is "/x/a/b".
	 */
	public FilePath getChild(FilePath childPath)
	{
		int skip = childPath.isAbsolute() ? 1 : 0;
		String [] newComponents = Arrays.copyOf(components, components.length + childPath.components.length - skip);
		System.arraycopy(childPath.components, skip, newComponents, components.length, childPath.components.length - skip);
		return new FilePath(newComponents);
	}

	public boolean startsWith(FilePath checkPrefix)
	{
		if (checkPrefix.components.length > components.length)
			return false;
		for (int curComponentNum = 0; curComponentNum < checkPrefix.components.length; curComponentNum++)
		{
			if (!components[curComponentNum].equals(checkPrefix.components[curComponentNum]))
				return false;
		}
		return true;
	}

	/**
	 * The relative path from basePath to this one: "/d/a/b" relative to "/d" is "a/b", and a path
	 * relative to itself is the empty relative path. A path not under basePath is already relative
	 * to it (as a queue item's path is to its source root): "/a" relative to "/d" is "a".
	 */
	public FilePath getPathRelativeTo(FilePath basePath)
	{
		if (!startsWith(basePath))
			return isAbsolute() ? removeLeadingComponent() : this;
		return new FilePath(Arrays.copyOfRange(components, basePath.components.length, components.length));
	}

	public FilePath makeAbsolute()
	{
		if (isAbsolute())
			return this;
		String [] newComponents = new String[components.length + 1];
		newComponents[0] = kRootComponent;
		System.arraycopy(components, 0, newComponents, 1, components.length);
		return new FilePath(newComponents);
	}

	/**
	 * Drops the first component; for an absolute path that is the root, leaving a relative path.
	 */
	public FilePath removeLeadingComponent()
	{
		if (components.length == 0)
			return this;
		return new FilePath(Arrays.copyOfRange(components, 1, components.length));
	}

	public FilePath removeTrailingComponents(int numToRemove)
	{
		return new FilePath(Arrays.copyOf(components, Math.max(0, components.length - numToRemove)));
	}

	/**
	 * Appends suffix to the name as is: "a/b".addSuffix(".gz") is "a/b.gz".
	 */
	public FilePath addSuffix(String suffix)
	{
		if (components.length == 0 || isRoot())
			throw new IllegalArgumentException("Cannot add a suffix to '" + this + "'");
		String [] newComponents = components.clone();
		newComponents[newComponents.length - 1] += suffix;
		return new FilePath(newComponents);
	}

	/**
	 * Appends "." and extension to the name: "a/b".addExtension("gz") is "a/b.gz".
	 */
	public FilePath addExtension(String extension)
	{
		return addSuffix("." + extension);
	}

	public String getPath()
	{
		StringBuilder pathBuilder = new StringBuilder();
		int startComponent = 0;
		if (isAbsolute())
		{
			pathBuilder.append(kSeparatorChar);
			startComponent = 1;
		}
		for (int curComponentNum = startComponent; curComponentNum < components.length; curComponentNum++)
		{
			if (curComponentNum > startComponent)
				pathBuilder.append(kSeparatorChar);
			pathBuilder.append(components[curComponentNum]);
		}
		return pathBuilder.toString();
	}

	/**
	 * Like equals, but ignores case.
	 */
	public boolean isSamePath(FilePath checkPath)
	{
		if (checkPath == null || checkPath.components.length != components.length)
			return false;
		for (int curComponentNum = 0; curComponentNum < components.length; curComponentNum++)
		{
			if (!components[curComponentNum].equalsIgnoreCase(checkPath.components[curComponentNum]))
				return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object checkObject)
	{
		return checkObject instanceof FilePath && Arrays.equals(components, ((FilePath)checkObject).components);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(components);
	}

	@Override
	public String toString()
	{
		return getPath();
	}
}
