package com.qualatia.indelible.oid;

import java.security.SecureRandom;

/**
 * Makes new GeneratorIDs. Each is made once per installation and then kept.
 */
public class GeneratorIDFactory
{
	private final SecureRandom random = new SecureRandom();

	public GeneratorIDFactory()
	{
	}

	public GeneratorID createGeneratorID()
	{
		return new GeneratorID(System.currentTimeMillis(), random.nextLong());
	}
}
