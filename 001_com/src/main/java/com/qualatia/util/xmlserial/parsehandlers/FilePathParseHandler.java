/*
 * Reads the element's text, untrimmed and decoded if encoded, as a FilePath.
 */
package com.qualatia.util.xmlserial.parsehandlers;

import com.qualatia.util.FilePath;

public class FilePathParseHandler extends TextParseHandler<FilePath>
{
	@Override
	protected FilePath convert(String elementText)
	{
		return FilePath.getFilePath(elementText);
	}
}
