package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.indelible3ui.swt.SWTWidgets.check;
import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.PreferencesController;
import com.qualatia.indelible.client.indelible3ui.PreferencesModel;
import com.qualatia.indelible.client.indelible3ui.PreferencesViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Builds a modal, resizable preferences dialog with General, Backup, Logs and Notifications tabs,
 * and forwards each widget event to PreferencesController. The controller loads and reads values
 * through the many getters and setters, which only touch widgets. Combo selections travel as
 * indices that match the order of the items given here, and several of them are enum ordinals. The
 * versions-to-keep count is held in versionsToKeepStepper, apart from its text field: the arrows
 * step the number, while typed text is synced through the controller on Enter or focus loss. open
 * lets the controller fill the widgets, then packs, centers and runs the shell.
 */
public class PreferencesView implements PreferencesViewIF
{
	private PreferencesController controller;
	private Shell shell;
	private Button useAMPM, use24Hr, browseAsAdministrator, retainAuthorization, showSuccessfulStatus, checkForUpdates,
		enableFullIncremental, overlapScanningAndCopying, useNotificationCenter, createVerboseLogs, createTextLogFiles,
		cleanOldLogs, removeOldVersions, sendEmailNotifications, sendWhenBackupStarts, sendTestEmail;
	private Combo wakeupType, launchOnCompletion, verboseLogLevel, timeToKeepOldLogs, sendFrom, smsCarrier,
		finishedCondition, infoToSend, maxLogSize;
	private Text versionsToKeep, sendTo, systemID, sendToSMS;
	/**
	 * Last value set through setVersionsToKeepValue. The arrows step from it and both value
	 * getters return it, so typed text counts only once the controller syncs it.
	 */
	private int versionsToKeepStepper;
	private Composite emailPanel;

