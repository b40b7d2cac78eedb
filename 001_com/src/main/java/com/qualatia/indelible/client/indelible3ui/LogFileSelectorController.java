/*
 * Drives the log-file chooser. When the dialog is shown or the log type changes, typeSelected gets
 * the files of that type from the model, fills the view, clears the selection and disables Open.
 * Picking a file stores its index and enables Open. Open turns the stored index into a file on a
 * background thread and hands it to the log viewer. setModel must be called first: typeSelected
 * does nothing without a model, while fileSelected and openButtonPressed use it directly.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.LogFileInfo;
import com.qualatia.util.ClientFile;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class LogFileSelectorController 
{
	LogFileSelectorViewIF view;
	LogFileSelectorModel model;
	
	public LogFileSelectorController(LogFileSelectorViewIF inView)
	{
		view = inView;
	}
	
	public void setModel(LogFileSelectorModel newModel)
	{
		model = newModel;
	}
	
	/**
	 * Update the list when the dialog is first displayed
	 */
	
	public void displayed()
	{
		this.typeSelected();
	}
	
	public void cancelButtonPressed()
	{
		view.dismiss();
	}

	public void typeSelected()
	{
		
		// Returning here means displayed does nothing until setModel has been called.
		if (model == null)
			return;
		LogFileSelectorViewIF.LogFileType selectedType = view.getLogTypeSelected();
		// Writes the view's own choice back to it before recording it in the model.
		view.setLogTypeSelected(selectedType);
		model.setLogTypeSelected(selectedType);		

		// -1 drops the old selection, since its index pointed into the previous type's list.
		model.setSelectedNum(-1);
		view.enableOpenButton(false);
		LogFileInfo [] logFiles = model.getLogFileInfo(selectedType);
		// A null result is turned into an empty array, so the view still shows an empty list.
		if (logFiles != null)
			view.setLogFiles(logFiles);
		else
			view.setLogFiles(new LogFileInfo[0]);
	}
	
	public void openButtonPressed()
	{
		Thread bgThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						int selectedItemNum = model.getSelectedNum();
						if (selectedItemNum >= 0)
						{
						// The list is fetched again rather than cached, and the bounds check
						// covers a list that has shrunk since the selection was made: if index 5
						// was chosen and only 3 files remain, nothing opens.
						LogFileInfo [] info = model.getLogFileInfo(model.getLogTypeSelected());
						if (selectedItemNum < info.length)
						{
							File logFilePathToOpen = info[selectedItemNum].getLogFile();
							ClientFile logFileToOpen = SystemInfo.getSystemInfo().getClientFileForFile(logFilePathToOpen);
							MVCFactory.getMVCFactory().openInLogFileViewer(logFileToOpen);
						}
						}
					} catch (IOException e)
					{
						Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
					}
				}
			}
		);
		// 10 - 2 gives the thread priority 8.
		bgThread.setPriority(Thread.MAX_PRIORITY - 2);
		bgThread.start();
	}
	
	public void fileSelected()
	{
		model.setSelectedNum(view.getSelectedItemNum());
		view.enableOpenButton(true);
	}
	
}
