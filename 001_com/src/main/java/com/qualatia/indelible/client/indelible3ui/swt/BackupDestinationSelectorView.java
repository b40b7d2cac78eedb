/*
 * Builds the destination part of a backup set editor: a read-only type combo, one options panel
 * per destination type, three option check boxes and a combo for what to do with items missing
 * from the source. Every user action is forwarded to a BackupDestinationSelectorController, which
 * drives the view back through the setters and the show…Selection methods. Only one of the four
 * panels is visible at a time: showPanel hides the others and excludes them from the grid so they
 * take no space. comboTypes holds the DestinationType of each type-combo item at the same index,
 * so it and the combo items must be rebuilt together.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.BackupDestinationSelectorController;
import com.qualatia.indelible.client.indelible3ui.BackupDestinationSelectorViewIF;
import com.qualatia.indelible.client.indelible3ui.MVCFactory;
import com.qualatia.indelible.client.indelible3ui.SourceDestinationSelectorModel;
import com.qualatia.indelible.server.DestinationType;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The destination of a backup set: its type, the panel for that type, and the destination options.
 */
public class BackupDestinationSelectorView extends Composite implements BackupDestinationSelectorViewIF
{
	private BackupDestinationSelectorController controller;
	private Combo destinationTypeCombo, missingItemsCombo;
	/**
	 * Parallel to destinationTypeCombo's items: entry i is the type shown as item i.
	 * setEnabledDestinationTypes replaces the list rather than changing it in place.
	 */
	private ArrayList<DestinationType> comboTypes = new ArrayList<DestinationType>();
	VolumeDirectorySelectorView volumeView;
	private CDDVDDestinationSelectorView cdDVDView;
	private IndelibleBackupServerSelectorView serverView;
	private IndelibleCloudSelectorView cloudView;
	private Button compressButton, encryptButton, createNewFoldersButton;
	/**
	 * Read by the missing-items listener; while false, a user choice of the trash item is turned
	 * back into the leave item.
	 */
	private boolean moveToTrashEnabled = true;

