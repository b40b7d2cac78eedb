package com.qualatia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties kept in the XML properties format. load and store close the stream they are given.
 */
public class XMLProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	@Override
	public synchronized void load(InputStream inStream) throws IOException
	{
		loadFromXML(inStream);
	}

	@Override
	public void store(OutputStream outStream, String comments) throws IOException
	{
		try
		{
			storeToXML(outStream, comments, "UTF-8");
		}
		finally
		{
			outStream.close();
		}
	}
}
