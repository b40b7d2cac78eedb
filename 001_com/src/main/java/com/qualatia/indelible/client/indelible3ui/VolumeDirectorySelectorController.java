/*
 * Connects a selector view to a VolumeDirectorySelectorModel that holds one chosen volume or
 * directory. Drops, the choose button and the clear button each become model.setSelected calls,
 * and a veto from the model is shown to the user as a bad-file dialog. setModel subscribes to the
 * model's selected and editable properties and then refreshes the view on the UI thread, so it
 * must run before any input handler, because each handler uses model directly. selectedEvent
 * pushes the current selection to the view and enables the clear button only while something is
 * selected and the model is editable.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.logging.ErrorLogMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class VolumeDirectorySelectorController
{
    /**
     * Null until setModel is called, and the input handlers do not check it for null.
     */
    private VolumeDirectorySelectorModel	model;
    private VolumeDirectorySelectorViewIF	view;

    public VolumeDirectorySelectorController(VolumeDirectorySelectorViewIF view)
    {
        model = null;
        this.view = view;
    }
    
    /**
     * Called when the view is notified of a drop.  The view should forward the drop to this method
     * which will determine if it's acceptable as a target and forward it to the right model
     * @param dropFile
     * @return true if the file was accepted
     */
    public boolean acceptFile(File dropFile)
    {
        try
        {
            // The drop is resolved to a ClientFile by its absolute path. The one-argument
            // setSelected makes the model the event source.
            ClientFile clientFile = SystemInfo.getSystemInfo().getClientFileForPath(dropFile.getAbsolutePath());
            // Unlike selectButtonPushed, no direct selectedEvent call follows, so the view refresh
            // comes only from the listener that setModel registered.
            model.setSelected(clientFile);
            return true;
        } catch (PropertyVetoException e)
        {
            // Not an acceptable file
            view.showBadFileDialog(e.getMessage());
        } catch (IOException e)
        {
            // No way to handle this but to ignore the drop
        }
        // Reached after a veto, which shows the dialog, or after an IOException, which shows
        // nothing.
        return false;
    }
    
    public boolean acceptFileList(FileList fileListToAccept)
    {
        // A file list is never accepted
        view.showBadFileDialog("");
        return false;
    }
    
    public void selectButtonPushed()
    {
        ClientFile selectedFile = view.chooseDirectoryOrFile();
        // A null result from the chooser leaves the model and the view untouched.
        if (selectedFile != null)
        {
            try
            {
                model.setSelected(this, selectedFile);
                // Also runs when the listener fires. selectedEvent only re-reads the model, so
                // calling it twice gives the same view state.
                selectedEvent();
            } catch (PropertyVetoException e)
            {
                view.showBadFileDialog(e.getMessage());
            }
        }
    }
    
    public void setModel(VolumeDirectorySelectorModel newModel)
    {
        model = newModel;
        // Each model change to the selection or the editable flag is routed back into the view
        // refresh methods.
        newModel.addPropertyChangeListener(VolumeDirectorySelectorModel.kSelectedProperty, new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent arg0)
                    {
                        selectedEvent();
                    }
                });
        newModel.addPropertyChangeListener(VolumeDirectorySelectorModel.kEditableProperty, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent arg0)
            {
                editableEvent();
            }
        });
        // The initial sync runs on the UI thread, so the view shows the model's current state even
        // if no property change is ever fired.
        MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable()
        {
            public void runTrapped()
            {
                selectedEvent();
                editableEvent();
            }
        });
    }
    
    public void setView(VolumeDirectorySelectorViewIF newView)
    {
        view = newView;
    }

    public void clearButtonPushed()
    {
        try
        {
            // Clearing goes through the vetoable path, so a listener can refuse it. A refusal is
            // only logged, and the view is not refreshed.
            model.setSelected((ClientFile)null);
            selectedEvent();
        } catch (PropertyVetoException e)
        {
            Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
        }
        
    }

    protected void editableEvent()
    {
        // Uses the same clear button rule as selectedEvent, so either event leaves the button
        // consistent with the model.
        view.enableClearButton(model.isSelected() && model.isEditable());
    }
    
    protected void selectedEvent()
    {
        view.enableClearButton(model.isSelected() && model.isEditable());
        // The directory is checked first and the volume second. The model keeps at most one of
        // them set, so the result is the same in either order. Example: a chosen volume root is
        // stored as a Volume, and the view is then shown that volume's root ClientFile.
        Object newValue = model.getSelectedDirectory();
        if (newValue == null)
            newValue = model.getSelectedVolume();
        if (newValue == null)
            view.setFile(null);
        else
        {
            if (newValue instanceof Volume)
            {
                Volume newVolume = (Volume)newValue;
                ClientFile volumeRoot = newVolume.getRoot();
                view.setFile(volumeRoot);
            }
            if (newValue instanceof ClientFile)
            {
                ClientFile newFile = (ClientFile)newValue;
                view.setFile(newFile);
            }
        }
    }
}
