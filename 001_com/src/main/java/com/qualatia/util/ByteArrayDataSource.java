/*
 * Serves a byte array to javax.activation consumers: each getInputStream call opens a new stream
 * at the start of the same array, while writing always fails and the content type and name are
 * fixed.
 */
package com.qualatia.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over a byte array.
 */
public class ByteArrayDataSource implements DataSource
{
	private final byte [] data;

	public ByteArrayDataSource(byte [] data)
	{
		this.data = data;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("ByteArrayDataSource is read-only");
	}

	public String getContentType()
	{
		return "application/octet-stream";
	}

	public String getName()
	{
		return "ByteArrayDataSource";
	}
}
