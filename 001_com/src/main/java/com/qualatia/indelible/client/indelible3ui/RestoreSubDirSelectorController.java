/*
 * Connects the subdirectory picker's view and model. setModel subscribes to "subdirs" and pushes
 * the directory names to the view. OK copies the view's selected index into the model before
 * dismissing, while cancel leaves the model untouched. setModel must run before okButtonPressed.
 */
package com.qualatia.indelible.client.indelible3ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class RestoreSubDirSelectorController
{
	RestoreSubDirSelectorViewIF view;
	RestoreSubDirSelectorModel model;
	
	public RestoreSubDirSelectorController(RestoreSubDirSelectorViewIF inView)
	{
		view = inView;
	}
	
	public void setModel(RestoreSubDirSelectorModel inModel)
	{
		model = inModel;
		model.addPropertyChangeListener("subdirs", new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) 
			{
				File [] subDirs = model.getSubDirectories();
				String [] dirNames = new String[subDirs.length];
				for (int curDirNum = 0; curDirNum < subDirs.length; curDirNum++)
				{
					// Only the last path name is shown. The array order is kept so that the view's
					// index maps back into getSubDirectories().
					dirNames[curDirNum] = subDirs[curDirNum].getName();
				}
				view.setDirNames(dirNames);				
			}
			
		});
	}

	public void cancelButtonPressed() 
	{
		view.dismiss(RestoreSubDirSelectorViewIF.kCancelPressed);		
	}

	public void okButtonPressed() 
	{
		model.setSelectedDirNum(view.getSelectedDirNum());
		view.dismiss(RestoreSubDirSelectorViewIF.kOKPressed);
	}

	public void dirNameSelected() 
	{
		// OK is enabled once a name is picked. Nothing in this class disables it again.
		view.enableOKButton(true);				
	}
}
