/*
 * Mediates between a volume-selection view and its model. Whenever the model reports a list
 * change, it rebuilds the view's name list and selection from the model's volumes. Volumes with a
 * null name are skipped, so a view index counts only named volumes. reloadList, volumeSelected and
 * findSelectedIndex each repeat that same counting to map between view positions and descriptors.
 * setModel must be called before any method that touches the model, because the model field is
 * only assigned there.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.executor.IndelibleVolumeDescriptor;

import java.io.IOException;
import java.util.ArrayList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class IndelibleVolumeSelectorController
{
	IndelibleVolumeSelectorViewIF	view;
	IndelibleVolumeSelectorModel	model;
	
	public IndelibleVolumeSelectorController(IndelibleVolumeSelectorViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(IndelibleVolumeSelectorModel model)
	{
		this.model = model;
		model.addListDataListener(new ListDataListener() {

			@Override
			public void intervalRemoved(ListDataEvent e) {
				reloadList();
			}

			@Override
			public void intervalAdded(ListDataEvent e) {
				reloadList();
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				reloadList();
				
			}
		});
		// Fills the view at once, so it shows the model's current volumes without waiting for the
		// first change event.
		reloadList();
	}
	
	public void reloadList()
	{
		int selectedIndex = -1;
		IndelibleVolumeDescriptor [] volumes = model.getAvailableVolumes();
		ArrayList<String>volumeNameList = new ArrayList<String>();
		for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
		{
			String curVolumeName = volumes[curVolumeNum].getVolumeName();
			if (curVolumeName != null)
			{
				volumeNameList.add(curVolumeName);
				// When nothing is selected there is no match and selectedIndex stays -1; for
				// volumes [A named, B nameless, C named] with C selected, the view gets [A, C] and
				// index 1.
				if (volumes[curVolumeNum].equals(model.getSelectedVolume()))
				{
					selectedIndex = volumeNameList.size() - 1;
				}
			}
		}

		String [] volumeNames = new String[volumeNameList.size()];
		volumeNames = volumeNameList.toArray(volumeNames);
		view.setVolumeNames(volumeNames);
		view.setSelectedIndex(selectedIndex);
		if (selectedIndex >= 0)
			view.enableSelectButton(true);
		else
			view.enableSelectButton(false);
	}
	
	/**
	 * Maps the view's index back to a descriptor by counting only named volumes, matching the
	 * positions reloadList produced, and stores that descriptor (or null when none matches) as the
	 * model's selection.
	 */
	public void volumeSelected()
	{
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
		if (selectedVolume == null && selectedIndex > 0)
		{
			selectedIndex = -1;
			view.setSelectedIndex(selectedIndex);
		}
		// The select button follows selectedIndex as it stands after the reset above.
		if (selectedIndex >= 0)
			view.enableSelectButton(true);
		else
			view.enableSelectButton(false);
			
	}
	
	public void cancelButtonPressed()
	{
		view.dismiss();
	}
	
	public void selectedButtonPressed()
	{
		view.dismiss();
	}
	
	public void createButtonPressed()
	{
		// A null or empty result means the prompt was cancelled or left blank, and nothing is
		// created.
		String volumeName = view.getNewVolumeName("New Volume");
		if (volumeName != null && volumeName.length() > 0)
		{
			try {
				model.createAndSelectVolume(volumeName);
				// By now the model has created, selected and relisted the volume, so its position
				// can be looked up among the named volumes.
				view.setSelectedIndex(findSelectedIndex());
			} catch (IOException e) {
				// A creation failure is printed, and the view's selection is left unchanged.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the position of the model's selected volume in the view's list of named volumes. Returns -1 if
	 * nothing is selected or the volume is not listed.
	 */
	int findSelectedIndex() {
		IndelibleVolumeDescriptor selectedVolume = model.getSelectedVolume();
		int selectedIndex = -1;
		if (selectedVolume != null)
		{
			IndelibleVolumeDescriptor volumes[] = model.getAvailableVolumes();
			int viewIndex = 0;
			for (int curVolumeNum = 0; curVolumeNum < volumes.length; curVolumeNum++)
			{
				IndelibleVolumeDescriptor curCheckVolume = volumes[curVolumeNum];
				// Nameless volumes are skipped without advancing viewIndex, which keeps positions
				// aligned with the list reloadList sent to the view.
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
