package com.qualatia.util;

import java.io.Serializable;

/**
 * Filters the names listed from a FileLike directory.
 */
public interface FileLikeFilenameFilter extends Serializable
{
	public boolean accept(FileLike dir, String name);
}
