/*
 * Shows the versions of a destination as a list of formatted dates, and lets the user remove the
 * oldest one after confirming. The constructor builds the widgets and hands itself to a
 * ManageVersionsController. setModel then connects the model to the execution plan storage and to
 * the controller. The controller drives the view through enableRemoveOldestVersionButton and
 * setVersions.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import java.text.DateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

import com.qualatia.indelible.client.VersionInfo;
import com.qualatia.indelible.client.indelible3ui.ManageVersionsController;
import com.qualatia.indelible.client.indelible3ui.ManageVersionsModel;
import com.qualatia.indelible.client.indelible3ui.ManageVersionsViewIF;
import com.qualatia.indelible.client.objectstorage.ObjectStorage;

/**
 * The versions on a destination, with a button that removes the oldest one.
 */
public class ManageVersionsView extends Composite implements ManageVersionsViewIF
{
	private List versionList;
	private Button removeOldestButton;
	private ManageVersionsModel model;
	private ManageVersionsController controller;

	public ManageVersionsView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		versionList = new List(this, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.heightHint = 80;
		versionList.setLayoutData(listData);
		removeOldestButton = new Button(this, SWT.PUSH);
		removeOldestButton.setText(__("Remove Oldest Version"));
		removeOldestButton.addListener(SWT.Selection, e -> {
			// Cleanup runs only when the warning sheet returns kDefault, the Remove choice; Cancel
			// or any other return leaves the destination untouched.
			if (SWTMVCFactory.getMVCFactory().runWarningAlertSheet(__("Remove Oldest Version"), __("Remove the oldest version from this destination?"),
					__("Remove"), __("Cancel"), getShell()) == SWTMVCFactory.DialogReturn.kDefault)
				model.runCleanup();
		});
		// Created after the list and button exist, so the view handed to the controller already
		// has its widgets.
		controller = new ManageVersionsController(this);
	}

	public void setModel(ManageVersionsModel model)
	{
		this.model = model;
		// The cleanup job goes through the client's execution plan storage
		model.setExecutionPlanStorage(ObjectStorage.getExecutionPlanStorage());
		controller.setModel(model);
	}

	public void enableRemoveOldestVersionButton(boolean enable)
	{
		removeOldestButton.setEnabled(enable);
	}

	public void setVersions(VersionInfo[] versions)
	{
		// The list is rebuilt from scratch on each call: one line per version, in the array's
		// order, using the default locale's date-and-time format.
		versionList.removeAll();
		for (VersionInfo curVersion:versions)
			versionList.add(DateFormat.getDateTimeInstance().format(curVersion.getVersionDate()));
	}
}
