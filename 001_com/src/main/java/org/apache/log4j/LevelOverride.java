package org.apache.log4j;

import com.qualatia.util.logging.LogMessageResources;
import com.qualatia.util.logging.iGeekLevel;

/**
 * Lives in log4j's package to reach the package-private level name of Priority. Relabels the
 * standard levels and STATUS with the names the registered log message bundles give them, so
 * layouts print localized level names. Names without a translation stay as they are.
 */
public class LevelOverride
{
	public static void overrideLevelStrings()
	{
		Level[] levels = { Level.FATAL, Level.ERROR, Level.WARN, iGeekLevel.STATUS, Level.INFO, Level.DEBUG, Level.TRACE };
		for (Level curLevel : levels)
		{
			String localized = LogMessageResources.getString(curLevel.levelStr);
			if (localized != null && localized.trim().length() > 0)
				curLevel.levelStr = localized.trim();
		}
	}
}
