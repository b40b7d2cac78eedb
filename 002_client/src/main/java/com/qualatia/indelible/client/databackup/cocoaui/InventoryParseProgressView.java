/*
 * Drives a progress sheet for inventory parsing. setBytesToBeParsed scales the progress bar in KB,
 * and each setProgressValue call updates both the bar and a localized "parsed of total" status
 * line. show starts the controller before the native sheet opens over the target window, and
 * dismiss closes it.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.InventoryParseProgressController;
import com.qualatia.indelible.client.databackup.InventoryParseProgressModel;
import com.qualatia.indelible.client.databackup.InventoryParseProgressViewIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.CocoaNativeObjectBase;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.InventoryParseProgressNativeView;

import java.text.MessageFormat;

/**
 * Handles the display/close of the Inventory Parse Progress Sheet.  
 */

public class InventoryParseProgressView implements InventoryParseProgressViewIF
{
	InventoryParseProgressNativeView nativeView;
	public InventoryParseProgressController controller;
	private long totalBytes;
    private long totalKBytes;
	
    public InventoryParseProgressView(InventoryParseProgressNativeView nativeView)
    {
    	this.nativeView = nativeView;
    	controller = new InventoryParseProgressController(this);
	}

    /*
     * Called when the NIB file is loaded.
     */
    public void awakeFromNib()
	{
    	System.out.println("In InventoryParseProgressView awakeFromNib");
	}

	public void setModel(InventoryParseProgressModel currentModel)
	{

		controller.setModel(currentModel);
	}


	public void setBytesToBeParsed(long totalBytes)
	{
	    this.totalBytes = totalBytes;
	    // Integer division floors to whole KB, and the floor of 1 keeps the bar's maximum above
	    // its minimum of 0; for example 500 bytes gives 0 KB, which is raised to 1.
	    totalKBytes = totalBytes / 1024;
        if (totalKBytes < 1)
            totalKBytes = 1;
        nativeView.setProgressMaxValue(totalKBytes);
        nativeView.setProgressMinValue(0.0);

	}

    /**
	 * Updates the status text and progress bar with the number of KBytes parsed.
 	 */
	public void setProgressValue(long bytesParsed)
	{
	    // For 3,072,000 bytes this gives 3000 KB; the total shown comes from the last
	    // setBytesToBeParsed call, or is 0 if none was made.
	    long currentKBytes = bytesParsed / 1024;
	    nativeView.setStatusText(MessageFormat.format(Messages.getString("InventoryParseProgressView.InventoryParseProgressMsg"), new Object[]{new Long(currentKBytes), new Long(totalKBytes)})); //$NON-NLS-1$
	    nativeView.setProgressValue(currentKBytes);
	}

    public void abortButtonPressed()
    {
    	controller.abortButtonPressed();
    }
	
	public void show(CocoaNativeObjectBase targetWindow)
	{
		controller.show();
		nativeView.show(targetWindow);
	}	

	public void dismiss()
	{
		nativeView.dismiss();
	}
}
