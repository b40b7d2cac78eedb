package com.qualatia.firehose;

import java.net.InetSocketAddress;

/**
 * Chooses which of a server's listen addresses are handed out.
 */
public interface AddressFilter
{
	/**
	 * Returns true if checkAddress should be included
	 */
	public boolean add(InetSocketAddress checkAddress);
}
