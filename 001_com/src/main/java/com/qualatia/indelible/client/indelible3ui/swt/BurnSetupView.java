/*
 * Runs a modal dialog for choosing a disc burner, a speed, verification and eject-or-mount
 * behaviour, driven by a BurnSetupController. Widget events go straight to the controller.
 * Controller calls that change widgets go through ui(), which runs them at once on the UI thread
 * or posts them there, and drops them once the shell is gone. open runs the shell through
 * runModal, disconnects the controller and returns result, which stays kCancelPressed unless
 * dismiss stores another value. The static ask helper builds a separate small modal question
 * dialog.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import static com.qualatia.indelible.client.macos.macosx.Internationalization.__;

import com.qualatia.indelible.client.indelible3ui.BurnSetupController;
import com.qualatia.indelible.client.indelible3ui.BurnSetupModel;
import com.qualatia.indelible.client.indelible3ui.BurnSetupViewIF;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses the burner, speed and options for a CD/DVD backup. The model's device events arrive on
 * other threads, so the setters post themselves to the UI thread.
 */
public class BurnSetupView implements BurnSetupViewIF
{
	private BurnSetupController controller;
	private Shell shell;
	private Label backupNameLabel, volumeNameLabel, statusLabel, noDevicesLabel;
	private Combo deviceCombo, speedCombo;
	private Button ejectButton, burnButton, verifyButton, ejectAfterButton, mountAfterButton, advancedButton;
	private Composite advanced;
	/**
	 * Also acts as the close guard: while it is still kCancelPressed, closing the window is
	 * refused and turned into a cancel request.
	 */
	private BurnSetupViewResult result = BurnSetupViewResult.kCancelPressed;

	public BurnSetupView(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(__("Burn Disc"));
		shell.setLayout(new GridLayout(2, false));
		backupNameLabel = spanLabel(shell);
		volumeNameLabel = spanLabel(shell);
		new Label(shell, SWT.NONE).setText(__("Burner:"));
		deviceCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
		deviceCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deviceCombo.addListener(SWT.Selection, e -> controller.driveSelected());
		noDevicesLabel = spanLabel(shell);
		noDevicesLabel.setText(__("No CD/DVD burners are available."));
		statusLabel = spanLabel(shell);
		advancedButton = new Button(shell, SWT.PUSH);
		advancedButton.setText(__("Options"));
		advancedButton.addListener(SWT.Selection, e -> controller.showAdvancedOptionsPressed());
		advanced = new Composite(shell, SWT.NONE);
		advanced.setLayout(new GridLayout(2, false));
		advanced.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(advanced, SWT.NONE).setText(__("Speed:"));
		speedCombo = new Combo(advanced, SWT.DROP_DOWN | SWT.READ_ONLY);
		speedCombo.addListener(SWT.Selection, e -> controller.speedSelected());
		verifyButton = new Button(advanced, SWT.CHECK);
		verifyButton.setText(__("Verify after burning"));
		verifyButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		verifyButton.addListener(SWT.Selection, e -> controller.verifyPressed());
		ejectAfterButton = new Button(advanced, SWT.RADIO);
		ejectAfterButton.setText(__("Eject after burning"));
		// SWT also sends Selection to the radio that is being turned off, so only the newly
		// selected one reports to the controller.
		ejectAfterButton.addListener(SWT.Selection, e -> { if (ejectAfterButton.getSelection()) controller.ejectAfterBurnSelected(); });
		mountAfterButton = new Button(advanced, SWT.RADIO);
		mountAfterButton.setText(__("Mount after burning"));
		mountAfterButton.addListener(SWT.Selection, e -> { if (mountAfterButton.getSelection()) controller.mountAfterBurnSelected(); });
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		buttons.setLayout(new GridLayout(3, true));
		ejectButton = new Button(buttons, SWT.PUSH);
		ejectButton.setText(__("Eject"));
		ejectButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ejectButton.addListener(SWT.Selection, e -> controller.ejectPressed());
		Button cancelButton = new Button(buttons, SWT.PUSH);
		cancelButton.setText(__("Cancel"));
		cancelButton.addListener(SWT.Selection, e -> controller.cancelPressed());
		burnButton = new Button(buttons, SWT.PUSH);
		burnButton.setText(__("Burn"));
		burnButton.addListener(SWT.Selection, e -> controller.burnPressed());
		// Pressing Return in the dialog triggers Burn.
		shell.setDefaultButton(burnButton);
		// Close comes from the window's close box, not from dispose, so dismiss can end the dialog
		// without passing through here.
		shell.addListener(SWT.Close, e -> {
			if (result == BurnSetupViewResult.kCancelPressed)
			{
				e.doit = false;
				controller.cancelPressed();
			}
		});
		// Created last, after every widget the controller may touch.
		controller = new BurnSetupController(this);
	}

