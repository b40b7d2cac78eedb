/*
 * Writes a FileBackupInfo as an element named after the field. It holds the operation number, the
 * descendant error and warning counts, and the flattened range list as text. The field names are
 * public so that FileBackupInfoParseHandler maps the same names back.
 */
package com.qualatia.indelible.client.logging;

import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.FieldEntry;
import com.qualatia.util.xmlserial.ObjectToXMLSerializer;
import com.qualatia.util.xmlserial.XMLObjectSerializeInfo;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;
import com.qualatia.util.xmlserial.serializers.StringSerializeHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a FileBackupInfo; the range lists go in one field as the space separated numbers of
 * FileBackupInfoMsgPack's flattened form.
 */
public class FileBackupInfoSerializeHandler extends ObjectToXMLSerializer<FileBackupInfo>
{
	public static final String kOperationFieldName = "operation";
	public static final String kDescendantErrorsFieldName = "descendantErrors";
	public static final String kDescendantWarningsFieldName = "descendantWarnings";
	public static final String kRangesFieldName = "ranges";

	/**
	 * This mapping array is static, so every instance passes the same one to the superclass.
	 */
	private static XMLObjectSerializeInfo[] mappings = {
		new XMLObjectSerializeInfo(kOperationFieldName, new IntegerSerializeHandler()),
		new XMLObjectSerializeInfo(kDescendantErrorsFieldName, new LongSerializeHandler()),
		new XMLObjectSerializeInfo(kDescendantWarningsFieldName, new LongSerializeHandler()),
		new XMLObjectSerializeInfo(kRangesFieldName, new StringSerializeHandler(false))
	};

	public FileBackupInfoSerializeHandler()
	{
		super(mappings);
	}

	@Override
	public void serializeObject(String fieldName, ContentHandler xmlHandler, FileBackupInfo objectToSerialize,
			PauserControlleeIF pauser) throws SAXException, AbortedException, IOException
	{
		// The start and end tags are written here, and serializeFields fills in only the inner
		// fields.
		xmlHandler.startElement("", "", fieldName, new AttributesImpl());
		ArrayList<FieldEntry> entries = new ArrayList<FieldEntry>(4);
		// A null operation writes no field, which the parser reads back as -1 and so again as
		// null.
		if (objectToSerialize.getOperation() != null)
			entries.add(new FieldEntry(kOperationFieldName, objectToSerialize.getOperation().getOperationNum()));
		entries.add(new FieldEntry(kDescendantErrorsFieldName, objectToSerialize.getDescendantErrors()));
		entries.add(new FieldEntry(kDescendantWarningsFieldName, objectToSerialize.getDescendantWarnings()));
		// Numbers are joined by single spaces: one range, 10 to 20, at level 0, phase 3 gives "3 1
		// 10 20". With no ranges the field is an empty string.
		StringBuilder rangesText = new StringBuilder();
		for (long curNum : FileBackupInfoMsgPack.packRanges(objectToSerialize))
		{
			if (rangesText.length() > 0)
				rangesText.append(' ');
			rangesText.append(curNum);
		}
		entries.add(new FieldEntry(kRangesFieldName, rangesText.toString()));
		serializeFields(xmlHandler, entries, pauser);
		xmlHandler.endElement("", "", fieldName);
	}
}