	public PreferencesView(Shell parent)
	{
		// RESIZE lets the user enlarge the dialog; the tab folder grabs the extra space.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(__("Preferences"));
		// Lets code holding only the shell reach this view.
		shell.setData(this);
		shell.setLayout(new GridLayout(1, false));
		TabFolder tabs = new TabFolder(shell, SWT.NONE);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite general = tab(tabs, __("General"));
		Composite timeFormat = new Composite(general, SWT.NONE);
		timeFormat.setLayout(new GridLayout(3, false));
		// The radio row spans both columns of the General page and lays out its own three columns:
		// the label, AM/PM and 24 hour.
		span(timeFormat);
		new Label(timeFormat, SWT.NONE).setText(__("Display times:"));
		useAMPM = new Button(timeFormat, SWT.RADIO);
		useAMPM.setText(__("AM/PM"));
		// Radio buttons send Selection both to the button losing selection and to the one gaining
		// it, so only the newly chosen one notifies the controller.
		useAMPM.addListener(SWT.Selection, e -> { if (useAMPM.getSelection()) controller.displayTimesinAMPMPressed(); });
		use24Hr = new Button(timeFormat, SWT.RADIO);
		use24Hr.setText(__("24 hour"));
		use24Hr.addListener(SWT.Selection, e -> { if (use24Hr.getSelection()) controller.displayTimesIn24HRPressed(); });
		browseAsAdministrator = check(general, __("Browse files as administrator"), () -> controller.browseAsAdministratorButtonPressed());
		retainAuthorization = check(general, __("Remember authorization"), () -> controller.retainAuthorizationButtonPressed());
		showSuccessfulStatus = check(general, __("Show status of successful operations"), () -> controller.showSuccessfulStatusButtonPressed());
		checkForUpdates = check(general, __("Check for updates at launch"), () -> controller.checkForUpdatesButtonPressed());
		useNotificationCenter = check(general, __("Use Notification Center"), () -> controller.useNotificationCenterButtonSelected());
		// Hidden and left out of the layout until the controller reports support; the GridData
		// cast there needs check to have given the box GridData.
		showUseNotificationCenterButton(false);
		// Item order defines the indices passed by getWakeupTypeSelected and
		// setWakeupTypeSelected; inserting an item shifts every later index.
		wakeupType = combo(general, __("Scheduled operations:"), new String[]{__("Don't wake the computer"), __("Wake from sleep"), __("Wake from sleep or power on")},
				() -> controller.wakeupTypeSelected());
		// Item order sets the indices of getLaunchOnCompletionIndex and
		// setLaunchOnCompletionIndex.
		launchOnCompletion = combo(general, __("When an operation completes:"), new String[]{__("Don't open the application"), __("Open the application"), __("Open it only on errors")},
				() -> controller.launchOnCompletionTypeSelected());

		Composite backup = tab(tabs, __("Backup"));
		enableFullIncremental = check(backup, __("Enable full incremental backups"), () -> controller.enableFullIncrementalButtonPressed());
		overlapScanningAndCopying = check(backup, __("Copy files while scanning"), () -> controller.overlapScanningAndCopyingPressed());
		removeOldVersions = check(backup, __("Remove old versions"), () -> controller.removeOldVersionsButtonPressed());
		// The label takes the first column, and the composite holding the field and arrows takes
		// the second.
		new Label(backup, SWT.NONE).setText(__("Versions to keep:"));
		Composite versions = new Composite(backup, SWT.NONE);
		GridLayout versionsLayout = new GridLayout(3, false);
		// No margins, so the field lines up with the other rows.
		versionsLayout.marginWidth = versionsLayout.marginHeight = 0;
		versions.setLayout(versionsLayout);
		versionsToKeep = new Text(versions, SWT.BORDER);
		versionsToKeep.setLayoutData(new GridData(60, SWT.DEFAULT));
		// DefaultSelection is Enter; together with FocusOut, the typed count reaches the
		// controller whether the user presses Enter or leaves the field.
		versionsToKeep.addListener(SWT.DefaultSelection, e -> syncVersions());
		versionsToKeep.addListener(SWT.FocusOut, e -> syncVersions());
		Button up = new Button(versions, SWT.ARROW | SWT.UP);
		// The arrows bypass the text and step the stored number by one.
		up.addListener(SWT.Selection, e -> stepVersions(1));
		Button down = new Button(versions, SWT.ARROW | SWT.DOWN);
		down.addListener(SWT.Selection, e -> stepVersions(-1));

		Composite logs = tab(tabs, __("Logs"));
		createVerboseLogs = check(logs, __("Create verbose logs"), () -> controller.createVerboseLogsButtonPressed());
		// Two levels: index 0 is Standard and index 1 is Debugging.
		verboseLogLevel = combo(logs, __("Verbose log level:"), new String[]{__("Standard"), __("Debugging")}, () -> controller.verboseLogLevelSelected());
		createTextLogFiles = check(logs, __("Create text log files"), () -> controller.createTextLogFilesSelected());
		cleanOldLogs = check(logs, __("Remove old logs"), () -> controller.cleanOldLogsButtonPressed());
		// Five periods; getTimeToKeepOldLogsIndex returns the position in this order.
		timeToKeepOldLogs = combo(logs, __("Keep logs for:"), new String[]{__("One day"), __("One week"), __("Two weeks"), __("Three weeks"), __("One month")},
				() -> controller.timeToKeepOldLogsSelected());

		Composite email = tab(tabs, __("Notifications"));
		// The panel below is enabled or disabled as a whole through enableEmailNotificationsPanel.
		sendEmailNotifications = check(email, __("Send e-mail notifications"), () -> controller.sendEmailNotificationsButtonSelected());
		emailPanel = new Composite(email, SWT.NONE);
		emailPanel.setLayout(new GridLayout(2, false));
		span(emailPanel);
		// Starts empty; setSendFromList supplies the items later.
		sendFrom = combo(emailPanel, __("Send from:"), new String[0], () -> controller.sendFromComboBoxSelected());
		sendTo = text(emailPanel, __("Send to:"), () -> controller.sendToTextModified());
		systemID = text(emailPanel, __("System name:"), () -> controller.systemIDModified());
		sendToSMS = text(emailPanel, __("Text message number:"), () -> controller.sendToSMSModified());
		// Enum names in declaration order, so item i is SMSCarrier.values()[i], which
		// setSMSCarrier and getSMSCarrier rely on; the names are shown untranslated.
		smsCarrier = combo(emailPanel, __("Carrier:"), names(PreferencesModel.SMSCarrier.values()), () -> controller.smsCarrierSelected());
		sendWhenBackupStarts = check(emailPanel, __("Send when a backup starts"), () -> controller.sendEMailNotificationsWhenBackupStartSelected());
		// Item order must follow SendFinishedEmailCondition's ordinals, because
		// getFinishedEmailCondition maps the selected index i to values()[i].
		finishedCondition = combo(emailPanel, __("Send when a backup finishes:"), new String[]{__("If it fails"), __("If it has errors"), __("Always")},
				() -> controller.backupFinishedNotificationSelected());
		// Mapped through EmailInfoToSend.getIndex and fromIndex rather than through ordinals.
		infoToSend = combo(emailPanel, __("Information to send:"), new String[]{__("Summary only"), __("Alerts only"), __("Alerts and warnings"), __("Verbose"), __("Debug")},
				() -> controller.infoToSendSelected());
		// Six items mapped by MaxLogSizeToSend ordinal; the size labels are left untranslated.
		maxLogSize = combo(emailPanel, __("Largest log to send:"), new String[]{"1 KB", "10 KB", "100 KB", "1 MB", "10 MB", __("Unlimited")},
				() -> controller.maxToSendSelected());
		// Has no layout data, so the button takes the first cell of a new row in the two-column
		// panel.
		sendTestEmail = new Button(emailPanel, SWT.PUSH);
		sendTestEmail.setText(__("Send Test E-mail"));
		sendTestEmail.addListener(SWT.Selection, e -> controller.sendTestEmailButtonSelected());

		// Two equal-width columns at the right end of the dialog, below the tabs.
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		buttons.setLayout(new GridLayout(2, true));
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText(__("Cancel"));
		cancel.addListener(SWT.Selection, e -> controller.cancelButtonPressed());
		Button apply = new Button(buttons, SWT.PUSH);
		apply.setText(__("Apply"));
		apply.addListener(SWT.Selection, e -> controller.applyButtonPressed());
		shell.setDefaultButton(apply);
		// Created after every widget exists; the listeners read this field only when an event
		// arrives.
		controller = new PreferencesController(this);
	}

