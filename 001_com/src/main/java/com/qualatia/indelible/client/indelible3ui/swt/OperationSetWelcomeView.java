/*
 * Builds the welcome panel: a title with the application name, a wrapped help text, and a check
 * box whose changes go to OperationSetsWelcomeViewController. The controller is created first and
 * handed this view. When the box is toggled, the controller can read its state back through
 * getDoNotShowSelection. setModel only passes the model on to the controller.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.OperationSetInfoModel;
import com.qualatia.indelible.client.indelible3ui.OperationSetWelcomeViewIF;
import com.qualatia.indelible.client.indelible3ui.OperationSetsWelcomeViewController;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shown in place of a set's details until the user asks not to see it again.
 */
public class OperationSetWelcomeView extends Composite implements OperationSetWelcomeViewIF
{
	private OperationSetsWelcomeViewController controller;
	private Button doNotShow;

	public OperationSetWelcomeView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));
		// Made before the widgets, so the check box is still null while the controller is being
		// constructed.
		controller = new OperationSetsWelcomeViewController(this);
		Label title = new Label(this, SWT.NONE);
		title.setText(MessageFormat.format(Internationalization.__("Welcome to {0}"), VendorProperties.getAppNameString()));
		Label text = new Label(this, SWT.WRAP);
		text.setText(Internationalization.__("Select a backup set on the left to see and edit it, add a predefined set, or create a new set with the + button. Press Start to run the selected set now."));
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 400 pixel width hint gives the wrapping label a width to wrap at; without it the
		// label asks for its whole text on one line.
		textData.widthHint = 400;
		text.setLayoutData(textData);
		doNotShow = new Button(this, SWT.CHECK);
		doNotShow.setText(Internationalization.__("Don't show this again"));
		doNotShow.addListener(SWT.Selection, e -> controller.doNotShowSelected());
	}

	public boolean getDoNotShowSelection()
	{
		return doNotShow.getSelection();
	}

	public void setModel(OperationSetInfoModel model)
	{
		controller.setModel(model);
	}
}
