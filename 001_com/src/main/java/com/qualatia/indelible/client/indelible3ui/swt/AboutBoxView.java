/*
 * Builds and shows a modal About dialog in SWT for the AboutBoxController created here. The
 * controller pushes version and registration details through the setters, and it receives the
 * Close button press. The dialog is a two-column grid: a picture, five caption/value rows, a
 * trial-version line and a Close button. open sizes, centres and runs the dialog modally, and
 * close disposes it.
 */
package com.qualatia.indelible.client.indelible3ui.swt;

import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.indelible.client.indelible3ui.AboutBoxController;
import com.qualatia.indelible.client.indelible3ui.AboutBoxModel;
import com.qualatia.indelible.client.indelible3ui.AboutBoxViewIF;
import com.qualatia.indelible.client.macos.macosx.Internationalization;

import java.io.InputStream;
import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutBoxView implements AboutBoxViewIF
{
	private AboutBoxController controller;
	private Shell shell;
	private Label version, licenseType, userName, companyName, regCode, demoLicense;

	public AboutBoxView(Shell parent)
	{
		// Application-modal, so the rest of the application's windows take no input while it is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(MessageFormat.format(Internationalization.__("About {0}"), VendorProperties.getAppNameString()));
		// Two columns, so each row() call adds a caption in the first column and a value label in
		// the second; the picture, trial line and button span both.
		shell.setLayout(new GridLayout(2, false));
		// The controller is created before the widgets whose listeners call it, such as the Close
		// button.
		controller = new AboutBoxController(this);
		Label picture = new Label(shell, SWT.NONE);
		picture.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 2, 1));
		Image aboutImage = loadImage(shell, VendorProperties.getAboutBoxResourceName());
		if (aboutImage != null)
		{
			picture.setImage(aboutImage);
			// SWT images hold native resources, so the image is disposed together with the dialog.
			shell.addListener(SWT.Dispose, e -> aboutImage.dispose());
		}
		version = row(Internationalization.__("Version:"));
		licenseType = row(Internationalization.__("License:"));
		userName = row(Internationalization.__("Name:"));
		companyName = row(Internationalization.__("Organization:"));
		regCode = row(Internationalization.__("Registration code:"));
		demoLicense = new Label(shell, SWT.NONE);
		demoLicense.setText(Internationalization.__("Trial version"));
		demoLicense.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Button closeButton = new Button(shell, SWT.PUSH);
		closeButton.setText(Internationalization.__("Close"));
		closeButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		closeButton.addListener(SWT.Selection, e -> controller.closeButtonPressed());
		shell.setDefaultButton(closeButton);
	}

	/**
	 * A resource image, or null when the resource is missing (a blank placeholder is shown then).
	 */
	static Image loadImage(Shell shell, String resourceName)
	{
		if (resourceName == null)
			return null;
		// The name is made absolute so it resolves from the classpath root; for example
		// "about.png" becomes "/about.png".
		try (InputStream imageStream = AboutBoxView.class.getResourceAsStream(resourceName.startsWith("/") ? resourceName : "/"+resourceName))
		{
			if (imageStream != null)
				return new Image(shell.getDisplay(), imageStream);
		}
		catch (Exception e)
		{
			// Unreadable image: no picture
		}
		return null;
	}

	private Label row(String title)
	{
		// The caption label is not kept; only the value label is returned for later updates.
		new Label(shell, SWT.NONE).setText(title);
		Label value = new Label(shell, SWT.NONE);
		value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return value;
	}

	private void setText(Label label, String text)
	{
		// Null values show as an empty label.
		label.setText(text == null ? "" : text);
	}

	public void open()
	{
		// pack sizes the dialog to its contents before it is centred, so centring uses the final
		// size.
		shell.pack();
		SWTMVCFactory.centerOnParent(shell);
		SWTMVCFactory.getMVCFactory().runModal(shell);
	}

	public void setCompanyName(String registeredCompanyString)
	{
		setText(companyName, registeredCompanyString);
	}

	public void setUserName(String name)
	{
		setText(userName, name);
	}

	public void setRegistrationCode(String code)
	{
		setText(regCode, code);
	}

	public void showDemoLicense(boolean showDemoLicense)
	{
		// Only visibility changes; the line's grid cell keeps its space when hidden.
		demoLicense.setVisible(showDemoLicense);
	}

	public void setModel(AboutBoxModel aboutBoxModel)
	{
		controller.setModel(aboutBoxModel);
	}

	public void setVersionDisplay(String versionString)
	{
		setText(version, versionString);
	}

	public void setLicenseType(String type)
	{
		setText(licenseType, type);
	}

	public void close()
	{
		// Disposing the shell also runs the listener that disposes the about image.
		shell.dispose();
	}
}
