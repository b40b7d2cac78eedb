/*
 * Describes one defined property as a fixed-width record on disk: its number, its name and the
 * class names used to construct, serialize, parse and message-pack it. Every string is kept twice,
 * as a String for callers and as UTF-8 bytes for writing. Each string is stored as a one-byte
 * length followed by a 256-byte slot. The layout grew by version: version 0 ends after the parse
 * handler name at 1032 bytes, version 1 adds the message pack serializer name (1289 bytes) and
 * version 2 adds the template name (1546 bytes). The byte constructor reads whichever version it
 * is told, while toByteArray always writes the version 2 layout.
 */
package com.qualatia.indelible.client.operationqueue.fileinventory;

import com.qualatia.util.BitTwiddle;
import com.qualatia.util.logging.ErrorLogMessage;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class PropertyDefinitionRecord
{
	private int propertyNum;
	private String propertyName;
	/**
	 * UTF-8 form of propertyName, which is the array toByteArray copies. Each Bytes field below
	 * pairs with the String above it in the same way.
	 */
	private byte[] propertyNameBytes;
	private String propertyClassName;	// This is the name of the class to construct when parsing the property
	private byte[] propertyClassNameBytes;
	private String serializeHandlerClassName;	// This is the name of the class to use to serialize the property
	private byte[] serializeHandlerClassNameBytes;
	private String parseHandlerClassName;	// This is the name of the class to use to parse the property
	private byte[] parseHandlerClassNameBytes;
	private String messagePackSerializerClassName;	// This is the name of the class to use to serialize the property to message pack
	private byte[] messagePackSerializerClassNameBytes;
	private String messagePackTemplateClassName;   // Version 2 and up - message pack template class name
	private byte[] messagePackTemplateClassNameBytes;

	public static final int kPropertyNumOffset = 0;
	public static final int kPropertyNumLength = 4;
	/**
	 * The offsets chain as follows. The number takes bytes 0-3. The name length is at 4 and the
	 * name at 5. The class name length is at 261 and the class name at 262. The serialize handler
	 * length is at 518 and its name at 519. The parse handler length is at 775 and its name at
	 * 776.
	 */
	public static final int kPropertyNameLengthOffset = kPropertyNumOffset+kPropertyNumLength;
	public static final int kPropertyNameLengthLength = 1;
	public static final int kPropertyNameOffset = kPropertyNameLengthOffset+kPropertyNameLengthLength;
	public static final int kPropertyNameLength = 256;
	public static final int kPropertyClassNameLengthOffset = kPropertyNameOffset+kPropertyNameLength;
	public static final int kPropertyClassNameLengthLength = 1;
	public static final int kPropertyClassNameOffset = kPropertyClassNameLengthOffset+kPropertyClassNameLengthLength;
	public static final int kPropertyClassNameLength = 256;
	public static final int kSerializeHandlerClassNameLengthOffset = kPropertyClassNameOffset+kPropertyClassNameLength;
	public static final int kSerializeHandlerClassNameLengthLength = 1;
	public static final int kSerializeHandlerClassNameOffset = kSerializeHandlerClassNameLengthOffset+kSerializeHandlerClassNameLengthLength;
	public static final int kSerializeHandlerClassNameLength = 256;
	public static final int kParseHandlerClassNameLengthOffset = kSerializeHandlerClassNameOffset+kSerializeHandlerClassNameLength;
	public static final int kParseHandlerClassNameLengthLength = 1;
	public static final int kParseHandlerClassNameOffset = kParseHandlerClassNameLengthOffset+kParseHandlerClassNameLengthLength;
	public static final int kParseHandlerClassNameLength = 256;

	/**
	 * 776 + 256 = 1032. This is the full size of a version 0 record and also where the version 1
	 * field begins.
	 */
	public static final int kRecordSize0 = kParseHandlerClassNameOffset+kParseHandlerClassNameLength;
	public static final int kMessagePackSerializerClassNameLengthOffset = kRecordSize0;	// This wasn't present in version 0
	public static final int kMessagePackSerializerClassNameLengthLength = 1;
	public static final int kMessagePackSerializerClassNameLength = 256;
	/**
	 * The serializer length byte is at 1032 and the serializer name at 1033.
	 */
	public static final int kMessagePackSerializerClassNameOffset = kMessagePackSerializerClassNameLengthOffset+kMessagePackSerializerClassNameLengthLength;
	
	/**
	 * 1033 + 256 = 1289 bytes for a version 1 record.
	 */
	public static final int kRecordSize1 = kMessagePackSerializerClassNameOffset+kMessagePackSerializerClassNameLength;
	
	public static final int kMessagePackTemplateClassNameLengthOffset = kRecordSize1;	// This wasn't present in version 0 or 1
	public static final int kMessagePackTemplateClassNameLengthLength = 1;
	public static final int kMessagePackTemplateClassNameLength = 256;
	/**
	 * The template length byte is at 1289 and the template name at 1290.
	 */
	public static final int kMessagePackTemplateClassNameOffset = kMessagePackTemplateClassNameLengthOffset+kMessagePackTemplateClassNameLengthLength;
	
	/**
	 * 1290 + 256 = 1546 bytes, the size toByteArray always produces.
	 */
	public static final int kRecordSize2 = kMessagePackTemplateClassNameOffset+kMessagePackTemplateClassNameLength;
	
	/**
	 * Builds a record from in-memory values and encodes every string to UTF-8 up front, so size
	 * limits fail here rather than at write time. The first four names must be non-null, because
	 * getBytes is called on them directly.
	 */
	public PropertyDefinitionRecord(int propertyNum, String propertyName, String propertyClassName, String serializeHandlerClassName, String parseHandlerClassName, String messagePackSerializerClassName, String messagePackTemplateClassName)
	{
		this.propertyNum = propertyNum;
		this.propertyName = propertyName;
		this.propertyClassName = propertyClassName;
		this.serializeHandlerClassName = serializeHandlerClassName;
		this.parseHandlerClassName = parseHandlerClassName;
		this.messagePackSerializerClassName = messagePackSerializerClassName;
		this.messagePackTemplateClassName = messagePackTemplateClassName;
		// The null-to-empty replacement changes only the local parameter used for encoding. The
		// String field keeps the caller's null, while the matching byte array becomes empty and is
		// later written as a zero-length slot.
		if (messagePackSerializerClassName == null)
			messagePackSerializerClassName = "";
		if (messagePackTemplateClassName == null)
			messagePackTemplateClassName = "";
		// Construct the UTF-8 names
		try
		{
			propertyNameBytes = propertyName.getBytes("UTF-8");		
			propertyClassNameBytes = propertyClassName.getBytes("UTF-8");
			serializeHandlerClassNameBytes = serializeHandlerClassName.getBytes("UTF-8");
			parseHandlerClassNameBytes = parseHandlerClassName.getBytes("UTF-8");
			messagePackSerializerClassNameBytes = messagePackSerializerClassName.getBytes("UTF-8");
			messagePackTemplateClassNameBytes = messagePackTemplateClassName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run. The checked exception is logged and turned into an error.
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InternalError("Couldn't get UTF-8 encoding");
		}
		// Limits count encoded bytes, not characters. For example, 100 characters that each take 3
		// UTF-8 bytes make 300 bytes, which exceeds the 256-byte slot and is rejected.
		if (propertyNameBytes.length > kPropertyNameLength)
			throw new IllegalArgumentException("Property name length of "+propertyNameBytes.length+" UTF-8 chars exceeds max length of "+kPropertyNameLength);
		if (propertyClassNameBytes.length > kPropertyClassNameLength)
			throw new IllegalArgumentException("Property class name length of "+propertyClassNameBytes.length+" UTF-8 chars exceeds max length of "+kPropertyClassNameLength);
		if (serializeHandlerClassNameBytes.length > kSerializeHandlerClassNameLength)
			throw new IllegalArgumentException("Serialize handler class name length of "+serializeHandlerClassNameBytes.length+" UTF-8 chars exceeds max length of "+kSerializeHandlerClassNameLength);
		if (parseHandlerClassNameBytes.length > kParseHandlerClassNameLength)
			throw new IllegalArgumentException("Parse handler class name length of "+parseHandlerClassNameBytes.length+" UTF-8 chars exceeds max length of "+kParseHandlerClassNameLength);
		if (messagePackSerializerClassNameBytes.length > kMessagePackSerializerClassNameLength)
			throw new IllegalArgumentException("Message pack serializer class name length of "+messagePackSerializerClassNameBytes.length+" UTF-8 chars exceeds max length of "+kMessagePackSerializerClassNameLength);
	}

	/**
	 * Loads from disk and parses
	 * @param recordBytes
	 */
	public PropertyDefinitionRecord(byte[] recordBytes, byte version)
	{
		// The array length must match the declared version exactly; version 1, for example, needs
		// 1289 bytes. A 1546-byte version 2 array passed as version 1 throws here instead of being
		// misread.
		if (version == 0 && recordBytes.length != kRecordSize0)
			throw new IllegalArgumentException("Called with version = "+version+", "+recordBytes.length+"bytes,  expecting "+kRecordSize0);
		if (version == 1 && recordBytes.length != kRecordSize1)
			throw new IllegalArgumentException("Called with version = "+version+", "+recordBytes.length+"bytes,  expecting "+kRecordSize1);
		if (version == 2 && recordBytes.length != kRecordSize2)
			throw new IllegalArgumentException("Called with version = "+version+", "+recordBytes.length+"bytes,  expecting "+kRecordSize2);

		propertyNum = BitTwiddle.javaByteArrayToInt(recordBytes, kPropertyNumOffset);
		
		// Masking with 0xff reads the length byte as unsigned 0..255. Without the mask, a stored
		// 200 would become -56 and the array allocation would throw.
		int propertyNameLength = recordBytes[kPropertyNameLengthOffset] & 0xff;
		propertyNameBytes = new byte[propertyNameLength];
		System.arraycopy(recordBytes, kPropertyNameOffset, propertyNameBytes, 0, propertyNameLength);
		
		int propertyClassNameLength = recordBytes[kPropertyClassNameLengthOffset] & 0xff;
		propertyClassNameBytes = new byte[propertyClassNameLength];
		System.arraycopy(recordBytes, kPropertyClassNameOffset, propertyClassNameBytes, 0, propertyClassNameLength);

		int serializeHandlerClassNameLength = recordBytes[kSerializeHandlerClassNameLengthOffset] & 0xff;
		serializeHandlerClassNameBytes = new byte[serializeHandlerClassNameLength];
		System.arraycopy(recordBytes, kSerializeHandlerClassNameOffset, serializeHandlerClassNameBytes, 0, serializeHandlerClassNameLength);

		int parseHandlerClassNameLength = recordBytes[kParseHandlerClassNameLengthOffset] & 0xff;
		parseHandlerClassNameBytes = new byte[parseHandlerClassNameLength];
		System.arraycopy(recordBytes, kParseHandlerClassNameOffset, parseHandlerClassNameBytes, 0, parseHandlerClassNameLength);
		
		// Version 0 records have no message pack fields, so both of those byte arrays stay null.
		// Version 1 reads the serializer name but leaves the template bytes null.
		if (version > 0)
		{
			// Start of version 1 persisted data
			int messagePackSerializerClassNameLength = recordBytes[kMessagePackSerializerClassNameLengthOffset] & 0xff;
			messagePackSerializerClassNameBytes = new byte[messagePackSerializerClassNameLength];
			System.arraycopy(recordBytes, kMessagePackSerializerClassNameOffset, messagePackSerializerClassNameBytes, 0, messagePackSerializerClassNameLength);
			if (version > 1)
			{
				// Start of version 2 persisted data
				int messagePackTemplateClassNameLength = recordBytes[kMessagePackTemplateClassNameLengthOffset] & 0xff;
				messagePackTemplateClassNameBytes = new byte[messagePackTemplateClassNameLength];
				System.arraycopy(recordBytes, kMessagePackTemplateClassNameOffset, messagePackTemplateClassNameBytes, 0, messagePackTemplateClassNameLength);
			}
		}
		
		try
		{
			propertyName = new String(propertyNameBytes, "UTF-8");
			propertyClassName = new String(propertyClassNameBytes, "UTF-8");
			serializeHandlerClassName = new String(serializeHandlerClassNameBytes, "UTF-8");
			parseHandlerClassName = new String(parseHandlerClassNameBytes, "UTF-8");
			// Both version 0 and an empty serializer slot give a null serializer name, so callers
			// see null rather than an empty string. The template name is decoded only inside this
			// branch. It therefore stays null whenever the serializer name is null, even when
			// template bytes were read.
			if (version > 0 && messagePackSerializerClassNameBytes.length > 0)
			{
				messagePackSerializerClassName = new String(messagePackSerializerClassNameBytes, "UTF-8");
				if (version > 1 && messagePackTemplateClassNameBytes.length > 0)
					messagePackTemplateClassName = new String(messagePackTemplateClassNameBytes, "UTF-8");
			}
			else
			{
				messagePackSerializerClassName = null;
			}
		} catch (UnsupportedEncodingException e)
		{
			Logger.getLogger(getClass()).error(new ErrorLogMessage("Caught exception"), e);
			throw new InternalError("Couldn't get UTF-8 encoding");
		}
	}

	/**
	 * Always emits the 1546-byte version 2 layout, whatever version the record was read from. Slot
	 * bytes past each name stay zero from the new array, so a short name is followed by zero
	 * padding.
	 */
	public byte[] toByteArray()
	{
		byte [] returnBytes = new byte[kRecordSize2];
		BitTwiddle.intToJavaByteArray(propertyNum, returnBytes, kPropertyNumOffset);
		
		// Each field is written as its length byte followed by its bytes at the start of its slot.
		// This mirrors the offsets the byte constructor reads.
		returnBytes[kPropertyNameLengthOffset] = (byte)(propertyNameBytes.length & 0xff);
		System.arraycopy(propertyNameBytes, 0, returnBytes, kPropertyNameOffset, propertyNameBytes.length);
		
		returnBytes[kPropertyClassNameLengthOffset] = (byte)(propertyClassNameBytes.length & 0xff);
		System.arraycopy(propertyClassNameBytes, 0, returnBytes, kPropertyClassNameOffset, propertyClassNameBytes.length);
		
		returnBytes[kSerializeHandlerClassNameLengthOffset] = (byte)(serializeHandlerClassNameBytes.length & 0xff);
		System.arraycopy(serializeHandlerClassNameBytes, 0, returnBytes, kSerializeHandlerClassNameOffset, serializeHandlerClassNameBytes.length);
		
		returnBytes[kParseHandlerClassNameLengthOffset] = (byte)(parseHandlerClassNameBytes.length & 0xff);
		System.arraycopy(parseHandlerClassNameBytes, 0, returnBytes, kParseHandlerClassNameOffset, parseHandlerClassNameBytes.length);
		
		// A record parsed as version 0 has null message pack bytes. Skipping it leaves the length
		// byte at zero, which a later version 2 read decodes as an empty slot and therefore as a
		// null name.
		if (messagePackSerializerClassNameBytes != null)
		{
			returnBytes[kMessagePackSerializerClassNameLengthOffset] = (byte)(messagePackSerializerClassNameBytes.length & 0xff);
			System.arraycopy(messagePackSerializerClassNameBytes, 0, returnBytes, kMessagePackSerializerClassNameOffset, messagePackSerializerClassNameBytes.length);
		}
		
		// These bytes are null for records read as version 0 or 1. The zero length left behind
		// reads back as an empty template slot.
		if (messagePackTemplateClassNameBytes != null)
		{
			returnBytes[kMessagePackTemplateClassNameLengthOffset] = (byte)(messagePackTemplateClassNameBytes.length & 0xff);
			System.arraycopy(messagePackTemplateClassNameBytes, 0, returnBytes, kMessagePackTemplateClassNameOffset, messagePackTemplateClassNameBytes.length);
		}
		
		return returnBytes;
	}

	public String getParseHandlerClassName() {
		return parseHandlerClassName;
	}

	public String getPropertyClassName() {
		return propertyClassName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public int getPropertyNum() {
		return propertyNum;
	}

	public String getSerializeHandlerClassName() {
		return serializeHandlerClassName;
	}

	/**
	 * Null when the record was read as version 0, when its slot was empty, or when the in-memory
	 * constructor was given null.
	 */
	public String getMessagePackSerializerClassName() {
		return messagePackSerializerClassName;
	}

	/**
	 * Null under the same conditions as the serializer name, and also for every record read as
	 * version 1.
	 */
	public String getMessagePackTemplateClassName() {
		return messagePackTemplateClassName;
	}


}
