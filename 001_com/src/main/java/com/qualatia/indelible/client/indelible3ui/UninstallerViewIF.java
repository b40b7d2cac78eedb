/*
 * Lists what an uninstaller view offers: it shows progress, binds a model, enables the cancel and
 * remove buttons, shows info text, and closes with a cancelled or finished status.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface UninstallerViewIF
{
    public enum UninstallerStatus
    {
        kUninstallCancelled,
        kUninstallFinished
    }

    public void setProgressNumber(int newProgressNumber);
    public void setProgressText(String newProgressText);
    public void setModel(UninstallerModel model);
    
    public void dismiss(UninstallerStatus returnStatus);

    public void enableCancelButton(boolean enable);
    public void enableRemoveButton(boolean enable);

    public void setInfoText(String infoText);
}
