package com.qualatia.util.logging;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the resource bundles that translate log message patterns. A pattern is its own key
 * (gettext style); the first registered bundle holding a String for it wins.
 */
public class LogMessageResources
{
	private static CopyOnWriteArrayList<ResourceBundle> bundles = new CopyOnWriteArrayList<ResourceBundle>();

	public static void addResourceBundle(ResourceBundle bundle)
	{
		if (bundle != null)
			bundles.addIfAbsent(bundle);
	}

	/**
	 * Returns the translation of key, or null when no registered bundle has one.
	 */
	public static String getString(String key)
	{
		if (key == null)
			return null;
		for (ResourceBundle curBundle : bundles)
		{
			try
			{
				Object value = curBundle.getObject(key);
				if (value instanceof String)
					return (String)value;
			}
			catch (MissingResourceException e)
			{
				// Try the next bundle
			}
		}
		return null;
	}

	/**
	 * Returns the translation of key, or key itself when there is none.
	 */
	public static String localize(String key)
	{
		String localized = getString(key);
		return localized != null ? localized : key;
	}
}
