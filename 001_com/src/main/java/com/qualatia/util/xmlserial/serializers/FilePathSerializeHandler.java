package com.qualatia.util.xmlserial.serializers;

import com.qualatia.util.FilePath;

/**
 * Writes a path in the string form FilePath.getFilePath(String) reads, encoded where needed.
 */
public class FilePathSerializeHandler extends TextSerializeHandler<FilePath>
{
	public FilePathSerializeHandler()
	{
		super(true);
	}

	@Override
	protected String toText(FilePath value)
	{
		return value.toString();
	}
}
