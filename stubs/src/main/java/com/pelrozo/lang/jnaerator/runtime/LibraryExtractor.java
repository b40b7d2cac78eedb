// Stand-in for the JNAerator runtime's library extractor (served under another package): the
// libraries are installed on the host, so the name is handed to JNA's own search unchanged.
package com.pelrozo.lang.jnaerator.runtime;

public class LibraryExtractor
{
	public static String getLibraryPath(String libraryName, boolean extractAllLibraries, Class<?> cl)
	{
		return libraryName;
	}
}
