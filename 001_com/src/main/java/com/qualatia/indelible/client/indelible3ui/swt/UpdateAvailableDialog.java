/*
 * Shows a modal, resizable window announcing a new version, with a clickable link to the update's
 * info page, a read-only box holding that page's text, and three buttons. Each button only reports
 * to an UpdateAvailableController, which was given this dialog. open hands control to the
 * controller, sizes and centres the window, and blocks in runModal. dismiss records the chosen
 * UpdateAvailableReturn and disposes the shell, after which open returns that value.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.UpdateAvailableController;
import com.qualatia.indelible.client.indelible3ui.UpdateAvailableDialogIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UpdateAvailableDialog implements UpdateAvailableDialogIF
{
	private UpdateAvailableController controller;
	private Shell shell;
	private Link infoLink;
	private Text infoText;
	private URL updateInfoURL;
	/**
	 * Stays kRemindMeLater unless dismiss is called with another value, so this is what open
	 * reports when nothing else was chosen.
	 */
	private UpdateAvailableReturn result = UpdateAvailableReturn.kRemindMeLater;

	public UpdateAvailableDialog(Shell parent)
	{
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(Internationalization.__("Update available"));
		shell.setLayout(new GridLayout(1, false));
		// The controller receives this dialog, and the button handlers below reach it through this
		// field when they are clicked.
		controller = new UpdateAvailableController(this);
		new Label(shell, SWT.NONE).setText(MessageFormat.format(Internationalization.__("A new version of {0} is available."), VendorProperties.getAppTitle()));
		infoLink = new Link(shell, SWT.NONE);
		infoLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		infoLink.addListener(SWT.Selection, e -> {
			// The link only shows text; the stored URL is what opens, and a click does nothing
			// before a URL is set.
			if (updateInfoURL != null)
				SWTMVCFactory.openURL(updateInfoURL.toString());
		});
		infoText = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
		textData.widthHint = 420;
		textData.heightHint = 160;
		infoText.setLayoutData(textData);
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		buttons.setLayout(new GridLayout(3, false));
		Button skipButton = new Button(buttons, SWT.PUSH);
		skipButton.setText(Internationalization.__("Skip This Update"));
		skipButton.addListener(SWT.Selection, e -> controller.skipThisUpdatePressed());
		Button laterButton = new Button(buttons, SWT.PUSH);
		laterButton.setText(Internationalization.__("Remind Me Later"));
		laterButton.addListener(SWT.Selection, e -> controller.remindMeLaterPressed());
		Button goButton = new Button(buttons, SWT.PUSH);
		goButton.setText(Internationalization.__("Get Update"));
		goButton.addListener(SWT.Selection, e -> controller.goToUpdatePressed());
		// Pressing Enter in the dialog triggers Get Update.
		shell.setDefaultButton(goButton);
	}

	public void setUpdateInfoURL(URL url)
	{
		updateInfoURL = url;
		// Wrapping the whole URL in one anchor makes all of it the clickable part; a null URL
		// clears the link.
		infoLink.setText(url == null ? "" : "<a>"+url+"</a>");
		// Lays the shell out again because the link's text, and so its width, has changed.
		shell.layout(true);
	}

	/**
	 * The text is the update's info page; the box shows it without its markup.
	 */
	public void setUpdateInfoText(String text)
	{
		// Each tag becomes a space so the words on either side stay apart: "<p>New</p><b>fix</b>"
		// gives " New  fix ", which is trimmed to "New  fix".
		infoText.setText(text == null ? "" : text.replaceAll("<[^>]*>", " ").trim());
	}

	public UpdateAvailableReturn open()
	{
		// Runs before pack, so anything the controller puts into the link or the text box is
		// counted in the packed size.
		controller.open();
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
		return result;
	}

	public void dismiss(UpdateAvailableReturn returnValue)
	{
		result = returnValue;
		// The check lets dismiss run on a shell already disposed, such as on a second call, and
		// still update the result.
		if (!shell.isDisposed())
			shell.dispose();
	}
}
