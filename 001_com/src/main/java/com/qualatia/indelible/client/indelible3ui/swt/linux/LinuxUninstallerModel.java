/*
 * Removes the product's data on Linux. It collects the directories to delete, stops the service
 * through shutdownExecutor, then deletes each directory tree while reporting progress text and a
 * percentage. The directory list combines fixed locations from SystemInfo with any directories
 * named in the loaded client preferences. Duplicates are dropped and the order in which entries
 * were added is kept. A failure to stop the service or to delete one tree is logged, and the
 * remaining directories are still processed.
 */
package com.qualatia.indelible.client.indelible3ui.swt.linux;

import com.qualatia.indelible.client.IndelibleClientPreferences;
import com.qualatia.indelible.client.executor.ExecutorControl;
import com.qualatia.indelible.client.indelible3ui.UninstallerModel;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.CheckCorrectDispatchThread;
import com.qualatia.util.MonitoredProperties;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Stops the daemon and removes what it and the GUI keep on disk: the preferences (sets, plans,
 * inventories, statuses), the log directories, the cache and socket directories, and this
 * user's GUI preferences. Backups on the destinations are left alone.
 */
public class LinuxUninstallerModel extends UninstallerModel
{
	public LinuxUninstallerModel(ExecutorControl executorControl, CheckCorrectDispatchThread checker)
	{
		super(executorControl, checker);
	}

	public ArrayList<File> getDirectoriesToRemove()
	{
		MonitoredProperties properties = IndelibleClientPreferences.getProperties();
		// The set drops a directory added twice, for instance a preference naming one of the fixed
		// locations, and keeps the order of first addition.
		LinkedHashSet<File> dirs = new LinkedHashSet<File>();
		SystemInfo systemInfo = SystemInfo.getSystemInfo();
		dirs.add(new File(systemInfo.getGlobalPreferencesDirectory(), IndelibleClientPreferences.kPreferencesDirName));
		dirs.add(new File(systemInfo.getUserPreferencesDirectory(), IndelibleClientPreferences.kPreferencesDirName));
		if (properties != null)
		{
			for (String key:new String[]{"com.qualatia.indelible.preferencesDir", IndelibleClientPreferences.kLogFileDirectoryPropertyName,
					IndelibleClientPreferences.kUserLogFileDirectoryPropertyName, IndelibleClientPreferences.kQueueStorageDirPropertyName,
					IndelibleClientPreferences.kCDDVDPrestagingDirPropertyName, IndelibleClientPreferences.kLocalSocketDirPropertyName})
			{
				String path = properties.getProperty(key);
				// Unset or empty properties add nothing.
				if (path != null && path.length() > 0)
					dirs.add(new File(path));
			}
		}
		dirs.add(new File(systemInfo.getCacheDirectory(), "com.qualatia.indelible"));
		dirs.add(new File(systemInfo.getRunDirectory(), "com.qualatia.indelible"));
		return new ArrayList<File>(dirs);
	}

	@Override
	public void uninstall()
	{
		// Built before the service is stopped; it always holds at least the first fixed directory,
		// so the division below never sees a size of zero.
		ArrayList<File> toRemove = getDirectoriesToRemove();
		try
		{
			shutdownExecutor();
		}
		catch (Exception e)
		{
			// The service may already be gone; removal goes on
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception stopping the service"), e);
		}
		int dirNum = 0;
		for (File curDir:toRemove)
		{
			setProgressText(Internationalization.__("Removing ")+curDir.getAbsolutePath());
			try
			{
				deleteTree(curDir);
			}
			catch (IOException e)
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Could not remove {0}", curDir.getAbsolutePath()), e);
			}
			dirNum++;
			// Progress runs from 14 to 99 by integer division. With 8 directories, the first gives
			// 14+85/8 = 24 and the last gives 14+85 = 99; 100 is set once all are done.
			setProgressNumber(14 + (85 * dirNum) / toRemove.size());
		}
		setProgressText(Internationalization.__("Done"));
		setProgressNumber(100);
	}

	@Override
	protected void deleteTree(File toDelete) throws IOException
	{
		// A missing directory counts as already removed.
		if (!toDelete.exists())
			return;
		try (Stream<Path> walk = Files.walk(toDelete.toPath()))
		{
			// Reverse path order lists every entry before the directory that holds it, so each
			// directory is already empty when its turn comes.
			for (Path curPath:(Iterable<Path>)walk.sorted(Comparator.reverseOrder())::iterator)
				Files.deleteIfExists(curPath);
		}
	}
}
