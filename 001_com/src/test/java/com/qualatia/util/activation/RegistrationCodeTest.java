/*
 * Checks that three registration code classes report invented codes as invalid at the current
 * time, and that such a multi-pack code is not a site license.
 */
package com.qualatia.util.activation;

import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Test;

public class RegistrationCodeTest
{
	@Test
	public void madeUpCodesAreRefused() throws Exception
	{
		Date now = new Date();
		assertFalse(new Indelible3RegistrationCode("7K3M-Q9PX-2HDW-T4ZN-8VRA").isValid(now));
		DataBackupMultiPackRegistrationCode multiPack = new DataBackupMultiPackRegistrationCode("7K3M-Q9PX-2HDW-T4ZN-8VRA");
		assertFalse(multiPack.isValid(now));
		assertFalse(multiPack.isSiteLicense());
		assertFalse(new DataBackup4RegistrationCode("7K3MQ-9PX2H-DWT4Z-N8VRA-5JC6B").isValid(now));
	}
}