	/**
	 * Each page is a two-column grid: the helper rows put a label in the first column and the
	 * control in the second.
	 */
	private static Composite tab(TabFolder tabs, String title)
	{
		Composite page = new Composite(tabs, SWT.NONE);
		page.setLayout(new GridLayout(2, false));
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(title);
		item.setControl(page);
		return page;
	}

	private static void span(Control control)
	{
		// A horizontal span of 2 makes the control take a whole row of a two-column page.
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	private static Combo combo(Composite parent, String label, String[] items, Runnable action)
	{
		new Label(parent, SWT.NONE).setText(label);
		// Read-only, so only the given items can be chosen; getSelectionIndex gives -1 while none
		// is selected.
		Combo combo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.setItems(items);
		combo.addListener(SWT.Selection, e -> action.run());
		return combo;
	}

	private static Text text(Composite parent, String label, Runnable action)
	{
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Modify also fires on a programmatic setText, which is why the setters below compare
		// before setting.
		text.addListener(SWT.Modify, e -> action.run());
		return text;
	}

	private static String[] names(Enum<?>[] values)
	{
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++)
			names[i] = values[i].name();
		return names;
	}

	private void syncVersions()
	{
		// syncVersionsToKeepValue can throw NumberFormatException for non-numeric text; it is
		// swallowed so the event ends quietly.
		try
		{
			controller.syncVersionsToKeepValue();
		}
		catch (NumberFormatException e)
		{
		}
	}

	private void stepVersions(int delta)
	{
		// Clamped at 1: with the count at 1, the down arrow gives max(1, 0) = 1. The field and
		// stepper change before the controller is told.
		setVersionsToKeepValue(Math.max(1, versionsToKeepStepper+delta));
		controller.versionsToKeepValueChanged();
	}

	private static void select(Combo combo, int index)
	{
		// Ignores -1 and indices past the last item, leaving the current selection as it is; for
		// example, index 5 on the two-item verbose level combo does nothing.
		if (index >= 0 && index < combo.getItemCount())
			combo.select(index);
	}

	/**
	 * Loads the working preferences into the widgets and runs the dialog modally.
	 */
	public void open()
	{
		// The widgets are filled first, so pack sizes the dialog for the loaded values and visible
		// rows.
		controller.show();
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
	}

	public Shell getShell()
	{
		return shell;
	}

	public void dismiss()
	{
		// Guarded so a second call, or one after the user closed the window, does nothing.
		if (!shell.isDisposed())
			shell.dispose();
	}

	public void setModel(PreferencesModel model)
	{
		controller.setModel(model);
	}

