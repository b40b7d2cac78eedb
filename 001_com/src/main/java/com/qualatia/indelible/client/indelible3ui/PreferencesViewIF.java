/*
 * Defines the controls a preferences view must expose, so that a controller and a PreferencesModel
 * never touch widgets directly. Getters read the current state of a control. Setters push stored
 * values into the controls. The enable and show methods change whether a control can be used or
 * seen, apart from its value. Email and SMS settings are passed as enum types nested in
 * PreferencesModel, and setModel attaches that model to the view.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface PreferencesViewIF 
{
	/**
	 * Int codes for how long old logs are kept, ordered from shortest to longest; the log
	 * retention period is read and written through an int index, not through an enum.
	 */
	public static final int kRetainOneDay = 0;
	public static final int kRetainOneWeek = 1;
	public static final int kRetainTwoWeeks = 2;
	public static final int kRetainThreeWeeks = 3;
	public static final int kRetainOneMonth = 4;

	/**
	 * Closes the preferences view; this interface does not define what happens to unsaved control
	 * values.
	 */
	public abstract void dismiss();

	public abstract boolean getCleanOldLogsButtonSelected();

	public abstract boolean getCreateVerboseLogsButtonSelected();

	public abstract boolean getRemoveOldVersionsButtonSelected();

	public abstract int getTimeToKeepOldLogsIndex();

	public abstract void setUseAMPMSelected(boolean selected);

	public abstract void setUse24HrSelected(boolean selected);

	public abstract void setBrowseAsAdministratorButtonSelected(
			boolean selected);

	public abstract void setRetainAuthorizationButtonSelected(boolean selected);

	public abstract void setShowSuccessfulStatusButtonSelected(boolean selected);

	/**
	 * The verbose log level is set and read as an int index, and its availability is switched
	 * separately through enableVerboseLogLevelIndex.
	 */
	public abstract void setVerboseLogLevelIndex(int logLevel);

	public abstract void enableVerboseLogLevelIndex(boolean enable);

	public abstract void setCreateVerboseLogsButtonSelected(boolean selected);

	public abstract void setModel(PreferencesModel model);

	public abstract void setCleanOldLogsButtonSelected(boolean selected);

	public abstract void enableTimeToKeepOldLogsPopup(boolean enable);

	public abstract void setVersionsToKeepValue(int versionsToKeepValue);

	public abstract void setRemoveOldVersionsButtonSelected(boolean selected);

	public abstract boolean getBrowseAsAdministratorButtonSelected();

	public abstract boolean getShowSuccessfulStatusButtonSelected();

	/**
	 * The versions-to-keep setting can be read three ways, as text, from the stepper and as an
	 * int; this interface does not say which one is authoritative.
	 */
	public abstract String getVersionsToKeepStringValue();

	public abstract int getVersionsToKeepStepperValue();

	public abstract int getVersionsToKeepValue();

	public abstract boolean getRetainAuthorizationButtonSelected();

	public abstract int getVerboseLogLevelIndex();

	public abstract void setTimeToKeepOldLogsIndex(int indexToRetainTime);

	public abstract void setCheckForUpdatesButtonSelected(boolean selected);

	public abstract boolean getCheckForUpdatesButtonSelected();

	public abstract int getWakeupTypeSelected();

	public abstract void setWakeupTypeSelected(int selected);

	public abstract boolean getEnableFullIncrementalButtonSelected();

	public abstract void setEnableFullIncrementalButtonSelected(boolean selected);
	/**
	 * Shown instead of applying the change when turning off full incremental is refused.
	 */
	public abstract void showDisableFullIncrementalNotAllowed();

	public abstract int getLaunchOnCompletionIndex();

	public abstract void setLaunchOnCompletionIndex(int selectedIndex);

	public abstract void setCreateTextLogFiles(boolean enabled);

	public abstract boolean getCreateTextLogFiles();

	public abstract void setOverlapScanningAndCopying(boolean gotOverlapScanningAndCopying);

	public abstract boolean getOverlapScanningAndCopying();

	public abstract boolean getUseNotificationCenter();

	public abstract void setUseNotificationCenter(boolean useNotificationCenter);

	/**
	 * The flag tells the view whether the button should be offered at all, separate from its
	 * selected state in get/setUseNotificationCenter.
	 */
	public abstract void showUseNotificationCenterButton(
			boolean supportedByJVM);

	public abstract boolean getSendEmailNotifications();

	public abstract void setSendEmailNotifications(boolean sendEmailNotifications);

	public abstract String getSystemID();

	public abstract void setSystemID(String systemID);

	/**
	 * Supplies the sender choices; the chosen sender is then set and read by position through
	 * setSendFromIndex and getSendFromIndex.
	 */
	public abstract void setSendFromList(String[] sendFromlist);

	/**
	 * Both this pair and set/getEmailInfoToSend carry an EmailInfoToSend value.
	 */
	public abstract void setInfoToSend(PreferencesModel.EmailInfoToSend infoToSend);

	public abstract PreferencesModel.EmailInfoToSend getSelectedInfoToSend();

	public abstract void setSendToSMS(String sendToSMS);

	public abstract String getSendToSMS();

	public abstract void setSMSCarrier(PreferencesModel.SMSCarrier smsCarrier);

	public abstract PreferencesModel.SMSCarrier getSMSCarrier();

	public abstract void setSendEmailNotificationsWhenBackupStartSelected(boolean selected);

	public abstract boolean getSendEmailNotificationsWhenBackupStartSelected();

	public abstract PreferencesModel.SendFinishedEmailCondition getFinishedEmailCondition();

	public abstract void setFinishedEmailCondition(PreferencesModel.SendFinishedEmailCondition emailCondition);

	public abstract PreferencesModel.EmailInfoToSend getEmailInfoToSend();

	public abstract void setEmailInfoToSend(PreferencesModel.EmailInfoToSend emailInfoToSend);

	public abstract PreferencesModel.MaxLogSizeToSend getMaxLogFileSizeToSend();

	public abstract void setMaxLogSizeToSend(PreferencesModel.MaxLogSizeToSend maxlogFileSizeToSend);

	public abstract void enableSendTestEmailButton(boolean b);

	/**
	 * Enables or disables the email notification controls as a group, separate from the values
	 * they hold.
	 */
	public abstract void enableEmailNotificationsPanel(boolean enable);

	public abstract void setSendFromIndex(int selectedIndex);

	public abstract int getSendFromIndex();

	public abstract String getSendTo();

	public abstract void setSendTo(String emailAddr);

}
