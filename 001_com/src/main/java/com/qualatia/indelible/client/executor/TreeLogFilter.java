/*
 * Accepts files whose name ends with ".indlog", matched case-sensitively by String.endsWith.
 */
package com.qualatia.indelible.client.executor;

import java.io.File;
import java.io.FileFilter;

class TreeLogFilter implements FileFilter {

	public TreeLogFilter() {
	}

	public boolean accept(File pathname) {
		if(pathname.getName().endsWith(".indlog")) {
		return true;}
		else {
		return false;}
	}

}
