/*
 * Supplies the texts of three licenses (the vendor's main license, Apache and Eclipse) as a
 * ListResourceBundle whose content is built lazily on the first getContents call. loadLicenses
 * builds three resource paths that embed a locale suffix chosen by the subclass, reads each
 * through loadFile, and pairs each text with its key constant. loadFile reads a resource as UTF-8
 * and joins its lines with the platform line separator. When a resource is missing or cannot be
 * read, it returns a short localized HTML page naming that resource instead of the license.
 */
package com.qualatia.indelible.client.indelible3ui;

import com.qualatia.indelible.client.macos.macosx.Internationalization;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ListResourceBundle;

import org.apache.log4j.Logger;

public abstract class LicenseBundle extends ListResourceBundle {

	/**
	 * Stays null until the first getContents call, then holds three key/text rows that are reused
	 * on every later call.
	 */
	private Object[][] licenses = null;

	public final static String kMainLicense = "main";
	public final static String kApacheLicense = "apache";
	public final static String kEclipseLicense = "eclipse";

	@Override
	protected Object[][] getContents() {
		if (licenses == null)
			loadLicenses();

		return licenses;
	}
	
	protected void loadLicenses()
	{
		// For the en_US subclass this yields
		// "com/qualatia/indelible/client/vendor/license.en_US.html"; the other two paths follow
		// the same pattern under the resources package.
		String vendorLicenseResourceName = "com/qualatia/indelible/client/vendor/license."+getLocaleExtension()+".html";
		String vendorLicense = loadFile(vendorLicenseResourceName);

		String apacheLicenseResourceName = "com/qualatia/indelible/client/indelible3ui/resources/apache."+getLocaleExtension()+".html";
		String apacheLicense = loadFile(apacheLicenseResourceName);
		
		String eclipseLicenseResourceName = "com/qualatia/indelible/client/indelible3ui/resources/eclipse."+getLocaleExtension()+".html";
		String eclipseLicense = loadFile(eclipseLicenseResourceName);
		
		licenses = new Object[][]{
				{kMainLicense, vendorLicense},
				{kApacheLicense, apacheLicense},
				{kEclipseLicense, eclipseLicense}
		};
	
	}

	protected abstract String getLocaleExtension();

	protected String loadFile(String resourceName) {
		// The resource is looked up through the system class loader, so it must be visible there;
		// a null stream skips straight to the fallback page.
		InputStream licenseStream = ClassLoader.getSystemClassLoader().getResourceAsStream(resourceName);
		if (licenseStream != null)
		{
			
			InputStreamReader licenseReader;
			try {
				licenseReader = new InputStreamReader(licenseStream, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e1);
				// Every Java platform must support UTF-8, so failing to get it is treated as an
				// impossible state rather than a missing license.
				throw new IllegalStateException("Couldn't get UTF-8 charset");
			}
			BufferedReader reader = new BufferedReader(licenseReader);
			String line = null;
			StringBuilder stringBuilder = new StringBuilder();
			// Each line, the last one included, is followed by the platform separator, so the
			// file's own line endings are replaced.
			String ls = System.getProperty("line.separator");
			try
			{
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line);
					stringBuilder.append(ls);
				}
				return stringBuilder.toString();
			} catch (IOException e) {
				Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			}
			finally
			{
				try {
					if (reader != null)
						reader.close();
				} catch (IOException e) {
					Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
				}
			}
		}
		// Only the HTML wrapper goes through Internationalization; the resource path is inserted
		// as is.
		return Internationalization.__("<html><body><p>Could not load file ")+resourceName+Internationalization.__("</p></body></html>");
	}
}
