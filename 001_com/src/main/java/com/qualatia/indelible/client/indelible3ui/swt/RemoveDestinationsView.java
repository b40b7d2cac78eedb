/*
 * Asks the user to confirm each step of removing a destination's backup information. Every
 * question is shown as a warning alert sheet on the parent shell, with an action button and
 * Cancel. The question returns true only when the user picks the action.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import java.text.MessageFormat;

import org.eclipse.swt.widgets.Shell;

import com.qualatia.indelible.client.OperationSet;
import com.qualatia.indelible.client.indelible3ui.MVCFactory.DialogReturn;
import com.qualatia.indelible.client.indelible3ui.RemoveDestinationsViewIF;

/**
 * The confirmations asked before a destination's backup information is removed.
 */
public class RemoveDestinationsView implements RemoveDestinationsViewIF
{
	private Shell parentShell;

	public RemoveDestinationsView(Shell parentShell)
	{
		this.parentShell = parentShell;
	}

	private boolean ask(String title, String message, String okButton)
	{
		// Only DialogReturn.kDefault, the action button, counts as yes; any other result, Cancel
		// included, gives false.
		return SWTMVCFactory.getMVCFactory().runWarningAlertSheet(title, message, okButton, __("Cancel"), parentShell) == DialogReturn.kDefault;
	}

	public boolean shouldRemoveDestinationInfo()
	{
		return ask(__("Remove Destination Info"), __("Remove all backup information for this destination? The backed up files on it are kept."), __("Remove"));
	}

	public boolean shouldRemoveOperationSets(OperationSet[] opSets)
	{
		StringBuilder names = new StringBuilder();
		// Joins the set names with ", ", so sets named Home and Work give "Home, Work"; an empty
		// array leaves the name list blank.
		for (OperationSet curSet:opSets)
			names.append(names.length() > 0 ? ", " : "").append(curSet.getName());
		return ask(__("Remove Backup Sets"), MessageFormat.format(__("These backup sets use this destination: {0}. Remove them too?"), names), __("Remove"));
	}

	public boolean shouldQueueJob()
	{
		return ask(__("Job Running"), __("Another job is running. The removal will run when it finishes."), __("Queue"));
	}

	public boolean showCurrentSetRunningOrQueued()
	{
		return ask(__("Backup Running"), __("A backup to this destination is running or queued. Remove its information anyway?"), __("Remove"));
	}
}
