/*
 * Checks that IndelibleClientPreferences, pointed at a fresh temporary directory, serves defaults
 * without writing them, saves explicit settings, picks up edits made to its file from outside and
 * keeps them across a second construction. The static directory fields are shared state: the test
 * assigns them before constructing, and the overriding getters hand them to the base class.
 * readFile reads the file straight from disk, so assertions see what was really written rather
 * than what is held in memory.
 */
package com.qualatia.indelible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.DeferredEventProcessor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

public class PreferencesManagerTest
{
	/**
	 * Static so the overriding getters in the nested class can return what the test method
	 * assigns.
	 */
	static File preferencesDir, userPreferencesDir;

	/**
	 * The daemon's preferences, kept in a temporary directory instead of the system one.
	 */
	static class TempDirPreferences extends IndelibleClientPreferences
	{
		/**
		 * The dispatcher goes straight to the base class; the second construction at the end of
		 * the test passes null.
		 */
		TempDirPreferences(CheckCorrectDispatchThread monitorDispatcher) throws IOException
		{
			super(monitorDispatcher);
		}

		@Override
		public File getPreferencesDirInternal()
		{
			return preferencesDir;
		}

		@Override
		public File getUserPreferencesDirInternal()
		{
			return userPreferencesDir;
		}
	}

	/**
	 * Loads with a plain Properties, bypassing the preferences class. The try-with-resources block
	 * closes the stream even when load throws.
	 */
	static Properties readFile(File file) throws IOException
	{
		Properties read = new Properties();
		try (FileInputStream in = new FileInputStream(file))
		{
			read.load(in);
		}
		return read;
	}

	@Test
	public void preferencesAreDefaultedStoredAndReloaded() throws Exception
	{
		// A new directory on each run means no file from an earlier run exists, so the first
		// construction starts from nothing. The reads below succeed only if the constructor
		// created the two-level "global/prefs" directory and wrote the file.
		File tempDir = Files.createTempDirectory("prefs").toFile();
		preferencesDir = new File(tempDir, "global/prefs");
		userPreferencesDir = new File(tempDir, "user");
		// The stub reports every thread as the dispatch thread, and its deferral method throws, so
		// any attempt to defer property events fails the test instead of passing silently.
		new TempDirPreferences(new CheckCorrectDispatchThread()
		{
			public boolean isEventDispatchThread()
			{
				return true;
			}

			public void fireEventsOnDispatchThread(DeferredEventProcessor processor)
			{
				throw new InternalError("Should not be called");
			}
		});

		// Defaulted: the defaults are seen but only the explicit settings are written out
		assertEquals(preferencesDir.getAbsolutePath(), IndelibleClientPreferences.getPreferencesDir());
		// The value is visible through getProperties, yet the file check below shows it was never
		// written.
		assertEquals("7057", IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kRegistryPortPropertyName));
		File preferencesFile = new File(preferencesDir, IndelibleClientPreferences.kPropertiesFileName);
		Properties stored = readFile(preferencesFile);
		assertEquals("ERROR", stored.getProperty("log4j.rootLogger"));
		assertNull(stored.getProperty(IndelibleClientPreferences.kRegistryPortPropertyName));

		// Stored
		IndelibleClientPreferences.getProperties().setProperty(IndelibleClientPreferences.kVersionsToKeepPropertyName, "30");
		// After this store, no file with the ".new" suffix may be left beside the preferences
		// file.
		IndelibleClientPreferences.storeProperties();
		assertEquals("30", readFile(preferencesFile).getProperty(IndelibleClientPreferences.kVersionsToKeepPropertyName));
		assertFalse(new File(preferencesDir, IndelibleClientPreferences.kPropertiesFileName + ".new").exists());

		// Reloaded after another process changed the file; listeners hear of the change
		final ArrayList<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
		// Registered for this one key, so only changes to it are recorded.
		IndelibleClientPreferences.getProperties().addPropertyChangeListener(IndelibleClientPreferences.kVersionsToKeepPropertyName, new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				events.add(evt);
			}
		});
		// Starts from the file's own contents so that rewriting it changes only the one key, as
		// another process editing it would.
		Properties changed = readFile(preferencesFile);
		changed.setProperty(IndelibleClientPreferences.kVersionsToKeepPropertyName, "7");
		try (FileOutputStream out = new FileOutputStream(preferencesFile))
		{
			changed.store(out, null);
		}
		// After the reload the new value is seen, the default is still served, and exactly one
		// event with the new value is reported.
		IndelibleClientPreferences.reloadProperties();
		assertEquals("7", IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kVersionsToKeepPropertyName));
		assertEquals("7057", IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kRegistryPortPropertyName));
		assertEquals(1, events.size());
		assertEquals("7", events.get(0).getNewValue());

		// A second start of the program keeps what was stored
		new TempDirPreferences(null);
		// The file written before is read on this construction; the AM/PM check shows that
		// defaults are still served alongside it.
		assertEquals("7", IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kVersionsToKeepPropertyName));
		assertTrue(IndelibleClientPreferences.getProperties().getProperty(IndelibleClientPreferences.kUseAMPMPropertyName).equals("Y"));
	}
}
