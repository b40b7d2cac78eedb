/*
 * Keeps the versions view in step with ManageVersionsModel: each destination change reloads the
 * versions into the view and updates the remove-oldest button.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VersionInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ManageVersionsController {
	private ManageVersionsModel	model;
	private ManageVersionsViewIF view;
	
	public ManageVersionsController(ManageVersionsViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(ManageVersionsModel model)
	{
		this.model = model;
		model.addPropertyChangeListener(ManageVersionsModel.kDestinationPropertyName, new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				update();
			}
			
		});
	}
	
	public void update()
	{
		VersionInfo [] versions = model.getVersions();
		view.setVersions(versions);
		// Removing the oldest version is allowed only when at least two exist, so a single version
		// leaves the button disabled.
		view.enableRemoveOldestVersionButton(versions.length > 1);
	}
}
