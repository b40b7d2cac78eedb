/*
 * Picks the "en_US" suffix, so the license bundle loads the US English license files.
 */
package com.qualatia.indelible.client.indelible3ui;

public class LicenseBundle_en_US extends LicenseBundle {

	@Override
	protected
	String getLocaleExtension() {
		return "en_US";
	}

}
