/*
 * Backs a sheet that lists log files in a table and lets the user open one. The controller
 * supplies file lists through setLogFiles, and the native table pulls rows back through
 * numberOfRowsInTableView and tableViewObjectValueForLocation. Many of these callbacks print and
 * swallow any Throwable, so errors raised there do not propagate to the native caller. show
 * prepares the sheet in a fixed order before displaying it.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.LogFileSelectorController;
import com.qualatia.indelible.client.databackup.LogFileSelectorModel;
import com.qualatia.indelible.client.databackup.LogFileSelectorViewIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.CocoaNativeObjectBase;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.LogFileSelectorSheetNativeView;
import com.qualatia.indelible.client.executor.LogFileInfo;

import java.text.SimpleDateFormat;

public class LogFileSelectorSheetView implements LogFileSelectorViewIF
{
	LogFileSelectorSheetNativeView	nativeView;
	LogFileSelectorController controller;
	LogFileSelectorModel model;
	int logTypeSelected;
	LogFileInfo[] logFiles;
	SimpleDateFormat formatter;
    	    
	public LogFileSelectorSheetView()
	{
	    try
        {
            controller = new LogFileSelectorController(this);
            formatter = new SimpleDateFormat("dd-MMM-yyyy HH:mm"); //$NON-NLS-1$
            nativeView = new LogFileSelectorSheetNativeView(this);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
	}		
	
	public void show(CocoaNativeObjectBase targetWindow)
	{
		// The NIB is loaded on every show. Open then starts disabled and type 0 is selected before
		// the controller's typeSelected runs, so the controller sees type 0 as the current
		// selection before the sheet appears.
		nativeView.loadNib();
		nativeView.enableOpenButton(false);
		nativeView.setLogTypeSelected(0);
		controller.typeSelected();
		nativeView.show(targetWindow);
	}
	
	public void setLogTypeSelected(int inSelectedType)
	{
	    try
        {
            logTypeSelected = inSelectedType;
            nativeView.setLogTypeSelected(logTypeSelected);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
	}
	
	public void setLogFiles(LogFileInfo[] inLogFiles)
	{
	    try
        {
            logFiles = inLogFiles;
            nativeView.reloadData();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
	}

	public int getLogTypeSelected()
	{
	    try
        {
            return nativeView.getLogTypeSelected();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        // -1 is returned only when the native call threw.
        return -1;
	}

	public void cancelButtonPressed()
	{
    	controller.cancelButtonPressed();
	}
		
	public void typeSelected()
	{
	    try
        {
            controller.typeSelected();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
	}

	public void openButtonPressed()
	{
		controller.openButtonPressed();
	}
	
	public void setModel(LogFileSelectorModel newModel) 
	{
	    try
        {
            model = newModel;
            controller.setModel(model);
            nativeView.reloadData();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
	}
	
	public int numberOfRowsInTableView() 
	{
		// Before setLogFiles has run, logFiles is null and the table reports zero rows.
		if (logFiles == null)
			return 0;
		else
	        try
            {
                return logFiles.length;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            return 0;
	}

	public String tableViewObjectValueForLocation (String identifier, int row) 
	{
	    try
        {
	        // The column identifier picks the field: "name" returns the file name, and "start" and
	        // "end" format the file's times with the shared formatter. Any other identifier, or an
	        // error such as a row outside logFiles, yields an empty string.
	        if (identifier.equals("name")) //$NON-NLS-1$
	        {
	            return logFiles[row].getName();
	        }
	        else if (identifier.equals("start")) //$NON-NLS-1$
	        {
	            return formatter.format(logFiles[row].getStart());
	        }
	        else if (identifier.equals("end")) //$NON-NLS-1$
	        {
	            return formatter.format(logFiles[row].getEnd());
	        }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
		return "";		 //$NON-NLS-1$
	}	
		
	public void dismiss()
	{
	    nativeView.dismiss();
	}

	public LogFileInfo getSelectedLogFile() 
	{
		// Indexes logFiles directly by the native selected row, so a row must be selected and the
		// array must still be the one the table is showing.
		return logFiles[nativeView.selectedRow()];
	}
	
	public void fileSelected()
	{
		controller.fileSelected();
	}

	public void enableOpenButton(boolean enable)
	{
		nativeView.enableOpenButton(enable);
	}

	public void tableItemDoubleAction()
	{
		// A double-click on a table row takes the same controller path as pressing Open.
		controller.openButtonPressed();
	}
}