	private static Label spanLabel(Composite parent)
	{
		Label label = new Label(parent, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		// A fixed width gives the wrapping label a line length; without it, pack would size the
		// label to its whole text on one line.
		data.widthHint = 380;
		label.setLayoutData(data);
		return label;
	}

	private void ui(Runnable runnable)
	{
		// Checked first because getDisplay on a disposed shell throws.
		if (shell.isDisposed())
			return;
		if (shell.getDisplay().getThread() == Thread.currentThread())
			runnable.run();
		else
			shell.getDisplay().asyncExec(() -> {
				// Checked again, since the shell may be disposed between posting and running.
				if (!shell.isDisposed())
					runnable.run();
			});
	}

	private void show(Control control, boolean show)
	{
		control.setVisible(show);
		((GridData)control.getLayoutData()).exclude = !show;
		// Repacked so the dialog shrinks or grows around the change.
		shell.pack();
	}

	public BurnSetupViewResult open()
	{
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		// Runs after the modal loop returns, whatever ended it.
		controller.disconnect();
		return result;
	}

	public void setBurnDevices(String[] burnDeviceNames) { ui(() -> deviceCombo.setItems(burnDeviceNames)); }

	/**
	 * Getters are not posted through ui(), so they must be called on the UI thread; SWT throws on
	 * any other thread.
	 */
	public int getSelectedBurnDeviceNum()
	{
		return deviceCombo.getSelectionIndex();
	}

	/**
	 * indexOf gives -1 for an unknown name, which select ignores, so the old choice stays.
	 */
	public void setSelectedBurnDevice(String burnDeviceName) { ui(() -> deviceCombo.select(deviceCombo.indexOf(burnDeviceName))); }
	public void enableBurnButton(boolean enable) { ui(() -> burnButton.setEnabled(enable)); }
	public void enableEjectButton(boolean enable) { ui(() -> ejectButton.setEnabled(enable)); }
	public void setEjectButtonText(String ejectButtonText) { ui(() -> ejectButton.setText(ejectButtonText)); }
	public void enableMountOnDesktopButton(boolean enable) { ui(() -> mountAfterButton.setEnabled(enable)); }
	/**
	 * Null becomes an empty string, since SWT rejects null label text.
	 */
	public void setStatusText(String statusText) { ui(() -> statusLabel.setText(statusText == null ? "" : statusText)); }

	public void setModel(BurnSetupModel model)
	{
		controller.setModel(model);
	}

	public void dismiss(BurnSetupViewResult dismissResult)
	{
		ui(() -> {
			// Set before dispose so that open, once the modal loop returns, sees the new result.
			result = dismissResult;
			shell.dispose();
		});
	}

	public void setVerifyAfterBurn(boolean verifyAfterBurn) { ui(() -> verifyButton.setSelection(verifyAfterBurn)); }

	public void setEjectAfterBurn(boolean ejectAfterBurn)
	{
		ui(() -> {
			ejectAfterButton.setSelection(ejectAfterBurn);
			// Both radios are set because setting one from code does not clear its sibling.
			mountAfterButton.setSelection(!ejectAfterBurn);
		});
	}

	public boolean getVerifyButtonSelected()
	{
		return verifyButton.getSelection();
	}

	/**
	 * A null array is shown as an empty list.
	 */
	public void setSpeedMultiples(String[] speedMultiples) { ui(() -> speedCombo.setItems(speedMultiples == null ? new String[0] : speedMultiples)); }

	public void setSelectedSpeedMultipleIndex(int index)
	{
		ui(() -> {
			// Out-of-range indices, including -1, are ignored.
			if (index >= 0 && index < speedCombo.getItemCount())
				speedCombo.select(index);
		});
	}

	public int getSelectedSpeedMultipleIndex()
	{
		return speedCombo.getSelectionIndex();
	}

	public void enableSpeedSelector(boolean enable) { ui(() -> speedCombo.setEnabled(enable)); }
	public void showAdvancedOptions(boolean showAdvancedOptions) { ui(() -> show(advanced, showAdvancedOptions)); }
	public void setExecutingBackupNameText(String text) { ui(() -> backupNameLabel.setText(text == null ? "" : text)); }
	public void setNewVolumeNameText(String text) { ui(() -> volumeNameLabel.setText(text == null ? "" : text)); }
	public void showNoBurnDevicesAvailable(boolean showNoBurnDevices) { ui(() -> show(noDevicesLabel, showNoBurnDevices)); }

	/**
	 * A modal question with one button per answer; returns the index of the button pressed, or -1
	 * when the window is closed.
	 */
	public static int ask(Shell parent, int icon, String title, String message, String... answers)
	{
		Shell dialog = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(title);
		dialog.setLayout(new GridLayout(2, false));
		new Label(dialog, SWT.NONE).setImage(dialog.getDisplay().getSystemImage(icon));
		Label messageLabel = new Label(dialog, SWT.WRAP);
		GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		messageData.widthHint = 400;
		messageLabel.setLayoutData(messageData);
		messageLabel.setText(message);
		Composite buttons = new Composite(dialog, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		buttons.setLayout(new GridLayout(answers.length, false));
		// A one-element array lets the button listeners write the answer; it stays -1 if the
		// dialog is closed without pressing a button.
		final int[] answer = {-1};
		for (int i = 0; i < answers.length; i++)
		{
			final int answerNum = i;
			Button button = new Button(buttons, SWT.PUSH);
			button.setText(answers[i]);
			button.addListener(SWT.Selection, e -> {
				answer[0] = answerNum;
				dialog.dispose();
			});
			// The last answer becomes the default button. Example: answers Cancel and Burn give
			// Cancel 0 and Burn 1, with Burn triggered by Return.
			if (i == answers.length-1)
				dialog.setDefaultButton(button);
		}
		dialog.pack();
		SWTMVCFactory.centerOnParent(dialog);
		SWTMVCFactory.getMVCFactory().runModal(dialog);
		return answer[0];
	}
}
