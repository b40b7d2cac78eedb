package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.UpdateManager;

public class UpdateAvailableController
{
    private UpdateAvailableDialogIF view;
    
    public UpdateAvailableController(UpdateAvailableDialogIF view)
    {
        this.view = view;
    }
    
    /**
     * Hands the view the update info URL and page; each button handler below closes the view with
     * its matching UpdateAvailableReturn.
     */
    public void open()
    {
        view.setUpdateInfoURL(UpdateManager.getUpdateInfoURL());
        view.setUpdateInfoText(UpdateManager.getUpdateInfoHTML());
    }
    
    public void skipThisUpdatePressed()
    {
        view.dismiss(UpdateAvailableDialogIF.UpdateAvailableReturn.kSkipThisUpdate);
    }
    
    public void goToUpdatePressed()
    {
        view.dismiss(UpdateAvailableDialogIF.UpdateAvailableReturn.kGoToUpdate);
    }
    
    public void remindMeLaterPressed()
    {
        view.dismiss(UpdateAvailableDialogIF.UpdateAvailableReturn.kRemindMeLater);
    }
}