	public boolean getCleanOldLogsButtonSelected() { return cleanOldLogs.getSelection(); }
	public void setCleanOldLogsButtonSelected(boolean selected) { cleanOldLogs.setSelection(selected); }
	public boolean getCreateVerboseLogsButtonSelected() { return createVerboseLogs.getSelection(); }
	public void setCreateVerboseLogsButtonSelected(boolean selected) { createVerboseLogs.setSelection(selected); }
	public boolean getRemoveOldVersionsButtonSelected() { return removeOldVersions.getSelection(); }
	public void setRemoveOldVersionsButtonSelected(boolean selected) { removeOldVersions.setSelection(selected); }
	/**
	 * Returns -1 when nothing is selected.
	 */
	public int getTimeToKeepOldLogsIndex() { return timeToKeepOldLogs.getSelectionIndex(); }
	public void setTimeToKeepOldLogsIndex(int indexToRetainTime) { select(timeToKeepOldLogs, indexToRetainTime); }
	public void enableTimeToKeepOldLogsPopup(boolean enable) { timeToKeepOldLogs.setEnabled(enable); }
	public void setUseAMPMSelected(boolean selected) { useAMPM.setSelection(selected); }
	public void setUse24HrSelected(boolean selected) { use24Hr.setSelection(selected); }
	public void setBrowseAsAdministratorButtonSelected(boolean selected) { browseAsAdministrator.setSelection(selected); }
	public boolean getBrowseAsAdministratorButtonSelected() { return browseAsAdministrator.getSelection(); }
	public void setRetainAuthorizationButtonSelected(boolean selected) { retainAuthorization.setSelection(selected); }
	public boolean getRetainAuthorizationButtonSelected() { return retainAuthorization.getSelection(); }
	public void setShowSuccessfulStatusButtonSelected(boolean selected) { showSuccessfulStatus.setSelection(selected); }
	public boolean getShowSuccessfulStatusButtonSelected() { return showSuccessfulStatus.getSelection(); }
	public void setVerboseLogLevelIndex(int logLevel) { select(verboseLogLevel, logLevel); }
	public int getVerboseLogLevelIndex() { return verboseLogLevel.getSelectionIndex(); }
	public void enableVerboseLogLevelIndex(boolean enable) { verboseLogLevel.setEnabled(enable); }

	public void setVersionsToKeepValue(int versionsToKeepValue)
	{
		// Updates the number and the shown text together; setting the text calls no controller
		// method, since the field listens only for Enter and focus loss.
		versionsToKeepStepper = versionsToKeepValue;
		versionsToKeep.setText(Integer.toString(versionsToKeepValue));
	}

	/**
	 * Raw text, trimmed; unlike the value getters below, it reflects typing before any sync.
	 */
	public String getVersionsToKeepStringValue() { return versionsToKeep.getText().trim(); }
	public int getVersionsToKeepStepperValue() { return versionsToKeepStepper; }
	/**
	 * Same value as getVersionsToKeepStepperValue.
	 */
	public int getVersionsToKeepValue() { return versionsToKeepStepper; }
	public void setCheckForUpdatesButtonSelected(boolean selected) { checkForUpdates.setSelection(selected); }
	public boolean getCheckForUpdatesButtonSelected() { return checkForUpdates.getSelection(); }
	public int getWakeupTypeSelected() { return wakeupType.getSelectionIndex(); }
	public void setWakeupTypeSelected(int selected) { select(wakeupType, selected); }
	public boolean getEnableFullIncrementalButtonSelected() { return enableFullIncremental.getSelection(); }
	public void setEnableFullIncrementalButtonSelected(boolean selected) { enableFullIncremental.setSelection(selected); }

	public void showDisableFullIncrementalNotAllowed()
	{
		MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		box.setText(__("Full incremental backups"));
		box.setMessage(__("Full incremental backups can't be turned off while backup sets use them."));
		// Blocks until the user closes the message box.
		box.open();
	}

	public int getLaunchOnCompletionIndex() { return launchOnCompletion.getSelectionIndex(); }
	public void setLaunchOnCompletionIndex(int selectedIndex) { select(launchOnCompletion, selectedIndex); }
	public void setCreateTextLogFiles(boolean enabled) { createTextLogFiles.setSelection(enabled); }
	public boolean getCreateTextLogFiles() { return createTextLogFiles.getSelection(); }
	public void setOverlapScanningAndCopying(boolean overlap) { overlapScanningAndCopying.setSelection(overlap); }
	public boolean getOverlapScanningAndCopying() { return overlapScanningAndCopying.getSelection(); }
	public boolean getUseNotificationCenter() { return useNotificationCenter.getSelection(); }
	public void setUseNotificationCenter(boolean use) { useNotificationCenter.setSelection(use); }

	public void showUseNotificationCenterButton(boolean supportedByJVM)
	{
		// exclude drops the hidden box from the grid so it leaves no empty row; a shell that is
		// already laid out sees the change only on its next layout.
		useNotificationCenter.setVisible(supportedByJVM);
		((GridData)useNotificationCenter.getLayoutData()).exclude = !supportedByJVM;
	}

