/*
 * Defines a dialog that offers an update. The caller sets the info URL and text, and open yields
 * one of the three UpdateAvailableReturn values.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.net.URL;

public interface UpdateAvailableDialogIF
{
    public enum UpdateAvailableReturn
    {
        kSkipThisUpdate,
        kRemindMeLater,
        kGoToUpdate
    }
    
    public void setUpdateInfoURL(URL updateInfoURL);
    public void setUpdateInfoText(String updateInfoText);
    public UpdateAvailableReturn open();
    public void dismiss(UpdateAvailableReturn returnValue);
}
