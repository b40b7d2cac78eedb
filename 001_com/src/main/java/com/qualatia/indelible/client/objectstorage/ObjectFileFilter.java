/*
 * Accepts only files whose names end in ".obj", the suffix the object storage gives each stored
 * object's file.
 */
package com.qualatia.indelible.client.objectstorage;

import java.io.File;
import java.io.FileFilter;

public class ObjectFileFilter implements FileFilter
{
	public boolean accept(File pathname)
	{
		if (pathname.getName().endsWith(".obj"))
			return true;
		return false;
	}
}
