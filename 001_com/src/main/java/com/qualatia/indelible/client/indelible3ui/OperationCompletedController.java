/*
 * Fills a completion dialog from the OperationCompletedModel's message list, newest first.
 * setModel subscribes to count changes and runs messagesChanged at once if already on the event
 * dispatch thread, otherwise it queues the call. messagesChanged puts up to the three newest
 * messages in three slots, titles the dialog from the newest, and summarises older ones in one
 * count line. It picks a warning type if any message has errors. The title methods map each
 * message type and outcome to a localised title.
 */
package com.qualatia.indelible.client.indelible3ui;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.logging.BackupCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.BackupCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.CompletedMessage;
import com.qualatia.indelible.client.logging.CompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.OperationFailureReason;
import com.qualatia.indelible.client.logging.RemoveDestinationInfoCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.RemoveDestinationInfoCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.RestoreCompletedWithErrorsMessage;
import com.qualatia.indelible.client.logging.SynchronizationCompletedSuccessfullyMessage;
import com.qualatia.indelible.client.logging.SynchronizationCompletedWithErrorsMessage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

public class OperationCompletedController 
{
	private OperationCompletedViewIF view;
	private OperationCompletedModel model;
	
	public OperationCompletedController(OperationCompletedViewIF view)
	{
		this.view = view;
	}
	
	public void setModel(OperationCompletedModel model)
	{
		this.model = model;
		model.addPropertyChangeListener(OperationCompletedModel.kNumCompletedMessagesProperty, new PropertyChangeListener(){

			public void propertyChange(PropertyChangeEvent evt) 
			{
				messagesChanged();
			}});
		if (MVCFactory.getMVCFactory().isEventDispatchThread())
			messagesChanged();
		else
			MVCFactory.getMVCFactory().runOnUIThread(new TrappedRunnable(){

				public void runTrapped() throws Exception 
				{
					messagesChanged();
				}});
	}	
	
	/**
	 * Slots are written only when there are enough messages, so with fewer the unused slots keep
	 * their earlier text. Example with 5 messages: slot 1 gets index 4, slot 2 index 3, slot 3
	 * index 2, and the summary reads "2 additional operations".
	 */
	public void messagesChanged()
	{
		if (model.getNumMessages() > 0)
		{
			CompletedMessage completedMessage = model.get(model.getNumMessages() - 1);
			view.setMessage1(completedMessage.toString());
			view.setTitle(titleForMessage(completedMessage));
		}
		if (model.getNumMessages() > 1)
			view.setMessage2(model.get(model.getNumMessages() - 2).toString());
		if (model.getNumMessages() > 2)
			view.setMessage3(model.get(model.getNumMessages() - 3).toString());
		if (model.getNumMessages() > 3)
		{
			String multipleCompleted;
			// More than 4 messages means at least 2 extra ones, so the plural form is used;
			// exactly 4 gives the singular text.
			if (model.getNumMessages() > 4)
			{
				multipleCompleted = MessageFormat.format(__("{0} additional operations have completed"), model.getNumMessages() - 3);
			}
			else
				multipleCompleted = __("1 additional operation has completed");
			view.setMultipleCompletionsMessage(multipleCompleted);
		}
		MessageDialogType dialogType = MessageDialogType.kInformational;
		// Checks every message, not just the three shown, and stops at the first one with errors.
		for (int curCheckNum = 0; curCheckNum < model.getNumMessages(); curCheckNum ++)
		{
			CompletedMessage curMessage = model.get(curCheckNum);
			if (curMessage instanceof CompletedWithErrorsMessage)
			{
				dialogType = MessageDialogType.kWarning;
				break;
			}
		}
		view.setDialogType(dialogType);
	}

	/**
	 * The first matching type wins, so the order of these checks decides the title. Types that
	 * match none of them get "Unknown Operation".
	 */
	public String titleForMessage(CompletedMessage curCompletedMessage) 
	{
		if (curCompletedMessage instanceof BackupCompletedWithErrorsMessage)
			return(titleForBackupCompletedWithErrors((BackupCompletedWithErrorsMessage)curCompletedMessage));
		if (curCompletedMessage instanceof BackupCompletedSuccessfullyMessage)
			return(__("Backup Completed Successfully"));
		if (curCompletedMessage instanceof RestoreCompletedSuccessfullyMessage)
			return(__("Restore Completed Successfully"));
		if (curCompletedMessage instanceof RestoreCompletedWithErrorsMessage)
			return(titleForRestoreCompletedWithErrors((com.qualatia.indelible.client.logging.RestoreCompletedWithErrorsMessage)curCompletedMessage));
		if (curCompletedMessage instanceof SynchronizationCompletedSuccessfullyMessage)
			return(__("Synchronization Completed Successfully"));
		if (curCompletedMessage instanceof SynchronizationCompletedWithErrorsMessage)
			return(titleForSynchronizationCompletedWithErrors((com.qualatia.indelible.client.logging.SynchronizationCompletedWithErrorsMessage)curCompletedMessage));
		if (curCompletedMessage instanceof RemoveDestinationInfoCompletedSuccessfullyMessage)
			return(__("Destination Removed Successfully"));
		if (curCompletedMessage instanceof RemoveDestinationInfoCompletedWithErrorsMessage)
			return(__("Destination Removal Was Unsuccessful"));
		return(__("Unknown Operation"));
	}

	public String titleForBackupCompletedWithErrors(
			BackupCompletedWithErrorsMessage curCompletedMessage) 
	{
		String title;
		// A stop takes priority over a failure. A failure uses its reason's text when there is
		// one, and otherwise the generic failed title.
		if (curCompletedMessage.wasAborted())
			if (curCompletedMessage.getNumberOfErrors() > 0)
				title = __("Backup was stopped and errors occurred");
			else
				title = __("Backup was stopped");
		else if (curCompletedMessage.failed())
		{
			OperationFailureReason reason = curCompletedMessage.getReason();
			if (reason != null && reason.getReason() != null)
				title = reason.getReason();
			else
				title = __("Backup failed");
		}
		else
			title = __("Backup completed with errors");
		return title;
	}
	
	public String titleForRestoreCompletedWithErrors(
			RestoreCompletedWithErrorsMessage curCompletedMessage) 
	{
		String title;
		// A stop with errors counts as failed; anything not stopped is reported as completed with
		// errors.
		if (curCompletedMessage.wasAborted())
			if (curCompletedMessage.getNumberOfErrors() > 0)
				title = __("Restore Failed with Errors");
			else
				title = __("Restore Stopped");
		else
			title = __("Restore Completed With Errors");
		return title;
	}

	public String titleForSynchronizationCompletedWithErrors(
			SynchronizationCompletedWithErrorsMessage curCompletedMessage) 
	{
		String title;
		if (curCompletedMessage.wasAborted())
			if (curCompletedMessage.getNumberOfErrors() > 0)
				title = __("Synchronization Failed with Errors");
			else
				title = __("Synchronization Stopped");
		else if (curCompletedMessage.getNumberOfErrors() > 0 &&
				curCompletedMessage.getNumberOfConflicts() ==  0)
			title = __("Synchronization Completed with Errors");
		else
			title = __("Synchronization Completed, Conflicts Found");
		return title;
	}

}
