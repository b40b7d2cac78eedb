/*
 * Fills an about box from registration data. setModel stores the model and calls init right away,
 * and init reads the registration details and pushes them to the view: company, user, code and
 * license text when registered, or a demo state otherwise. getCopiesLicensed turns a registration
 * code into a copy count, and getLicenseType turns that count into display text. The view is fixed
 * in the constructor, so it exists before init writes to it.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.indelible.client.VendorProperties;
import com.qualatia.util.activation.DataBackupMultiPackRegistrationCode;
import com.qualatia.util.activation.MultiPackRegistrationCode;
import com.qualatia.util.activation.RegistrationCode;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class AboutBoxController 
{
	private AboutBoxViewIF view;
	private AboutBoxModel model;
	Logger logger = Logger.getLogger(AboutBoxController.class);
	
	public AboutBoxController(AboutBoxViewIF inView)
	{
		view = inView;
	}
	
	public void setModel(AboutBoxModel newModel)
	{
		model = newModel;
		init();
	}

	public void init()
	{		
		// A null model is handled as unregistered, so the view gets the demo license, an empty
		// code and single-user text.
		if (model != null && model.isRegistered())
		{
			String registeredCompanyString = model.getRegisteredCompanyName();
			String registeredUserName = model.getRegisteredUserName();
			String regCode = model.getRegCode();
			view.setCompanyName(registeredCompanyString);
			view.setUserName(registeredUserName);
			view.showDemoLicense(false);
			view.setRegistrationCode(regCode);
			int numCopiesLicensed = getCopiesLicensed(regCode);
			view.setLicenseType(getLicenseType(numCopiesLicensed));
		}
		else
		{
			view.showDemoLicense(true);
			view.setRegistrationCode("");
			view.setLicenseType(getLicenseType(1));
		}
		view.setVersionDisplay(VendorProperties.getAppNameString());	
	}

	/**
	 * A negative count means a site license and 1 means single user. Any other value, zero
	 * included, is formatted: 5 gives "5 Machines Licensed".
	 */
	public String getLicenseType(int numCopiesLicensed)
	{
		String licenseString;
		if (numCopiesLicensed < 0)
			licenseString = Internationalization.__("Site licensed");
		else if (numCopiesLicensed == 1)
			licenseString = Internationalization.__("Single User License");
		else
			licenseString = MessageFormat.format(Internationalization.__("{0} Machines Licensed"), numCopiesLicensed);
		return licenseString;
	}

	/**
	 * Tries each code from VendorProperties.getCheckRegCodes in order. The first one valid at the
	 * current time decides the count: -1 for a multi-pack site license, its copy count for another
	 * multi-pack, 1 for any other code type. If none is valid, the raw code is retried as a
	 * DataBackupMultiPackRegistrationCode. A null code, no valid code and a
	 * GeneralSecurityException all give 1.
	 */
	public int getCopiesLicensed(String regCode)
	{
		if (regCode == null)
			return 1;
		
		try
		{
			RegistrationCode registrationCodes[] = VendorProperties.getCheckRegCodes(regCode);
			for (int curRegCodeNum = 0; curRegCodeNum < registrationCodes.length; curRegCodeNum++)
			{
				RegistrationCode curCode = registrationCodes[curRegCodeNum];
				if (curCode.isValid(new Date()))
				{
					if (curCode instanceof MultiPackRegistrationCode)
					{
						if (((MultiPackRegistrationCode)curCode).isSiteLicense())
							return -1;
						return curCode.copiesLicensed();
					}
					return 1;
				}
			}
			DataBackupMultiPackRegistrationCode multiCode = new DataBackupMultiPackRegistrationCode(regCode);
			if (multiCode.isValid(new Date()))
			{
				if (multiCode.isSiteLicense())
					return -1;
				return multiCode.copiesLicensed();
			}
			return 1;
		} catch (GeneralSecurityException e)
		{
			logger.error(new ErrorLogMessage("CheckCode for {0} failed", new Serializable[]{regCode}), e);
			return 1;
		}
	}

	public void closeButtonPressed() 
	{
		view.close();
	}
}
