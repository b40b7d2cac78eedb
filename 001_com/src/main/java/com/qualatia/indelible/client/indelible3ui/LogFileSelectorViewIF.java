/*
 * Declares what the log-file chooser view must offer: showing and reading the selected log
 * category, listing files, reporting the selected row, enabling Open and closing.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.LogFileInfo;

public interface LogFileSelectorViewIF {

	/**
	 * The four log categories the chooser can show; the model maps each one to one LogFileManager
	 * query.
	 */
	public enum LogFileType { 
		kSummaryBackupLogsSelected, 
		kVerboseBackupLogsSelected,
		kExecutorLogsSelected,
		kGUILogsSelected
	};

	public void setLogTypeSelected(LogFileType logTypeSelected);

	public void setLogFiles(LogFileInfo[] logFiles);

	public LogFileType getLogTypeSelected();

	public void setModel(LogFileSelectorModel emailPropertiesModel);

	public void enableOpenButton(boolean view);

	public void dismiss();

	public int getSelectedItemNum();

}
