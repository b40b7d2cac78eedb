/*
 * Connects the preferences window to PreferencesModel. show copies each model value into the
 * view's controls, and each handler copies one control back into the model. Some handlers then
 * call show again, so controls that depend on them are enabled or disabled to match. Edits stay in
 * the model until Apply, which validates the versions-to-keep field, closes the window and
 * commits. Cancel closes the window and reruns initProperties. setModel must come before show and
 * before most handlers, which use the model without a null check. E-mail and SMS controls are
 * filled only when the vendor properties support e-mail notifications.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.OSType;
import com.qualatia.util.SystemInfo;
import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.mail.SMTPMailAccount;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PreferencesController 
{
    private PreferencesModel model;
    private PreferencesViewIF view;
	
    public PreferencesController(PreferencesViewIF inView) 
    {
		view = inView;
		try
		{
			SystemInfo systemInfo = SystemInfo.getSystemInfo();
			// A major version above 10, or 10 with minor 8 or more, shows the Notification Center
			// button: 10.7 hides it, while 10.8 and 11.0 show it. Other systems never call the
			// view, and any Throwable from the check is swallowed so construction still succeeds.
			if (systemInfo.getOSType() == OSType.kMacOSX)
			{
				// Notification Center is available from 10.8 on
				if (systemInfo.getOsMajorVersion() > 10 || (systemInfo.getOsMajorVersion() == 10 && systemInfo.getOsMinorVersion() >= 8))
				{
					view.showUseNotificationCenterButton(true);
				}
				else
					view.showUseNotificationCenterButton(false);
			}
		}
		catch (Throwable e)
		{
		}
    }

	public void setModel(PreferencesModel model) {
		this.model = model;
	}

	public void applyButtonPressed() {
		try
		{
			syncVersionsToKeepValue();
		}
		catch(NumberFormatException e)
		{
			// An unparsable or non-positive count keeps the window open with nothing committed.
			// The field has already been reset to the model's count.
			return;
		}
		// The window closes before the commit, so a save failure is reported in a separate error
		// alert.
		view.dismiss();
	    try 
	    {
			model.commitProperties();
		} catch (IOException e) 
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			MVCFactory.getMVCFactory().runErrorAlert(Internationalization.__("Preferences Not Saved"), Internationalization.__("The preferences could not be saved."));
		}
	}

	public void cancelButtonPressed() {
		view.dismiss();
		model.initProperties();
	}
	public void cleanOldLogsButtonPressed()
	{
		model.setCleanOldLogs(view.getCleanOldLogsButtonSelected());
		// show runs again so the log-retention popup and verbose-level popup are enabled to match
		// their checkboxes.
		show();
	}
	public void createVerboseLogsButtonPressed()
	{
		model.setCreateVerboseLogFiles(view.getCreateVerboseLogsButtonSelected());
		show();
	}
	
	public void displayTimesIn24HRPressed() {
		model.setAMPM(false);
	}
	public void displayTimesinAMPMPressed() {
		model.setAMPM(true);
	}
	public void removeOldVersionsButtonPressed()
	{
		model.setRemoveOldVersions(view.getRemoveOldVersionsButtonSelected());
	}
	public void timeToKeepOldLogsSelected()
	{
		// Does nothing while no model is set. Popup index 0 to 4 maps to 1, 7, 14, 21 or 30 days;
		// any other index changes nothing.
		if (model == null)
			return;
		int index = view.getTimeToKeepOldLogsIndex();
		switch(index)
		{
		case 0:
			model.setDaysToRetainLogFiles(1);		// 1 day
			break;
		case 1:
			model.setDaysToRetainLogFiles(7);		// 1 week
			break;
		case 2:
			model.setDaysToRetainLogFiles(14);	// 2 weeks
			break;
		case 3:
			model.setDaysToRetainLogFiles(21);	// 3 weeks
			break;
		case 4:
			model.setDaysToRetainLogFiles(30);	// 1 month
			break;
		}
	}
	
	public void verboseLogLevelSelected()
	{
		if (model == null)
			return;
		int levelIndex = view.getVerboseLogLevelIndex();
		// Index 0 stores INFO and 1 stores DEBUG; other indices leave the level unchanged.
		switch(levelIndex)
		{
		case 0:	// Standard
			model.setVerboseLogLevel(Level.INFO);
			break;
		case 1: //Debugging
			model.setVerboseLogLevel(Level.DEBUG);
			break;
		}
	}
	
	public void reset() 
	{
		model.initProperties();
		show();
	}
	
	public void show()
	{
		if(model.getUseAMPM()) 
		{
			view.setUseAMPMSelected(true);
			view.setUse24HrSelected(false);
		}
		else
		{
			view.setUseAMPMSelected(false);
			view.setUse24HrSelected(true);
		}
		if (model.getBrowseAsAdministrator())
			view.setBrowseAsAdministratorButtonSelected(true);
		else
			view.setBrowseAsAdministratorButtonSelected(false);
		view.setRetainAuthorizationButtonSelected(model.getRetainAuthorization());
		if (model.showSuccessfulStatus())
			view.setShowSuccessfulStatusButtonSelected(true);
		else
			view.setShowSuccessfulStatusButtonSelected(false);
		Level level = model.getVerboseLogLevel();
		
		// Only WARN and DEBUG move the popup; any other level leaves it where it was.
		switch(level.toInt())
		{
		case Level.WARN_INT:
			view.setVerboseLogLevelIndex(0);
			break;
		case Level.DEBUG_INT:
			view.setVerboseLogLevelIndex(1);
			break;
		}
		// The level popup can be used only while verbose log files are on.
		view.enableVerboseLogLevelIndex(model.createVerboseLogFiles());
		view.setCreateVerboseLogsButtonSelected(model.createVerboseLogFiles());
		if (model.getCleanOldLogs() == true)
		{
			view.setCleanOldLogsButtonSelected(true);
			view.enableTimeToKeepOldLogsPopup(true);
		}
		else
		{
			view.setCleanOldLogsButtonSelected(false);
			view.enableTimeToKeepOldLogsPopup(false);
		}
		
		// Day counts are bucketed by upper bound: 1 gives index 0, 2 to 7 gives 1, 8 to 14 gives
		// 2, 15 to 21 gives 3, above 21 gives 4. For example, 10 days selects index 2, and 0 or
		// fewer sets no index.
		int daysToRetainLogs = model.getDaysToRetainLogFiles();
		if(daysToRetainLogs == 1)
			view.setTimeToKeepOldLogsIndex(0);
		if(daysToRetainLogs > 1 && daysToRetainLogs <= 7)
			view.setTimeToKeepOldLogsIndex(1);
		if(daysToRetainLogs > 7 && daysToRetainLogs <= 14)
			view.setTimeToKeepOldLogsIndex(2);
		if(daysToRetainLogs > 14 && daysToRetainLogs <= 21)
			view.setTimeToKeepOldLogsIndex(3);
		if(daysToRetainLogs > 21)
			view.setTimeToKeepOldLogsIndex(4);

		view.setVersionsToKeepValue(model.getVersionsToKeep());
		view.setRemoveOldVersionsButtonSelected(model.getRemoveOldVersions());
		view.setEnableFullIncrementalButtonSelected(model.getEnableFullIncremental());
		view.setCheckForUpdatesButtonSelected(model.getCheckForUpdates());
		view.setWakeupTypeSelected(model.getWakeupType());
		view.setLaunchOnCompletionIndex(model.getLaunchOnCompletionType());
		view.setUseNotificationCenter(model.getUseNotificationCenter());
		view.setCreateTextLogFiles(model.getCreateTextLogFiles());
		view.setOverlapScanningAndCopying(model.getOverlapScanningAndCopying());
		if (VendorProperties.eMailNotificationsSupported())
		{
			if (model.getSendEmailNotications() == true)
			{
				view.setSendEmailNotifications(true);
				view.enableEmailNotificationsPanel(true);
			}
			else
			{
				view.setSendEmailNotifications(false);
				view.enableEmailNotificationsPanel(false);
			}
			view.setSendEmailNotificationsWhenBackupStartSelected(model.getSendEMailNotificationsWhenBackupStarts());
			view.setFinishedEmailCondition(model.getSendFinishedEmailCondition());

			// Over HTTP no send-from accounts are listed; otherwise the combo is filled with each
			// account's address.
			if(!VendorProperties.sendEmailNotificationsViaHTTP())	
			{	
				SMTPMailAccount [] sendFromList = model.getSendFromList();
				String [] sendFromUsers = new String[sendFromList.length];
				for (int curSendFromServerNum = 0; curSendFromServerNum < sendFromList.length; curSendFromServerNum++)
				{
					sendFromUsers[curSendFromServerNum] = sendFromList[curSendFromServerNum].getEmailAddress();
				}
				view.setSendFromList(sendFromUsers);
				SMTPMailAccount selectedSendFromAddress = model.getSelectedSendFromAccount();
				// The selected account is found in the list by equals. The first match sets the
				// combo index; with no match, no index is set.
				if (selectedSendFromAddress != null)
				{
					for (int sendFromIndex = 0; sendFromIndex < sendFromList.length; sendFromIndex++)
					{
						if (sendFromList[sendFromIndex].equals(selectedSendFromAddress))
						{
							view.setSendFromIndex(sendFromIndex);
							model.setSelectedSendFromAddress(selectedSendFromAddress.getEmailAddress());	// The account shown, also when the model fell back to the first, is the one mail goes from
							break;
						}
					}
				}
			}
			view.setSendTo(model.getSendTo());
			view.setSystemID(model.getSystemID());
			view.setSendToSMS(model.getSMSNotificationNumber());
			view.setSMSCarrier(model.getSMSCarrier());
			view.setInfoToSend(model.getEmailInfoToSend());
			view.setMaxLogSizeToSend(model.getMaxLogSizeToSend());
		}


	}
	public void browseAsAdministratorButtonPressed()
	{
		model.setBrowseAsAdministrator(view.getBrowseAsAdministratorButtonSelected());
	}
	public void enableFullIncrementalButtonPressed()
	{
		// When the model refuses the value by returning false, the checkbox is put back to the
		// model's setting and the user is told that disabling is not allowed.
		if (!model.setEnableFullIncremental(view.getEnableFullIncrementalButtonSelected()))
		{
			view.setEnableFullIncrementalButtonSelected(model.getEnableFullIncremental());
			view.showDisableFullIncrementalNotAllowed();
		}
	}
	public void showSuccessfulStatusButtonPressed()
	{
		model.setShowSuccessfulStatus(view.getShowSuccessfulStatusButtonSelected());
	}
	/**
	 * Throws NumberFormatException when the field is not an integer or is zero or negative, after
	 * putting the model's count back in the field. applyButtonPressed relies on this exception to
	 * stay open.
	 */
	public void syncVersionsToKeepValue() 
	{	
		int fieldVal = 0;
		try
		{
			fieldVal = Integer.parseInt(view.getVersionsToKeepStringValue());
		}
		catch (NumberFormatException e)
		{
			view.setVersionsToKeepValue(model.getVersionsToKeep());
			throw e;
		}
		int modelVal = model.getVersionsToKeep(); 
		if (fieldVal <= 0)
		{
			view.setVersionsToKeepValue(model.getVersionsToKeep());
			throw new NumberFormatException();
		}	
		// When the field and the model already agree, neither is touched.
		if (fieldVal != modelVal)
		{
			// The stepper's offset from the model is added to the typed value: with model 5,
			// stepper 6 and typed 8, d is 8 + (6 - 5) = 9, which is then written to both field and
			// model.
			int d = fieldVal + (view.getVersionsToKeepStepperValue() - modelVal);
			view.setVersionsToKeepValue(d);
			model.setVersionsToKeep(d);
		}
		return;
	}
	
	public void versionsToKeepValueChanged() 
	{
		model.setVersionsToKeep(view.getVersionsToKeepValue());
	}
	
	public void retainAuthorizationButtonPressed()
	{
		model.setRetainAuthorization(view.getRetainAuthorizationButtonSelected());
	}
	
	public void checkForUpdatesButtonPressed()
	{
		model.setCheckForUpdates(view.getCheckForUpdatesButtonSelected());
	}
	
	public void wakeupTypeSelected()
	{
		model.setWakeupType(view.getWakeupTypeSelected());
	}
	
	public void launchOnCompletionTypeSelected()
	{
		model.setLaunchOnCompletionType(view.getLaunchOnCompletionIndex());
	}
	
	public void createTextLogFilesSelected()
	{
		model.setCreateTextLogFiles(view.getCreateTextLogFiles());
	}
	
	public void overlapScanningAndCopyingPressed()
	{
		model.setOverlapScanningAndCopying(view.getOverlapScanningAndCopying());
		// show runs again so that every control reflects the model after this change.
		show();
	}

	public void useNotificationCenterButtonSelected() 
	{
		model.setUseNotificationCenter(view.getUseNotificationCenter());
	}
	
	public void sendEmailNotificationsButtonSelected()
	{
		// The panel is enabled to match the checkbox, and then the Send Test button is rechecked.
		view.enableEmailNotificationsPanel(view.getSendEmailNotifications());
		model.setSendEmailNotifications(view.getSendEmailNotifications());
		checkCanSendTestMail();
	}

	public void sendFromComboBoxSelected() 
	{
		int sendFromIndex = view.getSendFromIndex();
		SMTPMailAccount [] sendFromList = model.getSendFromList();
		// An index outside the list, such as -1 when nothing is chosen, leaves the model's address
		// as it was.
		if (sendFromIndex >= 0 && sendFromIndex < sendFromList.length)
			model.setSelectedSendFromAddress(sendFromList[sendFromIndex].getEmailAddress());
	}
	
	public void sendEMailNotificationsWhenBackupStartSelected()
	{
		model.setSendEMailNotificationsWhenBackupStarts(view.getSendEmailNotificationsWhenBackupStartSelected());
	}

	public void backupFinishedNotificationSelected()
	{
		model.setSendFinishedEmailCondition(view.getFinishedEmailCondition());
	}
	public void sendTestEmailButtonSelected() 
	{
		// Nothing is sent unless the model allows it. A failure is only logged, and the user sees
		// no alert.
		if (model.canSendTestMail())
		{
			try 
			{
				model.sendTestMail();
			} catch (Exception e) 
			{
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
		}
	}

	public void sendToTextModified() 
	{
		String sendTo = view.getSendTo();
		model.setSendTo(sendTo);
		// The Send Test button is re-enabled or disabled after every edit of the address.
		checkCanSendTestMail();
	}

	public void systemIDModified() 
	{
		model.setSystemID(view.getSystemID());
	}
	
	void checkCanSendTestMail()
	{
		view.enableSendTestEmailButton(model.canSendTestMail());
	}

	public void smsCarrierSelected() 
	{
		model.setSMSCarrier(view.getSMSCarrier());
	}

	public void sendToSMSModified()
	{
		String sendToSMSText = view.getSendToSMS();
		String cleanedSMSText = "";
		// Only digits and '-' are kept: "(12) 34-56" becomes "1234-56". The field is rewritten
		// only when a character was removed.
		for (int curCharNum = 0; curCharNum < sendToSMSText.length(); curCharNum++)
		{
			char curChar = sendToSMSText.charAt(curCharNum);
			if (Character.isDigit(curChar) || curChar == '-')
				cleanedSMSText += curChar;
		}
		model.setSMSNotificationNumber(cleanedSMSText);
		if (!cleanedSMSText.equals(sendToSMSText))
			view.setSendToSMS(cleanedSMSText);
	}

	public void infoToSendSelected() 
	{
		model.setEmailInfoToSend(view.getSelectedInfoToSend());
	}

	public void maxToSendSelected()
	{
		model.setMaxLogSizeToSend(view.getMaxLogFileSizeToSend());
	}
	
}
