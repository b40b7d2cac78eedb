/*
 * Accepts any file whose name begins with the UI log name from VendorProperties, so longer names
 * that share that prefix also match.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.indelible.client.VendorProperties;

import java.io.File;
import java.io.FileFilter;

class UserInterfaceLogFilter implements FileFilter 
{

	public UserInterfaceLogFilter() {
	}

	public boolean accept(File pathname) {
		if(pathname.getName().startsWith(VendorProperties.getUILogFileName())) {
		return true;}
		else {
		return false;}
	}

}
