/*
 * Connects the volume picker view to its model. The view lists only volumes whose name is not
 * null, so a view index counts named volumes alone. reloadList, volumeSelected and
 * findSelectedIndex all translate between view and model positions by skipping unnamed entries.
 * For example, with model volumes [A, unnamed, B] the view shows [A, B], and view index 1 maps to
 * B at array position 2. The list is rebuilt whenever the model reports a list change, and the
 * select button is enabled only while a volume is selected.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class IndelibleCloudVolumeSelectorController
{
	IndelibleCloudVolumeSelectorViewIF view;
	IndelibleCloudVolumeSelectorModel model;
	public enum IndelibleCloudVolumeSelectorResult
	{
		kSelected,
		kCancelled
	};
	
	public IndelibleCloudVolumeSelectorController(IndelibleCloudVolumeSelectorViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(IndelibleCloudVolumeSelectorModel model)
	{
		this.model = model;
		// Every kind of list change rebuilds the whole view list, keeping names and selection in
		// step with the model.
		model.addListDataListener(new ListDataListener() {
			
			public void intervalRemoved(ListDataEvent e)
			{
				reloadList();				
			}
			
			public void intervalAdded(ListDataEvent e)
			{
				reloadList();				
			}
			
			public void contentsChanged(ListDataEvent e)
			{
				reloadList();
			}
		});
		reloadList();
	}
	
	public void reloadList()
	{
		// Stays -1 when the selected volume is absent or has no name, which leaves the view
		// unselected and the select button off.
		int selectedIndex = -1;
		IndelibleVolumeDescriptor [] volumes = model.getAvailableVolumes();
		ArrayList<String> volumeNameList = new ArrayList<String>();
		for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
		{
			String curVolumeName = volumes[curVolumeNum].getVolumeName();
			if (curVolumeName != null)
			{
				volumeNameList.add(curVolumeName);
				if (volumes[curVolumeNum].equals(model.getSelectedVolume()))
					selectedIndex = volumeNameList.size() - 1;
			}
		}
		
		String [] volumeNames = new String[volumeNameList.size()];
		volumeNames = volumeNameList.toArray(volumeNames);
		view.setVolumeNames(volumeNames);
		view.setSelectedIndex(selectedIndex);
		if (selectedIndex >= 0)
		{
			view.enableSelectButton(true);
		}
		else
		{
			view.enableSelectButton(false);
		}
	}
	
	public void volumeSelected()
	{
		// The named volumes are walked, counting view positions until the view's selection is
		// reached; a negative index leaves the selection null.
		int selectedIndex = view.getSelectedIndex();
		IndelibleVolumeDescriptor selectedVolume = null;
		if (selectedIndex >= 0)
		{
			IndelibleVolumeDescriptor [] volumes = model.getAvailableVolumes();
			int viewIndex = 0;
			for (IndelibleVolumeDescriptor curVolume : volumes)
			{
				if (curVolume.getVolumeName() != null)
				{
					if (viewIndex == selectedIndex)
					{
						selectedVolume = curVolume;
						break;
					}
					viewIndex++;
				}
			}
		}
			
		model.setSelectedVolume(selectedVolume);
		// The volume may be null so check to make sure we alter the display accordingly
		if (selectedVolume == null && selectedIndex > 0)
		{
			// No volume matched this positive view index, so the view's selection is cleared to
			// match the null now stored in the model.
			selectedIndex = -1;
			view.setSelectedIndex(selectedIndex);
		}
		if (selectedIndex >= 0)
		{
			view.enableSelectButton(true);
		}
		else
		{
			view.enableSelectButton(false);
		}
	}

	public void cancelButtonPressed()
	{
		view.dismiss(IndelibleCloudVolumeSelectorResult.kCancelled);
	}

	public void selectedButtonPressed()
	{
		view.dismiss(IndelibleCloudVolumeSelectorResult.kSelected);
	}

	public void createButtonPressed()
	{
		String volumeName = view.getNewVolumeName("New Volume");
		// A cancelled prompt (null) or an empty name creates nothing.
		if (volumeName != null && volumeName.length() > 0)
		{
			try
			{
				// Failures inside createAndSelectVolume are logged there, so the view is then
				// pointed at whatever volume is selected afterwards.
				model.createAndSelectVolume(volumeName);
				view.setSelectedIndex(findSelectedIndex());
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the view position of the model's selected volume, counting only named volumes as
	 * reloadList does, or -1 when nothing is selected or the volume is not in the list.
	 */
	int findSelectedIndex()
	{
		IndelibleVolumeDescriptor selectedVolume = model.getSelectedVolume();
		int selectedIndex = -1;
		if (selectedVolume != null)
		{
			IndelibleVolumeDescriptor [] volumes = model.getAvailableVolumes();
			int viewIndex = 0;
			for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
			{
				IndelibleVolumeDescriptor curCheckVolume = volumes[curVolumeNum];
				if (curCheckVolume.getVolumeName() == null)
					continue;
				if (curCheckVolume.equals(selectedVolume))
				{
					selectedIndex = viewIndex;
					break;
				}
				viewIndex++;
			}
		}
		return selectedIndex;		
	}
}
