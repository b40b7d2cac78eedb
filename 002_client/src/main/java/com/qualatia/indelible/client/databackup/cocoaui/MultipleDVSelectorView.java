/*
 * Hosts a list of chosen backup sources (client files, smart folders or volumes) beside a file
 * view that shows the current choice. Native button and browser callbacks are forwarded to a
 * MultipleDVSelectorController, and that controller calls back through the
 * MultipleDVSelectorViewIF methods to enable buttons, show files and refresh the list.
 * awakeFromNib must run before setClient or setModel, because it fills the selectedList and
 * fileView fields those methods use. Any volume change reported by the system volume manager
 * triggers updateListDisplay, which rebuilds the rows from the model through browserCreateRows.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import com.qualatia.indelible.client.databackup.DnDBrowserClientInterface;
import com.qualatia.indelible.client.databackup.MultipleDVSelectorController;
import com.qualatia.indelible.client.databackup.MultipleDVSelectorModel;
import com.qualatia.indelible.client.databackup.MultipleDVSelectorViewIF;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.FileViewBrowserNativeCell;
import com.qualatia.indelible.client.databackup.cocoaui.nativeifs.MultipleDVSelectorNativeView;
import com.qualatia.util.ClientFile;
import com.qualatia.util.FileList;
import com.qualatia.util.FilePath;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.Volume;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXSmartFolder;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MultipleDVSelectorView implements MultipleDVSelectorViewIF
{
    public FileListBrowser selectedList;
    public FileView fileView;
    public MultipleDVSelectorNativeView nativeView;
    MultipleDVSelectorController controller;
    MultipleDVSelectorModel model;
    Method setCanCreateDirectories;

    public MultipleDVSelectorView(MultipleDVSelectorNativeView nativeView)
    {
        this.nativeView = nativeView;
        controller = new MultipleDVSelectorController();
    }

    public void awakeFromNib()
    {
        // Both sub-views come from the native view, so they are null until the nib has been
        // loaded.
        selectedList = nativeView.getSelectedListNative().getBrowser();
        fileView = nativeView.getFileView().getFileView();
        // A volume being mounted or removed can change how listed items display, so any property
        // change rebuilds the list.
        SystemInfo.getSystemInfo().getVolumeManager().addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                updateListDisplay();
            }
        });
        // The controller is given the view only after both sub-views are set, so its first
        // callbacks find them ready.
        controller.setView(this);
    }
    
    public void setClient(DnDBrowserClientInterface newClient)
    {
        fileView.setClient(newClient, true);
        selectedList.setClient(newClient);
    }

    public void addButtonPressed()
    {
        controller.addButton_actionPerformed();
    }
    
    public void removeButtonPressed()
    {
        controller.removeButton_actionPerformed();
    }
    
    /**
     * Returns null when the native chooser returns no path or the file lookup throws IOException.
     * A path with the "savedSearch" suffix is wrapped in a MacOSXSmartFolder; any other path is
     * returned as the plain client file.
     */
    public Object chooseDirectoryOrFile()
    {
        try
        {
            String filename = nativeView.chooseDirectoryOrFile();
            if (filename == null)
                return null;
            FilePath filePath = FilePath.getFilePath(filename);
            MacOSXClientFile cf = (MacOSXClientFile) SystemInfo.getSystemInfo().getClientFileForPath(filename); 
            if (!filePath.getSuffix().equals("savedSearch"))
            {
                return cf;
            }

            return new MacOSXSmartFolder(cf);
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public void setModel(MultipleDVSelectorModel newModel)
    {
        model = newModel;
        controller.setModel(model);
        selectedList.setModel(model);
    }

    /**
     * For example, with three items and selected index 1, rows 0 and 2 are reset and row 1 is set.
     * The result is an empty array when no model is attached.
     */
    public FileViewBrowserNativeCell[] browserCreateRows()
    {
        // One leaf cell per model item; the selected item is marked
        ArrayList<FileViewBrowserNativeCell>rowList = new ArrayList<FileViewBrowserNativeCell>();
        if (model != null)
        {
            for (int curRowNum = 0; curRowNum < model.getNumberOfItems(); curRowNum ++)
            {
                FileViewBrowserCell myCell;
                Object curDV = model.getItemAt(curRowNum);
                // Smart folders are shown by their backing file; any item that is neither a smart
                // folder nor a File is assumed to be a Volume.
                if (curDV instanceof MacOSXSmartFolder)
                {
                    myCell = new FileViewBrowserCell(((MacOSXSmartFolder)curDV).getSmartFolderFile(), 0);
                }
                else if (curDV instanceof File)
                {
                    myCell = new FileViewBrowserCell((ClientFile)curDV, 0);
                }
                else
                {
                    myCell = new FileViewBrowserCell((Volume)curDV, 0);
                }

                myCell.reset();
                if (model.getSelectedItemNum() == curRowNum)
                    myCell.set();
                myCell.setLeaf(true);
                rowList.add(myCell.nativeCell);
            }
        }
        FileViewBrowserNativeCell [] returnCells = new FileViewBrowserNativeCell[rowList.size()];
        returnCells = rowList.toArray(returnCells);
        return returnCells;
    }

    /**
     * Makes the browser see column zero as invalid exactly once after each updateListDisplay call,
     * then valid on every later query until the next refresh.
     */
    boolean doUpdate = true;
    public boolean browserIsColumnValid(int column)
    {
        if (doUpdate)
        {
            doUpdate = false;
            return false;
        }
        return true;
    }

    public void fileListSelected()
    {
        controller.fileListSelected();
    }

    public int getSelectedRowNum()
    {
        return nativeView.getSelectedRowNum();
    }

    public void enableAddButton(boolean enable)
    {
        nativeView.enableAddButton(enable);
    }

    public void enableRemoveButton(boolean enable)
    {
        nativeView.enableRemoveButton(enable);
    }

    public void showBadFileDialog(String message)
    {
    }

    public void setDisplayedFile(ClientFile displayFile)
    {
        fileView.setFile(displayFile);
    }

    /**
     * Expects a MacOSXSmartFolder; any other FileList makes this cast throw ClassCastException.
     */
    public void setDisplayedFileList(FileList list)
    {
        MacOSXSmartFolder displaySmartFolder = (MacOSXSmartFolder)list;
        fileView.setFile(displaySmartFolder.getSmartFolderFile());
    }

    public void updateListDisplay()
    {
        // The flag is set before the reload so that the browser's next validity check reports the
        // column as invalid.
        doUpdate = true;
        selectedList.loadColumnZero();
    }
}
