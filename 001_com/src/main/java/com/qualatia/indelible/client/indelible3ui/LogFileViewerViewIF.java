/*
 * Declares what the log viewer's view must offer the rest of the program: selection of node, phase
 * and level, message counts, and the export and go-to-set controls. Its LogLevel enum pairs each
 * position in the level chooser with a log4j Level and converts in both directions.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.logging.TreeLogFileItem;
import com.qualatia.util.FilePath;

import org.apache.log4j.Level;

public interface LogFileViewerViewIF
{
	public enum LogLevel
	{
		kAll(0, Level.ALL),
		kFatal(1, Level.FATAL),
		kError(2, Level.ERROR),
		kWarn(3, Level.WARN),
		kInfo(4, Level.INFO),
		kDebug(5, Level.DEBUG);
		
		private int index;
		private Level level;
		
		LogLevel(int index, Level level)
		{
			this.index = index;
			this.level = level;
		}
		
		/**
		 * Only 0 to 5 are valid; any other index throws InternalError.
		 */
		public static LogLevel logLevelForIndex(int index)
		{
			switch(index)
			{
			case 0:
				return kAll;
			case 1:
				return kFatal;
			case 2:
				return kError;
			case 3:
				return kWarn;
			case 4:
				return kInfo;
			case 5:
				return kDebug;
			}
			throw new InternalError("Unknown index");
		}
		
		/**
		 * Scans in declaration order and returns the first non-ALL entry the level reaches. ERROR
		 * is not at least FATAL but is at least ERROR, giving kError. A level below DEBUG matches
		 * nothing and falls through to kDebug.
		 */
		public static LogLevel logLevelForLevel(Level isLevel)
		{
			if (isLevel.equals(Level.ALL))
				return kAll;
			for (LogLevel curLevel:values())
			{
				if (curLevel != kAll && isLevel.isGreaterOrEqual(curLevel.level))
					return curLevel;
				
			}
			return kDebug;
		}
		
		public int getIndex()
		{
			return index;
		}
		
		public Level getLevel()
		{
			return level;
		}
	}
	public TreeLogFileItem getSelectedNode();

	public void setPhaseNames(String[] phaseNames);

	public int getSelectedPhase();

	public boolean isShowDescendantMessages();

	public void setModels(LogFileViewerModel model1, LogFileViewerModel model2);

	public void setNumMessages(int numMessages);

	public void setLevel(LogLevel level);

	public LogLevel getSelectedLevel();

	public void enableSelectLevel(boolean enable);

	public void setShowDescendantMessages(boolean showDescendantMessages);

	public void selectPhase(int phase);

	public void enableExportButton(boolean enable);

	public FilePath chooseLogFileSavePath();

	public void showExportDialog(LogFileExportModel exportModel);

	public void showGoToSetButton(boolean gotToSet);

	public void enableGoToSetButton(boolean enableGoToSet);

	public void setGoToSetButtonTooltip(String toolTipText);



}
