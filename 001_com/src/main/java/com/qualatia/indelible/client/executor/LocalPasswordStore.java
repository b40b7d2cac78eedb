/*
 * Base for per-user password storage that can also make random passwords.
 */
package com.qualatia.indelible.client.executor;

import com.qualatia.util.User;

import cryptix.sasl.crammd5.PasswordFile;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

public abstract class LocalPasswordStore
{
	static Random random = new SecureRandom();
	public abstract File getUserPasswordFile(User userID);
	
	public String generatePassword()
	{
		StringBuffer returnString = new StringBuffer();
		for (int curChar = 0; curChar < 10; curChar++)
		{
			// Each of the 10 characters is drawn from 52 letters: 0 to 25 give A to Z and 26 to 51
			// give a to z, so 27 gives b.
			int randInt = random.nextInt(52);
			char appendChar;
			if (randInt < 26)
			{
				appendChar = (char)('A' + randInt);
			}
			else
			{
				appendChar = (char)('a' + randInt - 26);
			}
			returnString.append(appendChar);
		}
		return returnString.toString();
	}
	
	public abstract PasswordFile getPasswordFile();
}
