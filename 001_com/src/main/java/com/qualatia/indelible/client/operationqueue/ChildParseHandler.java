/*
 * Parses one child element into a Child. Its name and ID sub-fields go to two field handlers, and
 * the values are paired once the element is read.
 */
package com.qualatia.indelible.client.operationqueue;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.EncodedStringParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;

/**
 * Reads one child element of a directory, as written by BackupItemDirectorySerializeHandler.
 */
class ChildParseHandler extends XMLToObjectHandler<Child>
{
	private EncodedStringParseHandler nameHandler = new EncodedStringParseHandler();
	private LongParseHandler idHandler = new LongParseHandler();

	ChildParseHandler()
	{
		XMLFieldParseInfo[] mappings =
			{
				new XMLFieldParseInfo(BackupItemDirectorySerializeHandler.kChildNameFieldName, nameHandler, false),
				new XMLFieldParseInfo(BackupItemDirectorySerializeHandler.kChildIDFieldName, idHandler, false)
			};
		setMappings(mappings);
	}

	@Override
	public Child getObject()
	{
		// Called after the element is parsed. It combines the decoded name with the parsed ID.
		return new Child(nameHandler.getValue(), idHandler.getObject());
	}
}