	public boolean getSendEmailNotifications() { return sendEmailNotifications.getSelection(); }
	public void setSendEmailNotifications(boolean send) { sendEmailNotifications.setSelection(send); }

	public String getSystemID() { return systemID.getText(); }

	public void setSystemID(String id)
	{
		// Skips setText when the text already matches, so no Modify event reaches the controller
		// for an unchanged value; null counts as empty.
		if (!systemID.getText().equals(id == null ? "" : id))
			systemID.setText(id == null ? "" : id);
	}

	/**
	 * Replaces all items, so the selection has to be set again afterward through setSendFromIndex.
	 */
	public void setSendFromList(String[] sendFromlist) { sendFrom.setItems(sendFromlist); }
	public void setSendFromIndex(int selectedIndex) { select(sendFrom, selectedIndex); }
	public int getSendFromIndex() { return sendFrom.getSelectionIndex(); }
	public String getSendTo() { return sendTo.getText(); }

	public void setSendTo(String emailAddr)
	{
		if (!sendTo.getText().equals(emailAddr == null ? "" : emailAddr))
			sendTo.setText(emailAddr == null ? "" : emailAddr);
	}

	public String getSendToSMS() { return sendToSMS.getText(); }

	public void setSendToSMS(String sms)
	{
		if (!sendToSMS.getText().equals(sms == null ? "" : sms))
			sendToSMS.setText(sms == null ? "" : sms);
	}

	/**
	 * A null carrier maps to -1, which select ignores, keeping the previous choice.
	 */
	public void setSMSCarrier(PreferencesModel.SMSCarrier carrier) { select(smsCarrier, carrier == null ? -1 : carrier.ordinal()); }

	public PreferencesModel.SMSCarrier getSMSCarrier()
	{
		int index = smsCarrier.getSelectionIndex();
		// None selected gives null; otherwise item i maps to values()[i].
		return index < 0 ? null : PreferencesModel.SMSCarrier.values()[index];
	}

	public void setInfoToSend(PreferencesModel.EmailInfoToSend info) { select(infoToSend, info == null ? -1 : info.getIndex()); }
	/**
	 * fromIndex receives -1 when nothing is selected.
	 */
	public PreferencesModel.EmailInfoToSend getSelectedInfoToSend() { return PreferencesModel.EmailInfoToSend.fromIndex(infoToSend.getSelectionIndex()); }
	/**
	 * Same as getSelectedInfoToSend; setEmailInfoToSend likewise calls setInfoToSend.
	 */
	public PreferencesModel.EmailInfoToSend getEmailInfoToSend() { return getSelectedInfoToSend(); }
	public void setEmailInfoToSend(PreferencesModel.EmailInfoToSend info) { setInfoToSend(info); }
	public void setSendEmailNotificationsWhenBackupStartSelected(boolean selected) { sendWhenBackupStarts.setSelection(selected); }
	public boolean getSendEmailNotificationsWhenBackupStartSelected() { return sendWhenBackupStarts.getSelection(); }

	public PreferencesModel.SendFinishedEmailCondition getFinishedEmailCondition()
	{
		int index = finishedCondition.getSelectionIndex();
		// With nothing selected, the condition falls back to kAlways.
		return index < 0 ? PreferencesModel.SendFinishedEmailCondition.kAlways : PreferencesModel.SendFinishedEmailCondition.values()[index];
	}

	public void setFinishedEmailCondition(PreferencesModel.SendFinishedEmailCondition condition) { select(finishedCondition, condition == null ? -1 : condition.ordinal()); }

	public PreferencesModel.MaxLogSizeToSend getMaxLogFileSizeToSend()
	{
		int index = maxLogSize.getSelectionIndex();
		// With nothing selected, the size falls back to k1KB.
		return index < 0 ? PreferencesModel.MaxLogSizeToSend.k1KB : PreferencesModel.MaxLogSizeToSend.values()[index];
	}

	public void setMaxLogSizeToSend(PreferencesModel.MaxLogSizeToSend size) { select(maxLogSize, size == null ? -1 : size.ordinal()); }
	public void enableSendTestEmailButton(boolean enable) { sendTestEmail.setEnabled(enable); }

	public void enableEmailNotificationsPanel(boolean enable)
	{
		// Enables or disables each direct child of the panel, labels included; the Send e-mail
		// notifications box sits outside the panel and stays usable.
		for (Control child:emailPanel.getChildren())
			child.setEnabled(enable);
	}
}
