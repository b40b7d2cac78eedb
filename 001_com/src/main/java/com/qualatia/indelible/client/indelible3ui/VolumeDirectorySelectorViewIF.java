/*
 * Lists what the selector controller needs from its view: showing a file, reporting a rejected
 * file, toggling the clear button, and letting the user pick a file or directory.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;

public interface VolumeDirectorySelectorViewIF
{
    public void setModel(VolumeDirectorySelectorModel model);
    
    public void setFile(ClientFile clientFile);
    
    public void showBadFileDialog(String message);
    
    public void enableClearButton(boolean enable);
    
    public ClientFile chooseDirectoryOrFile();
}
