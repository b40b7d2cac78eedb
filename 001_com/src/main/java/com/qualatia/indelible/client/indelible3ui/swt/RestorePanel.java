/*
 * Restore panel: a destination folder selector, a new-folder check box, a combo for items missing
 * from the backup, and Cancel and Restore buttons. Widget events go to a RestoreController created
 * at the end of the constructor. setModel copies the model's settings into the widgets and gives
 * the model to the controller. The missing-items choice is written into the model each time the
 * combo changes.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.qualatia.indelible.client.indelible3ui.RestoreController;
import com.qualatia.indelible.client.indelible3ui.RestoreDialogIF;
import com.qualatia.indelible.client.indelible3ui.RestoreModel;
import com.qualatia.indelible.client.indelible3ui.RestorePanelIF;
import com.qualatia.indelible.client.indelible3ui.SinglePassPhraseEntryViewIF;
import com.qualatia.indelible.server.BackupDestOption;

/**
 * Restore panel: the folder to restore into, the new-folder and missing-items choices, and the restore button.
 */
public class RestorePanel extends Composite implements RestorePanelIF
{
	/**
	 * Combo index i stands for kMissingItemsActions[i]; this order must match the combo items
	 * Leave, Delete and Move to Trash.
	 */
	private static final int [] kMissingItemsActions = {BackupDestOption.kLeaveMissingItems, BackupDestOption.kDeleteMissingItems, BackupDestOption.kMoveMissingItemsToTrash};
	private VolumeDirectorySelectorView destinationView;
	private Button createNewFolderButton, restoreButton;
	private Combo missingItemsCombo;
	private RestoreDialogIF parentDialog;
	private RestoreModel model;
	private RestoreController controller;

	public RestorePanel(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		new Label(this, SWT.NONE).setText(__("Restore to:"));
		destinationView = new VolumeDirectorySelectorView(this);
		destinationView.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		createNewFolderButton = new Button(this, SWT.CHECK);
		createNewFolderButton.setText(__("Restore into a new folder"));
		createNewFolderButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		createNewFolderButton.addListener(SWT.Selection, e -> controller.createNewFolderChecked());
		new Label(this, SWT.NONE).setText(__("Items not in the backup:"));
		missingItemsCombo = new Combo(this, SWT.READ_ONLY);
		missingItemsCombo.setItems(new String[]{__("Leave"), __("Delete"), __("Move to Trash")});
		missingItemsCombo.select(0);
		// The model is updated before the controller is told, so the controller reads the new
		// action.
		missingItemsCombo.addListener(SWT.Selection, e -> {
			model.setDeleteFilesNotInBackup(getMissingItemsAction());
			controller.missingItemsActionSelected();
		});
		Button cancelButton = new Button(this, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		restoreButton = new Button(this, SWT.PUSH);
		restoreButton.setText(__("Restore"));
		restoreButton.addListener(SWT.Selection, e -> controller.restoreButtonPressed());
		// The listeners read the controller field only when they fire, so creating it after the
		// widgets still works.
		controller = new RestoreController(this);
	}

	public void setModel(RestoreModel model)
	{
		this.model = model;
		destinationView.setModel(model.getDestination());
		createNewFolderButton.setSelection(model.isCreateNewFolder());
		// If the model's action is not in kMissingItemsActions, the combo keeps its current
		// selection. The next line then overwrites the model with that selection; on the first
		// call that is index 0, kLeaveMissingItems.
		setMissingItemsAction(model.getDeleteFilesNotInBackup());
		model.setDeleteFilesNotInBackup(getMissingItemsAction());
		controller.setModel(model);
		// Restore is enabled only once the model's destination is selected.
		enableRestoreButton(model.getDestination().isSelected());
	}

	public void enableRestoreButton(boolean enable)
	{
		restoreButton.setEnabled(enable);
	}

	public boolean createNewFolderChecked()
	{
		return createNewFolderButton.getSelection();
	}

	public int getMissingItemsAction()
	{
		// With no selection, getSelectionIndex gives -1; Math.max turns it into index 0, the leave
		// action.
		return kMissingItemsActions[Math.max(0, missingItemsCombo.getSelectionIndex())];
	}

	public void setMissingItemsAction(int missingItemsAction)
	{
		// A value not found in the table leaves the combo selection unchanged.
		for (int curAction = 0; curAction < kMissingItemsActions.length; curAction++)
			if (kMissingItemsActions[curAction] == missingItemsAction)
				missingItemsCombo.select(curAction);
	}

	public void setParentDialog(RestoreDialogIF parentDialog)
	{
		this.parentDialog = parentDialog;
	}

	public void dismiss()
	{
		// When the panel sits inside a restore dialog, that dialog is dismissed; otherwise the
		// panel's own shell is disposed.
		if (parentDialog != null)
			parentDialog.dismiss();
		else
			getShell().dispose();
	}

	public SinglePassPhraseEntryViewIF.PassPhraseEntryResult showSinglePassPhraseEntrySheet(String encryptionPassphraseVolumeID)
	{
		// The passphrase sheet opens over this panel's shell, uses the model's passphrase
		// sub-model, and shows the volume ID as its hint.
		SinglePassPhraseEntryView entryView = new SinglePassPhraseEntryView(getShell());
		entryView.setModel(model.getSinglePassPhraseEntryModel());
		entryView.setHint(encryptionPassphraseVolumeID);
		return entryView.open();
	}
}
