/*
 * Holds the state of the log-file chooser, namely the selected list index and the selected log
 * type, and fetches the LogFileInfo array for a type from a LogFileManager. The model starts with
 * no selection and with summary backup logs chosen.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.LogFileInfo;
import com.qualatia.indelible.client.executor.LogFileManager;
import com.qualatia.indelible.client.objectstorage.ExecutionPlanStatusStorage;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;

import java.util.Arrays;

public class LogFileSelectorModel extends IndelibleChangeModel {

	private int selectedNum;
	private LogFileSelectorViewIF.LogFileType logTypeSelected;
	private LogFileManager lfm;
	private ExecutionPlanStatusStorage epss;
	
	public LogFileSelectorModel()
	{
		// -1 means no file is selected, and the controller's Open does nothing for a negative
		// index.
		selectedNum = -1;
		logTypeSelected = LogFileSelectorViewIF.LogFileType.kSummaryBackupLogsSelected;
		lfm = new LogFileManager();
		epss = ObjectStorage.getExecutionPlanStatusStorage();
	}
	
	public LogFileInfo[] getLogFileInfo(LogFileSelectorViewIF.LogFileType inSelectedType)
	{	
		LogFileInfo [] logFiles = null;
		
		
		// Each of the four LogFileType constants maps to one LogFileManager query.
		switch (inSelectedType)
		{
		case kSummaryBackupLogsSelected:
				logFiles = lfm.getSummaryBackupLogs();
				break;
			case kVerboseBackupLogsSelected:
				logFiles = lfm.getVerboseBackupLogs();
				break;
			case kExecutorLogsSelected:
				logFiles = lfm.getExecutorLogs();
				break;
			case kGUILogsSelected:
				logFiles = lfm.getUserInterfaceLogs();
				break;
		}
			
		// Sorting in place by LogFileInfo's natural order makes both calls to this method (filling
		// the list and resolving Open) use the same order, so a view index points at the same file
		// both times.
		Arrays.sort(logFiles);
		return logFiles;
	}

	public int getSelectedNum() {
		return selectedNum;
	}

	public void setSelectedNum(int selectedNum)
	{
		this.selectedNum = selectedNum;
	}

	public LogFileSelectorViewIF.LogFileType getLogTypeSelected() {
		return logTypeSelected;
	}

	public void setLogTypeSelected(LogFileSelectorViewIF.LogFileType getSelectedType) {
		this.logTypeSelected = getSelectedType;
	}
	
}
