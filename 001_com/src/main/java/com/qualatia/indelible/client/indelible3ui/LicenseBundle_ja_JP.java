/*
 * Picks the "ja_JP" suffix, so the license bundle loads the Japanese license files.
 */
package com.qualatia.indelible.client.indelible3ui;

public class LicenseBundle_ja_JP extends LicenseBundle {
	@Override
	protected
	String getLocaleExtension() {
		return "ja_JP";
	}
}
