/*
 * Lays out two action buttons above a version-management panel for one destination. Button presses
 * go to a DestinationManageController, which is built together with a RemoveDestinationsView on
 * the same shell. setModel gives the embedded panel its versions sub-model before the controller
 * receives the whole model and is told to refresh. Pass phrase dialogs and error alerts are
 * delegated to shared helpers in DestinationDetailView and SWTMVCFactory.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import com.qualatia.indelible.client.indelible3ui.DestinationManageController;
import com.qualatia.indelible.client.indelible3ui.DestinationManageModel;
import com.qualatia.indelible.client.indelible3ui.DestinationManageViewIF;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeModel;
import com.qualatia.indelible.client.indelible3ui.PassPhraseChangeViewIF;

/**
 * Manages one destination: remove its backup information, change its pass phrase, manage its versions.
 */
public class DestinationManageView extends Composite implements DestinationManageViewIF
{
	private Button removeInfoButton, changePasswordButton;
	private ManageVersionsView manageVersionsView;
	private DestinationManageController controller;

	public DestinationManageView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		removeInfoButton = new Button(this, SWT.PUSH);
		removeInfoButton.setText(__("Remove Destination Info..."));
		// The listeners read the controller field only when pressed, so it may be assigned at the
		// end of the constructor.
		removeInfoButton.addListener(SWT.Selection, e -> controller.removeDestinationInfoPressed());
		changePasswordButton = new Button(this, SWT.PUSH);
		changePasswordButton.setText(__("Change Pass Phrase..."));
		changePasswordButton.addListener(SWT.Selection, e -> controller.changePasswordButtonPressed());
		manageVersionsView = new ManageVersionsView(this);
		// Spans both columns of the two-column grid and takes all remaining space under the
		// buttons.
		manageVersionsView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		controller = new DestinationManageController(this, new RemoveDestinationsView(getShell()));
	}

	public void setModel(DestinationManageModel model)
	{
		manageVersionsView.setModel(model.getManageVersionsModel());
		controller.setModel(model);
		// The refresh runs only after the controller already holds the new model.
		controller.updateFromModel();
	}

	public void showManageVersionsView(boolean show)
	{
		manageVersionsView.setVisible(show);
		((GridData)manageVersionsView.getLayoutData()).exclude = !show;
		layout(true);
	}

	public void enableRemoveDestinationInfoButton(boolean enabled)
	{
		removeInfoButton.setEnabled(enabled);
	}

	public void enableChangePasswordButton(boolean enabled)
	{
		changePasswordButton.setEnabled(enabled);
	}

	public PassPhraseChangeViewIF.PassPhraseChangeReturnCode showChangePasswordDialog(PassPhraseChangeModel passPhraseChangeModel)
	{
		// The return code of the shared modal dialog is passed straight back to the caller.
		return DestinationDetailView.runChangePasswordDialog(getShell(), passPhraseChangeModel);
	}

	public void showPasswordChangeFailed()
	{
		SWTMVCFactory.getMVCFactory().runErrorAlert(__("Change Pass Phrase"), __("The pass phrase could not be changed."));
	}
}
