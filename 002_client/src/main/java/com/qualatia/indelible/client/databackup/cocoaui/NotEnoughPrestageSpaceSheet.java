/*
 * Shows a native sheet offering four choices when prestage space runs short, and returns the
 * choice as an int code. Each button handler stores its code and dismisses the sheet, and
 * showSheet returns the code stored when the native showSheet call returns: abort 1, check space
 * 2, change disc 3, partially fill 0.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.CocoaNativeObjectBase;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.NotEnoughPrestageSpaceNativeSheet;

public class NotEnoughPrestageSpaceSheet
{
    NotEnoughPrestageSpaceNativeSheet nativeView;
    private int result;

    public void awakeFromNib() 
    {
        
    }

    public int showSheet(CocoaNativeObjectBase view, String diskPath) {
        nativeView.showSheet(view, diskPath);
        return result;
    }

    public void loadNib() {
        nativeView.loadNib();
    }

    public void abortButtonPressed() {
        result = 1;
        nativeView.dismiss();
    }

    public void changeDiscButtonPressed() {
        result = 3;
        nativeView.dismiss();
    }

    public void checkSpaceButtonPressed() {
        result = 2;
        nativeView.dismiss();
        
    }

    public void partiallyFillDiscButtonPressed() {
        result = 0;
        nativeView.dismiss();
    }

}
