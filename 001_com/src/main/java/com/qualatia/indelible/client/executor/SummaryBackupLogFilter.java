/*
 * File filter that accepts only names ending in ".summarylog"; the match is case-sensitive.
 */
package com.qualatia.indelible.client.executor;

import java.io.File;
import java.io.FileFilter;

class SummaryBackupLogFilter implements FileFilter
{

	public SummaryBackupLogFilter()
	{
	}

	public boolean accept(File pathname) 
	{
		if (pathname.getName().endsWith(".summarylog"))
			return true;
		return false;
	}

}