	public BackupDestinationSelectorView(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(2, false));
		new Label(this, SWT.NONE).setText(__("Destination type:"));
		destinationTypeCombo = new Combo(this, SWT.READ_ONLY);
		// Only user picks reach this listener; select() calls made from code send no Selection
		// event, so the setters below do not re-enter the controller.
		destinationTypeCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				controller.destinationTypeSelected();
			}
		});
		volumeView = new VolumeDirectorySelectorView(this);
		cdDVDView = new CDDVDDestinationSelectorView(this);
		serverView = new IndelibleBackupServerSelectorView(this);
		cloudView = new IndelibleCloudSelectorView(this);
		// Each panel spans both grid columns; showPanel later casts this layout data to GridData,
		// so it must stay a GridData.
		for (Control panel:new Control[]{volumeView, cdDVDView, serverView, cloudView})
			panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		compressButton = SWTWidgets.check(this, __("Compress files"), () -> controller.compressedButtonPressed());
		encryptButton = SWTWidgets.check(this, __("Encrypt files with a pass phrase"), () -> controller.encryptButtonPressed());
		createNewFoldersButton = SWTWidgets.check(this, __("Create a new folder for each backup"), () -> controller.createNewFoldersButtonPressed());
		new Label(this, SWT.NONE).setText(__("Items missing from the source:"));
		missingItemsCombo = new Combo(this, SWT.READ_ONLY);
		missingItemsCombo.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Move to trash can't be chosen while it is disabled
				if (!moveToTrashEnabled && missingItemsCombo.getSelectionIndex() == kMoveMissingItemsToTrash)
					missingItemsCombo.select(kLeaveMissingItems);
				// The controller is told after any correction, so it reads the adjusted index
				// through getMissingItemsAction.
				controller.missingItemsActionSelected();
			}
		});
		// Item order fixes the action codes: getMissingItemsAction returns the position in this
		// array, and the listener's comparison against kLeaveMissingItems and
		// kMoveMissingItemsToTrash relies on those constants matching these positions.
		missingItemsCombo.setItems(new String[]{__("Leave them"), __("Delete them"), __("Move them to the trash")});
		missingItemsCombo.select(kLeaveMissingItems);
		// Starts on the volume panel before any model exists; the type combo has no items and no
		// selection yet.
		showPanel(volumeView);
		// Created last, after every widget, so any call the controller makes back into the view
		// while it is built finds the widgets in place.
		controller = new BackupDestinationSelectorController(this);
	}

	private void showPanel(Control showPanel)
	{
		for (Control panel:new Control[]{volumeView, cdDVDView, serverView, cloudView})
		{
			// Example: showPanel(serverView) leaves serverView visible and in the layout, and
			// hides and excludes the volume, CD/DVD and cloud panels.
			panel.setVisible(panel == showPanel);
			((GridData)panel.getLayoutData()).exclude = panel != showPanel;
		}
		// Both flags true re-lay out the whole subtree, so the space of excluded panels goes to
		// the visible one at once.
		layout(true, true);
	}

	public void setModel(SourceDestinationSelectorModel model)
	{
		volumeView.setModel(model.getBackupVDModel());
		cdDVDView.setModel(model.getCDModel());
		serverView.setModel(model.getIndelibleFSModel());
		cloudView.setModel(model.getIndelibleCloudModel());
		// Each panel gets its own sub-model first; the controller gets the full model last.
		controller.setModel(model);
	}

	/**
	 * Covers the three check boxes and the missing-items combo, but not the destination type
	 * combo.
	 */
	public void setButtonsEnabled(boolean enabled)
	{
		compressButton.setEnabled(enabled);
		encryptButton.setEnabled(enabled);
		createNewFoldersButton.setEnabled(enabled);
		missingItemsCombo.setEnabled(enabled);
	}

	public void setCompressedButtonEnabled(boolean enabled)
	{
		compressButton.setEnabled(enabled);
	}

	public void setPasswordProtectedButtonEnabled(boolean enabled)
	{
		encryptButton.setEnabled(enabled);
	}

	public void setCompressFilesButtonSelected(boolean selected)
	{
		compressButton.setSelection(selected);
	}

	public void setEncryptButtonSelected(boolean selected)
	{
		encryptButton.setSelection(selected);
	}

	public boolean getCompressFilesButtonSelected()
	{
		return compressButton.getSelection();
	}

	public boolean getEncrytButtonState()
	{
		return encryptButton.getSelection();
	}

	public boolean askUserShouldReadInfo()
	{
		// True only when the alert returns kDefault; any other return yields false.
		return SWTMVCFactory.getMVCFactory().runInformationalAlertSheet(__("Existing backup"),
				__("This destination already holds a backup. Use the settings stored there?"), __("Use Them"), __("Keep Mine"), null,
				getShell()) == MVCFactory.DialogReturn.kDefault;
	}

	public boolean getCreateNewFoldersSelected()
	{
		return createNewFoldersButton.getSelection();
	}

	public void setCreateNewFoldersSelected(boolean selected)
	{
		createNewFoldersButton.setSelection(selected);
	}

	public void enableCreateNewFolders(boolean enable)
	{
		createNewFoldersButton.setEnabled(enable);
	}

	public int getMissingItemsAction()
	{
		// Returns -1 when nothing is selected.
		return missingItemsCombo.getSelectionIndex();
	}

	/**
	 * Reads the same combo index as getMissingItemsAction.
	 */
	public int getSynchronizeMissingItemsAction()
	{
		return missingItemsCombo.getSelectionIndex();
	}

	public void setMissingItemsAction(int missingItemsAction)
	{
		// SWT ignores an index outside 0 to 2 and leaves the current choice.
		missingItemsCombo.select(missingItemsAction);
	}

	public void enableCompressFilesButton(boolean enableCompressFilesButton)
	{
		compressButton.setEnabled(enableCompressFilesButton);
	}

	public void enableEncryptButton(boolean enableEncryptButton)
	{
		encryptButton.setEnabled(enableEncryptButton);
	}

	public void enableMissingItems(boolean enableMissingItems)
	{
		missingItemsCombo.setEnabled(enableMissingItems);
	}

	public void enableMoveToTrash(boolean enableMoveToTrash)
	{
		// Only records the flag; the combo keeps all three items, and a trash item that is already
		// selected stays selected.
		moveToTrashEnabled = enableMoveToTrash;
	}

	public void showVolumeSelection()
	{
		showPanel(volumeView);
	}

	public void showCDDVDSelection()
	{
		showPanel(cdDVDView);
		// Unlike the other panels, the CD/DVD panel also tells its controller each time it is
		// shown.
		cdDVDView.show();
	}

	public void showIndelibleFSSelection()
	{
		showPanel(serverView);
	}

	public void showIndelibleServiceSelection()
	{
		showPanel(cloudView);
	}

	public DestinationType getDestinationTypeSelected()
	{
		int index = destinationTypeCombo.getSelectionIndex();
		// With no selection, which happens before any types are set or after a rebuild that
		// dropped the chosen type, this falls back to the volume destination.
		return index < 0 ? DestinationType.kVolumeDestination : comboTypes.get(index);
	}

	public void setDestinationType(DestinationType destinationType)
	{
		int index = comboTypes.indexOf(destinationType);
		// A type not in comboTypes leaves the current selection unchanged.
		if (index >= 0)
			destinationTypeCombo.select(index);
	}

	public void setEnabledDestinationTypes(DestinationType[] enabledDestinations)
	{
		// Read before removeAll, which clears the selection.
		DestinationType selected = getDestinationTypeSelected();
		// Copied into a new list, so later changes to the caller's array do not affect the
		// mapping.
		comboTypes = new ArrayList<DestinationType>(Arrays.asList(enabledDestinations));
		destinationTypeCombo.removeAll();
		for (DestinationType curType:comboTypes)
			destinationTypeCombo.add(destinationTypeName(curType));
		// Example: with cloud selected and [volume, server] passed, indexOf gives -1, nothing is
		// reselected, and getDestinationTypeSelected then reports the volume destination.
		setDestinationType(selected);
	}

	static String destinationTypeName(DestinationType destinationType)
	{
		switch (destinationType)
		{
		case kCDDVDDestination:
			return __("CD/DVD");
		case kIndelibleServerDestination:
			return __("Backup server");
		case kIndelibleCloudDestination:
			return __("Cloud");
		// Volume destinations and any type not listed above share this label.
		default:
			return __("Folder or volume");
		}
	}
}
