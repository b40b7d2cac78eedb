/*
 * Accepts files whose name ends with ".execlog"; the suffix match is case-sensitive.
 */
package com.qualatia.indelible.client.executor;

import java.io.File;
import java.io.FileFilter;

class VerboseBackupLogFilter implements FileFilter 
{

	public VerboseBackupLogFilter() {
	}

	public boolean accept(File pathname) {
		if(pathname.getName().endsWith(".execlog")) {
		return true;}
		else {
		return false;}
	}

}
