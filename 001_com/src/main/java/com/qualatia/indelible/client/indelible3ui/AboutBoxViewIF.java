/*
 * Display operations the about-box controller drives: text setters for license, user, company and
 * version, a demo-license toggle, and close.
 */
package com.qualatia.indelible.client.indelible3ui;

public interface AboutBoxViewIF 
{
	public void setCompanyName(String registeredCompanyString);

	public void setUserName(String userName);

	public void setRegistrationCode(String regCode);

	public void showDemoLicense(boolean showDemoLicense);

	public void setModel(AboutBoxModel aboutBoxModel);

	public void setVersionDisplay(String versionString);

	public void setLicenseType(String licenseType);
	
	public void close();
}
