/*
 * Rebuilds a FileBackupInfo from its XML fields. Each field is collected by its own handler, and
 * the result is then built through FileBackupInfoMsgPack.createInfo, the same path the MessagePack
 * form takes.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.xmlserial.XMLFieldParseInfo;
import com.qualatia.util.xmlserial.XMLToObjectHandler;
import com.qualatia.util.xmlserial.parsehandlers.IntegerParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.LongParseHandler;
import com.qualatia.util.xmlserial.parsehandlers.StringParseHandler;

/**
 * Reads a FileBackupInfo written by FileBackupInfoSerializeHandler.
 */
public class FileBackupInfoParseHandler extends XMLToObjectHandler<FileBackupInfo>
{
	private IntegerParseHandler operationParseHandler = new IntegerParseHandler();
	private LongParseHandler descendantErrorsParseHandler = new LongParseHandler();
	private LongParseHandler descendantWarningsParseHandler = new LongParseHandler();
	private StringParseHandler rangesParseHandler = new StringParseHandler();

	public FileBackupInfoParseHandler()
	{
		setMappings(new XMLFieldParseInfo[] {
				new XMLFieldParseInfo(FileBackupInfoSerializeHandler.kOperationFieldName, operationParseHandler, false),
				new XMLFieldParseInfo(FileBackupInfoSerializeHandler.kDescendantErrorsFieldName, descendantErrorsParseHandler, false),
				new XMLFieldParseInfo(FileBackupInfoSerializeHandler.kDescendantWarningsFieldName, descendantWarningsParseHandler, false),
				new XMLFieldParseInfo(FileBackupInfoSerializeHandler.kRangesFieldName, rangesParseHandler, false)
		});
	}

	@Override
	public FileBackupInfo getObject()
	{
		// When nothing was parsed, the result is null rather than an empty info.
		if (!wasParsed())
			return null;
		String rangesText = rangesParseHandler.getValue();
		long [] ranges = new long[0];
		// Missing or blank text means no ranges. Otherwise the whitespace-split numbers form the
		// flattened array: "3 1 10 20" is one range, 10 to 20, at level 0, phase 3. A non-numeric
		// token throws NumberFormatException.
		if (rangesText != null && rangesText.trim().length() > 0)
		{
			String [] numbers = rangesText.trim().split("\\s+");
			ranges = new long[numbers.length];
			for (int curNum = 0; curNum < numbers.length; curNum++)
				ranges[curNum] = Long.parseLong(numbers[curNum]);
		}
		// An absent operation field becomes -1, which means no operation.
		Integer operation = operationParseHandler.getObject();
		return FileBackupInfoMsgPack.createInfo(operation != null ? operation : -1, descendantErrorsParseHandler.getValue(),
				descendantWarningsParseHandler.getValue(), ranges);
	}
}
