package com.qualatia.util.xmlserial.parsehandlers;

/**
 * Reads strings written by EncodedStringSerializeHandler, undoing their encoding.
 */
public class EncodedStringParseHandler extends StringParseHandler
{
}
