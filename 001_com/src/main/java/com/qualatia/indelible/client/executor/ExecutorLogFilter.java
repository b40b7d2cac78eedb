/*
 * FileFilter that accepts only names beginning with "executor.log", so names like executor.log.1
 * match too.
 */
package com.qualatia.indelible.client.executor;

import java.io.File;
import java.io.FileFilter;

class ExecutorLogFilter implements FileFilter
{

	public ExecutorLogFilter()
	{
		super();
	}

	@Override
	public boolean accept(File pathname)
	{
		if (pathname.getName().startsWith("executor.log"))
			return true;
		else
			return false;
	}

}
