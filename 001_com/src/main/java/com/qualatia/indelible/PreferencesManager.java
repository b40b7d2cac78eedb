package com.qualatia.indelible;

import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.MonitoredProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the per-process preferences. The subclass constructed by the process becomes the current
 * manager; its initPreferencesInternal fills properties (defaults, then the preferences file) and
 * the static methods reach the current manager.
 */
public abstract class PreferencesManager
{
	protected static MonitoredProperties properties;
	private static PreferencesManager preferencesManager;

	protected PreferencesManager(CheckCorrectDispatchThread monitorDispatcher) throws IOException
	{
		synchronized (PreferencesManager.class)
		{
			preferencesManager = this;	// initPreferencesInternal may already call storeProperties
			initPreferencesInternal(monitorDispatcher);
		}
	}

	public static MonitoredProperties getProperties()
	{
		if (properties == null)
			throw new InternalError("Preferences not initialized");
		return properties;
	}

	private static PreferencesManager getManager()
	{
		if (preferencesManager == null)
			throw new InternalError("Preferences not initialized");
		return preferencesManager;
	}

	/**
	 * Writes the entries set in the properties (not their defaults) to the preferences file,
	 * creating its directory if need be. The file is written beside the old one and then renamed
	 * over it, so a failed write leaves the old file in place.
	 */
	public static synchronized void storeProperties() throws IOException
	{
		File preferencesFile = getManager().getPreferencesFileInternal();
		File preferencesDir = preferencesFile.getParentFile();
		if (!preferencesDir.exists() && !preferencesDir.mkdirs())
			throw new IOException("Could not create preferences directory " + preferencesDir);
		File tempFile = new File(preferencesDir, preferencesFile.getName() + ".new");
		FileOutputStream preferencesStream = new FileOutputStream(tempFile);
		try
		{
			getProperties().store(preferencesStream, preferencesFile.getName());
		}
		finally
		{
			preferencesStream.close();
		}
		if (!tempFile.renameTo(preferencesFile))
		{
			tempFile.delete();
			throw new IOException("Could not replace preferences file " + preferencesFile);
		}
	}

	public static synchronized void reloadProperties() throws IOException
	{
		getManager().reloadPropertiesInternal();
	}

	public static String getPreferencesDir()
	{
		return getManager().getPreferencesDirInternal().getAbsolutePath();
	}

	public static String getUserPreferencesDir()
	{
		return getManager().getUserPreferencesDirInternal().getAbsolutePath();
	}

	/**
	 * Sets key to value unless the properties (or their defaults) already hold a value for it.
	 */
	protected static void setIfNotSet(String key, String value)
	{
		if (getProperties().getProperty(key) == null)
			properties.setProperty(key, value);
	}

	public abstract void initPreferencesInternal(CheckCorrectDispatchThread monitorDispatcher) throws IOException;
	public abstract void reloadPropertiesInternal() throws IOException;
	public abstract File getPreferencesFileInternal();
	public abstract File getPreferencesDirInternal();
	public abstract File getUserPreferencesDirInternal();
}
